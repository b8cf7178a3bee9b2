/*
 * Fixed WifiSignalMeasurer that always reports 99, the top of the 0-99 range.
 */
package com.caltalor.connectiontest;

class WifiSignalMeasurerStub implements WifiSignalMeasurer {
    @Override
    public int measure() {
        return 99;
    }
}
