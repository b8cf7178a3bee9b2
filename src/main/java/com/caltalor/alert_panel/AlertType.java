/*
 * Lists the predefined alert kinds offered by the dialog's type spinner, each with an id sent in
 * AlertInfo and a string resource for its label. The ids run from -1 upward in declaration order.
 * The dialog relies on this when it maps the spinner position minus one to an id.
 */
package com.caltalor.alert_panel;

import com.caltalor.SpinnerApp.R;

public enum AlertType {

    NONE(-1, R.string.hint_please_select),
    STRONGCLUB(0, R.string.alert_strongclub),
    MICHAELS(1, R.string.alert_michaels),
    STAYMAN(2, R.string.alert_stayman),
    BLACKWOOD(3, R.string.alert_blackwood),
    ACE_REPLY(4, R.string.alert_ace_reply),
    ASKING(5, R.string.alert_asking),
    TRANSFER(6, R.string.alert_transfer),
    MAJORS(7, R.string.alert_majors),
    MULTI(8, R.string.alert_multi),
    CUEBID(9, R.string.alert_cuebid),
    WEAK(10, R.string.alert_weak),
    OTHER(11, R.string.alert_other);

    private final int id;
    private final int stringResId;

    AlertType(final int id, final int stringResId) {

        this.id = id;
        this.stringResId = stringResId;
    }

    public int getId() {

        return id;
    }

    public int getStringResId() {

        return stringResId;
    }
}
