/*
 * Reads the current Wi-Fi connection from the system WifiManager and turns its RSSI into a 0-99
 * signal level, or returns -1 when no access point is associated.
 */
package com.caltalor.connectiontest;

import android.app.Application;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

class WifiSignalMeasurerImpl implements WifiSignalMeasurer {
    private final WifiManager wifiManager;

    WifiSignalMeasurerImpl(Application application) {
        wifiManager = (WifiManager)application.getSystemService(Context.WIFI_SERVICE);
    }

    public int measure() {
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();

        if (wifiInfo.getNetworkId() == -1)
            return -1; // Not connected to an access point

        // calculateSignalLevel with 100 levels yields 0 through 99, which matches the range
        // WifiSignalMeasurer promises.
        return WifiManager.calculateSignalLevel(wifiInfo.getRssi(), 100);
    }
}
