/*
 * Stopper choices for a suit, each carrying the integer code the dialog stores in AlertInfo.
 */
package com.caltalor.alert_panel;

public enum Stopper {
    Unknown(0), HalfStopper(1), Stopper(2), NoStopper(3), DoubleStopper(4);

    private final int val;

    Stopper(int val) {
        this.val = val;
    }

    public int val() {
        return val;
    }
}
