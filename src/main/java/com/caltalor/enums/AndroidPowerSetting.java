/*
 * Power-saving settings mapped to integer codes 0 to 5, with UNDEF at -1; value() returns each
 * constant's code.
 */
package com.caltalor.enums;

@SuppressWarnings("unused")
public enum AndroidPowerSetting {
    AlwaysOn(0),
    MinimalPowerSave(1),
    PowerSave(2),
    FullPowerSave(3),
    IntelligentPowerSave(4),
    NewPlayerPowerSave(5),
    UNDEF(-1);

    private int level;

    AndroidPowerSetting(int level) {
        this.level = level;
    }

    public int value() {
        return level;
    }
}
