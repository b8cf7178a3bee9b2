/*
 * Maps each card-eject option to a fixed integer code and back, and to a string name, so the
 * option can be stored or sent as a number.
 */
package com.caltalor.SpinnerApp;

public enum CardEjectOption {
    EjectServerOrManualControl(0),
    EjectForAllRounds(2),
    None(3);

    private final int _value;

    CardEjectOption(int value) {
        _value = value;
    }

    public int toInt() {
        return _value;
    }

    public String asString() {
        switch(_value) {
            case 2:
                return "EjectForAllRounds";
            case 3:
                return "None";
            // Any value other than 2 or 3, including 1 or a negative, lands here.
            default:
                return "EjectServerOrManualControl";
        }
    }

    public static CardEjectOption from(int value) {
        switch(value) {
            case 2:
                return EjectForAllRounds;
            case 3:
                return None;
            // Unknown codes fall back the same way, so from(1).toInt() returns 0.
            default:
                return EjectServerOrManualControl;
        }
    }
}
