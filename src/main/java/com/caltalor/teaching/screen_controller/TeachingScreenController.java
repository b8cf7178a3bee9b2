/*
 * Contract for what a teaching screen shows: the visibility and enabling of buttons and areas,
 * comment texts, and the opening lead.
 */
package com.caltalor.teaching.screen_controller;

public interface TeachingScreenController {
    boolean shouldShowEjectButton();
    boolean shouldShowOpeningLeadArea();
    boolean shouldShowCommentsArea();
    boolean shouldShowOKButton();
    String getCommentsTitle();
    String getComments();
    String getOpeningLead();
    int getOpeningLeadSuit();
    boolean shouldEjectBeEnabled();
}
