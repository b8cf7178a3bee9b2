/*
 * Game-over options with integer codes that convert in both directions through value() and create.
 */
package com.caltalor.enums;

@SuppressWarnings({"unused", "WeakerAccess"})
public enum GameOverOption {
    FastFinish(0),
    FullCardReading(1),
    Optional(2),
    UNDEF(-1);

    private int level;

    GameOverOption(int level) {
        this.level = level;
    }

    public int value() {
        return level;
    }

    // Inverse of value(). For example, create(1) returns FullCardReading, and any code outside 0
    // to 2, including -1, returns UNDEF.
    public static GameOverOption create(int value) {
        if (value == FastFinish.value())
            return FastFinish;
        if (value == FullCardReading.value())
            return FullCardReading;
        if (value == Optional.value())
            return Optional;
        return UNDEF;
    }
}
