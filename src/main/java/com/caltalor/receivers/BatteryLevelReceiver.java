/*
 * Converts battery broadcasts into a whole percentage and pushes it to each registered listener.
 * Listeners are kept in a list without duplicates through addCallback and removeCallback.
 */
package com.caltalor.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import java.util.ArrayList;
import java.util.List;

public class BatteryLevelReceiver extends BroadcastReceiver {
    private List<BatteryLevelListener> callbacks;

    public interface BatteryLevelListener {
        void batteryLevelChanged(int percents);
    }

    public BatteryLevelReceiver() {
        callbacks = new ArrayList<BatteryLevelListener>();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

        // Integer percentage, rounded down: level 37 on scale 50 gives 74. A missing level or a
        // non-positive scale gives -1, which listeners still receive.
        level = (level >= 0 && scale > 0) ? (level * 100) / scale : -1;

        for (BatteryLevelListener callback : callbacks) {
            callback.batteryLevelChanged(level);
        }
    }

    public void addCallback(BatteryLevelListener callback) {
        // contains compares with equals, so registering the same listener twice still notifies it
        // once per broadcast.
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public void removeCallback(BatteryLevelListener callback) {
        callbacks.remove(callback);
    }

}
