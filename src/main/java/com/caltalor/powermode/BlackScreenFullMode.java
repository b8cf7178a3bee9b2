/*
 * Black-screen mode whose inactivity countdown is fixed at ten seconds (_10s), with no behavior
 * added beyond that timeout.
 */
package com.caltalor.powermode;

import android.content.Context;
import android.view.View;
import android.view.Window;

class BlackScreenFullMode extends BlackScreenPowerMode {
    BlackScreenFullMode(Context c, View blackView, View boardTimerView, View webView, Window window) {
        super(c, _10s, blackView, boardTimerView, webView, window);
    }

}
