/*
 * Counts down the given number of milliseconds, logging each tick. When it ends, it calls back the
 * Callback and then logs the finish.
 */
package com.caltalor.powermode;

import android.os.CountDownTimer;
import android.util.Log;

public class ResetTimerTask extends CountDownTimer {
    private static final String TIKER = "powerModeTimeoutTicker";
    private Callback callback;

    public ResetTimerTask(Callback callback, int inactiveTimeout) {
        // Ticks every 1000 ms for logging only. Only onFinish reaches the callback.
        super(inactiveTimeout, 1000);
        this.callback = callback;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        Log.d(TIKER, "tick " + millisUntilFinished);
    }

    @Override
    public void onFinish() {
        callback.onFinish();
        Log.d(TIKER, "finish");
    }

    public interface Callback {
        void onFinish();
    }
}
