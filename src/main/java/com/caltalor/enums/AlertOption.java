/*
 * Alert modes with fixed integer codes 0 to 4, plus UNDEF at -1; value() returns the code.
 */
package com.caltalor.enums;

@SuppressWarnings("unused")
public enum AlertOption {
    None(0),
    Simple(1),
    EnterText(2),
    FastSelections(3),
    Advanced(4),
    UNDEF(-1);

    private int level;

    AlertOption(int level) {
        this.level = level;
    }

    public int value() {
        return level;
    }
}
