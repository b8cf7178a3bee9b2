package com.caltalor;

/**
 * Error reported by the game server in the GetGame reply ("ErrorCode"). The code is the ordinal,
 * so SUCCESS is 0. Codes the app does not know map to UNKNOWN.
 */
public enum AndroidError {
    SUCCESS,
    UNKNOWN;

    /**
     * Never returns null.
     */
    public static AndroidError from(int code) {
        if (code >= 0 && code < values().length)
            return values()[code];
        return UNKNOWN;
    }

    /**
     * The code written back into the game JSON; from(val()) gives the same constant.
     */
    public int val() {
        return ordinal();
    }
}
