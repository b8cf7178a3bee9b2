/*
 * Keeps the board visible at a fixed mid brightness. apply sets the window brightness to
 * BRIGHTNESS_MID_LVL. The round-change, touch, opening-lead and pause callbacks return without
 * acting, so this mode never starts a countdown or blacks out the screen.
 */
package com.caltalor.powermode;

import android.content.Context;
import android.view.View;
import android.view.Window;

import com.caltalor.utilities.SettingsProvider;

class AlwaysOnMode extends AbstractPowerMode {

    private final View keepingView;
    private final Window window;

    AlwaysOnMode(Context c, View view, Window window) {
        super(c);
        this.keepingView = view;
        this.window = window;
    }

    @Override
    public void apply() {
        enableKeeping(true);
        // Brightness is set on the window passed at construction.
        SettingsProvider.setBrightness(window, BRIGHTNESS_MID_LVL);
    }

    @Override
    public void openingLeadEntered() {

    }

    @Override
    public void onTouchEvent() {

    }

    @Override
    public void pauseTimer() {

    }

    @Override
    public void roundChanged(int round, boolean mainTimeExceeded) {

    }

    private void enableKeeping(boolean keep) {
    }

    @Override
    public void onDestroy() {
        enableKeeping(false);
    }
}
