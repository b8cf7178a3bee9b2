/*
 * Receives Bluetooth adapter, Wi-Fi adapter and connectivity broadcasts, sorts them by action in
 * onReceive, and hands each one to a private handler. Bluetooth and connectivity changes are only
 * logged. Wi-Fi on and off changes are also passed to the optional callback given at construction.
 * Any Throwable raised while a handler runs is caught and sent to Logger.crash, so a handler
 * failure does not escape onReceive.
 */
package com.caltalor.receivers;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.caltalor.logging.Logger;

public class AdapterStateChangeReceiver extends BroadcastReceiver {

    /**
     * Compared with the intent action in onReceive; unlike the other two actions it is a string
     * literal rather than a framework constant.
     */
    public static final String CONNECTIVITY_CHANGE = "android.net.conn.CONNECTIVITY_CHANGE";
    /**
     * May be null; each call through it is guarded.
     */
    private WifiStateChangeCallback mWifiCallback;

    public interface WifiStateChangeCallback {
        void onTurnOn();

        void onTurnOff();
    }

    public AdapterStateChangeReceiver(WifiStateChangeCallback callback) {
        mWifiCallback = callback;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        try {
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                processBluetoothStateChange(intent);
            } else if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
                processWifiStateChange(context);
            } else if (action.equals(CONNECTIVITY_CHANGE)) {
                processConnectivityChange(context);
            }
        } catch (Throwable t) {
            Logger.crash(t);
        }
    }

    private void processConnectivityChange(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Reads the Wi-Fi network's state at the time the broadcast is handled rather than from
        // the broadcast's extras.
        NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        if (info.isConnected()) {
            Logger.info("Wi-Fi connected");
        } else {
            Logger.info("Wi-Fi disconnected");
        }
    }

    private void processWifiStateChange(Context context) {
        WifiManager wifiManager = getWifiManager(context);

        // The state is queried from WifiManager instead of the intent, so it reflects the adapter
        // when the broadcast is processed. DISABLING and DISABLED both call onTurnOff, so a
        // callback can get onTurnOff twice for one switch-off. ENABLING and other states do
        // nothing.
        switch (wifiManager.getWifiState()) {
            case WifiManager.WIFI_STATE_ENABLED:
                Logger.info("Wi-Fi turned on");

                if(mWifiCallback != null) {
                    mWifiCallback.onTurnOn();
                }

                break;

            case WifiManager.WIFI_STATE_DISABLED:
                Logger.info("Wi-Fi turned off");

                if(mWifiCallback != null) {
                    mWifiCallback.onTurnOff();
                }
                
                break;

            case WifiManager.WIFI_STATE_DISABLING: {
                if(mWifiCallback != null) {
                    mWifiCallback.onTurnOff();
                }
            }
            break;

            default: {

            }
        }
    }

    private WifiManager getWifiManager(Context context) {
        // Obtains the service through the application context rather than the receiver's context.
        return (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    private void processBluetoothStateChange(Intent intent) {
        // A missing extra yields ERROR, which matches no case and logs nothing.
        final int extra = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);

        switch (extra) {
            case BluetoothAdapter.STATE_ON:
                Logger.info("Bluetooth is on");
                break;

            case BluetoothAdapter.STATE_OFF:
                Logger.info("Bluetooth is off");
                break;

            case BluetoothAdapter.STATE_TURNING_ON:
                Logger.info("Bluetooth is turning on");
                break;

            case BluetoothAdapter.STATE_TURNING_OFF:
                Logger.info("Bluetooth is turning off");
                break;
        }
    }

}
