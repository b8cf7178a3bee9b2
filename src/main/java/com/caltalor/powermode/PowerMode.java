/*
 * Contract and shared constants for screen power modes: timeouts in milliseconds, a mid brightness
 * level, the Mode codes, and the callbacks a host calls on the current mode.
 */
package com.caltalor.powermode;

public interface PowerMode {
    /**
     * 1800000 ms is 30 minutes.
     */
    int MAX_INACTIVE_TIMEOUT = 1800000;
    int _10s = 10000;
    int _5s = 5000;
    int _2s = 2000;
    /**
     * Derived values: _30s = 30000, _2m = 120000, _5m = 300000, _10m = 600000 ms.
     */
    int _30s = _10s * 3;
    int _2m = _10s * 12;
    int _5m = _10s * 30;
    int _10m = _5m * 2;
    int BRIGHTNESS_MID_LVL = 80;

    enum Mode {
        AlwaysOn(0),
        MinimalPowerSave(1),
        LimitedPowerSave(2),
        MediumPowerSave(3),
        IntelligentPowerSave(4),
        OnNewPlayer(5),
        BlackScreenMedium(6),
        BlackScreenFull(7),
        UNDEFINED(-1);

        private int value;

        Mode(int value) {
            this.value = value;
        }

        /**
         * Linear search over the constants. An int that matches no code returns UNDEFINED.
         */
        public static Mode createFrom(int mode) {
            for (Mode m : values()) {
                if (m.value == mode)
                    return m;
            }
            return UNDEFINED;
        }
    }

    void apply();

    void openingLeadEntered();

    void pauseTimer();

    void roundChanged(int round, boolean mainTimeExceeded);

    void onTouchEvent();

    void onDestroy();
}
