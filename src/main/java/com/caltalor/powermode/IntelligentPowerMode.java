/*
 * Adapts the blackout countdown to play and battery state. The countdown starts at 30 s and can
 * later lengthen to 2 min unless the battery is judged low. apply registers a battery broadcast
 * receiver that sets lowBatteryEnabled by comparing the charge fraction with a threshold scaled by
 * numOfNotPlayedBoards. openingLeadEntered starts a 30 s countdown and makes board touches reset
 * it.
 */
package com.caltalor.powermode;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.view.View;
import android.view.Window;

import com.caltalor.utilities.SettingsProvider;

class IntelligentPowerMode extends TimeoutPowerMode {

    private final int numOfNotPlayedBoards;
    private boolean lowBatteryEnabled;

    IntelligentPowerMode(Context c, int numberOfPlayedBoards, View blackView, View boardTimerView, View webView, Window window) {
        super(c, _30s, blackView, boardTimerView, webView, window);
        numOfNotPlayedBoards = numberOfPlayedBoards;
    }

    @Override
    public void apply() {
        SettingsProvider.setBrightness(window, BRIGHTNESS_MID_LVL);


        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);

        BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                if (intent == null) {
                    return;
                }
                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

                // Example: level 20, scale 100 and 16 boards give 0.20 against a threshold of
                // 0.24, so low battery is on. If both extras are missing, each is -1, the fraction
                // is 1 and the threshold is negative, so it stays off.
                float percentageLeft = level / (float) scale;
                float heuristic = (numOfNotPlayedBoards * 1.5f / scale);

                lowBatteryEnabled = percentageLeft < heuristic;
                if (lowBatteryEnabled) {
                    // This only affects the next restart; a running countdown keeps its length.
                    timeout = _30s;
                }
            }
        };

        // Battery-changed broadcasts are sticky, so the current level is delivered right after
        // registration.
        this.context.registerReceiver(batteryReceiver, intentFilter);
    }

    @Override
    public void openingLeadEntered() {
        timeout = _30s;
        restartTimeout();
        webView.setOnTouchListener(this);

    }

    @Override
    public void roundChanged(int round, boolean mainTimeExceeded) {
        if (mainTimeExceeded) {

            // After a round's main time is exceeded, the countdown lengthens to 2 min (30 s on low
            // battery) and restarts. Otherwise round changes leave the timer alone.
            timeout = lowBatteryEnabled ? _30s : _2m;
            restartTimeout();
        }
    }

    @Override
    public void onTouchEvent() {

    }

    @Override
    public void onClick(View v) {
        // On low battery the current timeout is kept for the wake-up countdown.
        if (!lowBatteryEnabled) {
            timeout = _2m;
        }
        super.onClick(v);
    }
}
