/*
 * Answers teaching-screen visibility questions from the mode fixed at construction, and passes the
 * title, comments and lead value through from FragmentTeachingData. Visibility depends only on the
 * mode, while the text answers read the data on each call.
 */
package com.caltalor.teaching.screen_controller;

import com.caltalor.SpinnerApp.R;
import com.caltalor.teaching.TeachingScreenMode;

class TeachingScreenControllerImpl implements TeachingScreenController {
    private FragmentTeachingData data;
    private TeachingScreenMode mode;

    TeachingScreenControllerImpl(FragmentTeachingData data, TeachingScreenMode mode) {
        this.data = data;
        this.mode = mode;
    }

    @Override
    public boolean shouldShowEjectButton() {
        // Eject shows in exactly two modes, EJECT_BUTTON and EJECT_BUTTON_WITH_COMMENTS.
        return mode == TeachingScreenMode.EJECT_BUTTON ||
                mode == TeachingScreenMode.EJECT_BUTTON_WITH_COMMENTS;
    }

    @Override
    public boolean shouldShowOpeningLeadArea() {
        // Only OPENING_LEAD shows the lead area, and that mode also shows comments.
        return mode == TeachingScreenMode.OPENING_LEAD;
    }

    @Override
    public boolean shouldShowCommentsArea() {
        // Comments show in these three modes and are hidden in every other mode.
        return mode == TeachingScreenMode.COMMENTS_BEFORE_GAME ||
                mode == TeachingScreenMode.OPENING_LEAD ||
                mode == TeachingScreenMode.EJECT_BUTTON_WITH_COMMENTS;
    }

    @Override
    public boolean shouldShowOKButton() {
        // This is the exact complement of shouldShowEjectButton, so the OK and eject buttons never
        // show together.
        return mode != TeachingScreenMode.EJECT_BUTTON &&
               mode != TeachingScreenMode.EJECT_BUTTON_WITH_COMMENTS;
    }

    @Override
    public String getComments() {
        return data.getComments();
    }

    @Override
    public String getCommentsTitle() {
        return data.getTitle();
    }

    @Override
    public String getOpeningLead() {
        return data.getLeadValue();
    }

    /**
     * Maps the lead suit letter to a suit drawable, for example D gives bn_diamond; any letter not
     * matched falls back to the heart drawable.
     */
    @Override
    public int getOpeningLeadSuit() {
        switch (data.getLeadSuit()) {
            case "C": return R.drawable.bn_club_white;
            case "D": return R.drawable.bn_diamond;
            case "H": return R.drawable.bn_heart;
            case "S": return R.drawable.bn_spade_white;
            default: return R.drawable.bn_heart;
        }
    }

    @Override
    public boolean shouldEjectBeEnabled() {
        // Enabled in both eject modes, the same modes in which the button is shown.
        return shouldShowEjectButton();
    }
}
