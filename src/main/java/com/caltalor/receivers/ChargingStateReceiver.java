/*
 * Tracks whether external power is connected from power-connected and power-disconnected
 * broadcasts. After each broadcast it reports the current value to all registered listeners. The
 * flag starts false, so it matches the real state only after the first such broadcast.
 */
package com.caltalor.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class ChargingStateReceiver extends BroadcastReceiver {
    private boolean isCharging = false;
    private List<ChargingStateListener> callbacks;

    public interface ChargingStateListener {
        void stateChanged(boolean charging);
    }

    public ChargingStateReceiver() {
        callbacks = new ArrayList<ChargingStateListener>();
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Broadcasts without an action are dropped before any listener is notified.
        if (intent.getAction() == null) return;

        if (intent.getAction().equals(Intent.ACTION_POWER_CONNECTED)) {
            isCharging = true;
        } else if (intent.getAction().equals(Intent.ACTION_POWER_DISCONNECTED)) {
            isCharging = false;
        }

        // Runs for any non-null action, so an unrecognised action re-sends the unchanged flag.
        for (ChargingStateListener callback : callbacks) {
            callback.stateChanged(isCharging);
        }
    }

    public void addCallback(ChargingStateListener callback) {
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public void removeCallback(ChargingStateListener callback) {
        callbacks.remove(callback);
    }

}
