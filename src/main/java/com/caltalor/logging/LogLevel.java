/*
 * Logging levels whose codes 0 to 7 equal their declaration order, so a higher code lets more
 * messages through Logger's threshold.
 */
package com.caltalor.logging;

public enum LogLevel {
    OFF(0), CRIT(1), EXCEPTION(2), ERROR(3), WARNING(4), INFO(5), DEV(6), ALL(7);

    private final int val;

    LogLevel(int val) {
        this.val = val;
    }

    public int val() {
        return val;
    }

    /**
     * Maps a stored code back to a level. Codes outside 0 to 7 fall back to ERROR, not OFF; for
     * example, from(9) returns ERROR.
     */
    public static LogLevel from(int i) {
        switch (i) {
            case 0:
                return OFF;
            case 1:
                return CRIT;
            case 2:
                return EXCEPTION;
            case 3:
                return ERROR;
            case 4:
                return WARNING;
            case 5:
                return INFO;
            case 6:
                return DEV;
            case 7:
                return ALL;
        }
        return ERROR;
    }
}
