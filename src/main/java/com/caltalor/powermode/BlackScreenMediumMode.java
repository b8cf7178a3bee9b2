/*
 * Black-screen mode with a thirty-second countdown.
 */
package com.caltalor.powermode;

import android.content.Context;
import android.view.View;
import android.view.Window;

class BlackScreenMediumMode extends BlackScreenPowerMode {
    BlackScreenMediumMode(Context c, View blackView, View boardTimerView, View webView, Window window) {
        super(c, _30s, blackView, boardTimerView, webView, window);
    }

    @Override
    public void onClick(View v) {
        // Setting timeout before the inherited handling makes each tap on the black view restart a
        // full 30 s countdown, even if the field was changed.
        timeout = _30s;
        super.onClick(v);
    }
}
