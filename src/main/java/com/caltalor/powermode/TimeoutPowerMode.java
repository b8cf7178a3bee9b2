/*
 * Shared base for modes that hide the board after inactivity. A ResetTimerTask counts down timeout
 * ms, then onFinish swaps the board and timer views for a black view at minimal brightness. A tap
 * on the black view restores them and starts a fresh countdown. Subclasses change timeout and call
 * restartTimeout, stopTimer and enableScreen. The timeout field is read only when a countdown is
 * created.
 */
package com.caltalor.powermode;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;

import com.caltalor.utilities.SettingsProvider;

abstract class TimeoutPowerMode extends AbstractPowerMode implements ResetTimerTask.Callback, View.OnClickListener, View.OnTouchListener {

    protected final View boardTimerView;
    protected final Window window;
    final View webView;
    protected int timeout;
    private final View blackView;
    private ResetTimerTask timer;

    TimeoutPowerMode(Context c, int timeout, View blackView, View boardTimerView, View webView, Window window) {
        super(c);
        this.timeout = timeout;
        this.blackView = blackView;
        this.webView = webView;
        this.window = window;
        this.boardTimerView = boardTimerView;
        // Registering here replaces any click listener set by an earlier mode on the same view.
        blackView.setOnClickListener(this);
    }

    @Override
    public void pauseTimer() {
        // Cancels the countdown and shows the board. No new countdown starts until restartTimeout
        // is called.
        stopTimer();
        enableScreen(true);
        SettingsProvider.setInactiveScreenTimeout(context, timeout);
    }

    void enableScreen(final boolean showBoard) {
        // The touch listener changes immediately. While the board is hidden, touches on it no
        // longer restart the countdown.
        webView.setOnTouchListener(showBoard ? this : null);
        // Brightness and visibility changes are posted so they run on the view's UI thread.
        blackView.post(new Runnable() {
            @Override
            public void run() {
                if (showBoard) {//show board
                    SettingsProvider.setBrightness(window, BRIGHTNESS_MID_LVL);
                } else { //turn off
                    SettingsProvider.setBrightness(window, 1);
                }
                blackView.setVisibility(showBoard ? View.GONE : View.VISIBLE);
                boardTimerView.setVisibility(showBoard ? View.VISIBLE : View.GONE);
                webView.setVisibility(showBoard ? View.VISIBLE : View.GONE);
            }
        });
    }

    void restartTimeout() {
        // Cancelling the old task first keeps a single countdown alive; a leftover task would
        // still fire onFinish on its own schedule.
        if (timer != null) {
            timer.cancel();
        }
        // A new task reads timeout now, so a changed timeout takes effect from this restart.
        timer = new ResetTimerTask(this, timeout);
        timer.start();
    }

    void stopTimer() {
        if (timer != null) {
            timer.cancel();
        }
    }

    @Override
    public void onFinish() {
        // Hiding the board also removes its touch listener, so only a tap on the black view brings
        // it back.
        enableScreen(false);
    }

    @Override
    public void onClick(View v) {
        enableScreen(true);
        restartTimeout();
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        restartTimeout();
        // Returning false leaves the event unconsumed, so the board view still handles it.
        return false;
    }

    @Override
    public void onDestroy() {
        stopTimer();
    }
}
