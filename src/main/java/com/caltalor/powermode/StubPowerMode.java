/*
 * No-op PowerMode whose callbacks all return without touching brightness, timers or views. The
 * factory returns it for modes it has no case for.
 */
package com.caltalor.powermode;

public class StubPowerMode implements PowerMode {

    @Override
    public void apply() {

    }

    @Override
    public void openingLeadEntered() {

    }

    @Override
    public void pauseTimer() {

    }

    @Override
    public void roundChanged(int round, boolean mainTimeExceeded) {

    }

    @Override
    public void onTouchEvent() {

    }

    @Override
    public void onDestroy() {
    }
}
