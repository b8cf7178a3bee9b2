package com.caltalor.connectiontest;

/**
 * Implementations must keep the range below, because callers read -1 as "no wifi".
 */
public interface WifiSignalMeasurer {
    /* Returns -1 if not connected to wifi, otherwise returns a value from 0-99 */
    int measure();
}
