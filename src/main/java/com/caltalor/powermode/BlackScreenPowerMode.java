/*
 * Timeout mode that blacks out the board after a fixed period. apply sets the brightness and
 * starts the countdown, each onTouchEvent restarts it, and the inherited timer hides the board
 * when it runs out.
 */
package com.caltalor.powermode;

import android.content.Context;
import android.view.View;
import android.view.Window;

import com.caltalor.utilities.SettingsProvider;

class BlackScreenPowerMode extends TimeoutPowerMode {

    BlackScreenPowerMode(Context c, int timeout, View blackView, View boardTimerView, View webView, Window window) {
        super(c, timeout, blackView, boardTimerView, webView, window);
    }

    @Override
    public void apply() {
        SettingsProvider.setBrightness(context, BRIGHTNESS_MID_LVL);
        // Starts the first countdown at once, so the board can go dark even if no touch ever
        // follows.
        restartTimeout();
    }

    @Override
    public void openingLeadEntered() {

    }

    @Override
    public void roundChanged(int round, boolean mainTimeExceeded) {

    }

    @Override
    public void onTouchEvent() {
        // Any reported touch pushes the blackout back by a full timeout.
        restartTimeout();
    }
}
