package com.caltalor.SpinnerApp.game_screen;

/**
 * Global state for use by the UI with respect to Bluetooth functions
 *
 */
public enum  BTState {
    /**
     * Missing adapter and missing low-energy adapter are separate states.
     */
    INIT,
    NO_BT_ADAPTER,
    BT_DISABLED,
    BT_ENABLED,
    NO_BTLE_ADAPTER
}
