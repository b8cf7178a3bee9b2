package com.caltalor.utilities;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

public class Power {

    private Power() {
    }

    /**
     * True while a charger (AC, USB or wireless) is plugged in. Reads the sticky battery
     * broadcast, as SpinnerService.ReadBatteryStatus does; with no such broadcast yet it is false.
     */
    public static boolean isConnected(Context context) {
        Intent batteryStatus = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        return batteryStatus != null && batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
    }
}
