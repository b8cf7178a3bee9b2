/*
 * Forcing choices for an alert, each with the integer code stored in AlertInfo.
 */
package com.caltalor.alert_panel;

public enum Forcing {
    Unknown(0), Forcing(1), NotForcing(2);

    private final int val;

    Forcing(int val) {
        this.val = val;
    }

    public int val() {
        return val;
    }
}
