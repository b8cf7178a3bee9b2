/*
 * Three options with integer codes 0 to 2, plus UNDEF at -1, each code exposed through value().
 */
package com.caltalor.enums;

@SuppressWarnings({"unused", "WeakerAccess"})
public enum DealerProblemHandling {
    TD_HANDLED(0),
    SmallErrorOnly(1),
    PopupWithGuide(2),
    UNDEF(-1);

    private int level;

    DealerProblemHandling(int level) {
        this.level = level;
    }

    public int value() {
        return level;
    }
}
