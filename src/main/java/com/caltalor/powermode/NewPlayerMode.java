package com.caltalor.powermode;

import android.content.Context;
import android.view.View;
import android.view.Window;

import com.caltalor.utilities.SettingsProvider;

/**
 * The timeout follows the round. Rounds 1-2 keep the screen on, rounds 3-6 blank after 5 minutes,
 * and later rounds blank after 2 minutes.
 */
class NewPlayerMode extends TimeoutPowerMode {
    private boolean screenAlwaysOn;

    NewPlayerMode(Context c, View blackView, View boardTimerView, View webView, Window window) {
        super(c, _5m, blackView, boardTimerView, webView, window);
    }

    @Override
    public void apply() {
        SettingsProvider.setBrightness(window, BRIGHTNESS_MID_LVL);
    }

    @Override
    public void openingLeadEntered() {
        enableScreen(true);
        restartTimerIfNeeded();
    }

    @Override
    public void pauseTimer() {
        enableScreen(true);
        restartTimerIfNeeded();
    }

    /**
     * While rounds 1-2 hold the screen on, no countdown is started and a running one is stopped.
     */
    private void restartTimerIfNeeded() {
        if (!screenAlwaysOn) {
            restartTimeout();
        } else {
            stopTimer();
        }
    }

    /**
     * Touches on the board and taps on the black view restart the countdown here too, so none is
     * started while rounds 1-2 hold the screen on.
     */
    @Override
    void restartTimeout() {
        if (!screenAlwaysOn) {
            super.restartTimeout();
        }
    }

    @Override
    public void roundChanged(int round, boolean mainTimeExceeded) {
        // Round 0 or negative rounds fall through to the 2-minute branch.
        if (round >= 1 && round <= 2) {
            screenAlwaysOn = true;
            keepScreen(true);
        } else if (round > 2 && round <= 6) {
            screenAlwaysOn = false;
            timeout = _5m;
            keepScreen(false);
        } else {
            screenAlwaysOn = false;
            keepScreen(false);
            timeout = _2m;
        }
        restartTimerIfNeeded();
    }

    private void keepScreen(final boolean keepScreenOn) {
        // Posted so the flag is set on the view's UI thread.
        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.setKeepScreenOn(keepScreenOn);
            }
        });
    }

    @Override
    public void onTouchEvent() {

    }
}
