/*
 * Control choices for a suit, each with the integer code stored in AlertInfo.
 */
package com.caltalor.alert_panel;

public enum Control {
    Unknown(0), Control(1), NoControl(2), FirstControl(3);

    private final int val;

    Control(int val) {
        this.val = val;
    }

    public int val() {
        return val;
    }
}
