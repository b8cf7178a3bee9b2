/*
 * Lets a wizard page react when Next is pressed while it is showing.
 */
package com.caltalor.SpinnerApp.dialog.endofsession;

public interface NextClickListener
{
    void onNextClicked();
}
