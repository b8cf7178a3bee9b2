/*
 * Repeats a CountDownTimer: each time a countdown ends, it calls the callback, then cancels and
 * restarts itself, so the callback fires once per millisInFuture period. Ticks do nothing.
 */
package com.caltalor.utilities;

import android.os.CountDownTimer;

public class RepeatableTimer extends CountDownTimer {

    private Callback callback;

    public RepeatableTimer(long millisInFuture, long countDownInterval, Callback callback) {
        super(millisInFuture, countDownInterval);
        this.callback = callback;
    }

    @Override
    public void onTick(long millisUntilFinished) {

    }

    @Override
    public void onFinish() {
        callback.onFinish();
        restart();
    }

    private void restart() {
        cancel();
        start();
    }


    public interface Callback{
        void onFinish();
    }
}
