/*
 * Builds a device identifier from the Bluetooth adapter address, falling back first to the
 * bluetooth_address secure setting and then to ANDROID_ID, and removes the colons.
 */
package com.caltalor.utilities;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;

@SuppressLint("HardwareIds")
public class DeviceId {

    /**
     * Returned by getMacAddress when no adapter is available. It matches neither checked address,
     * so get returns it unchanged as the id.
     */
    private static final String defaultID = "No id";

    private DeviceId() {
    }

    public static String get(Context context) {
        String currentApiMacAddress = getMacAddress(context);

        // Either of the two checked addresses leads to a read of the secure setting. If that
        // setting is null, the ANDROID_ID fallback below is used.
        if (currentApiMacAddress.equals("02:00:00:00:00:00") || currentApiMacAddress.equals("00:02:00:00:00:00")) {
            currentApiMacAddress = Settings.Secure.getString(context.getApplicationContext().getContentResolver(), "bluetooth_address");
        }

        String id = currentApiMacAddress == null ? Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID) : currentApiMacAddress;
        // Example: 12:34:56:78:9A:BC becomes 123456789ABC.
        return id.replace(":", "");
    }

    private static String getMacAddress(Context context) {
        BluetoothAdapter bluetoothAdapter;

        // From API 18 the adapter comes from BluetoothManager; earlier versions use the default
        // adapter.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            BluetoothManager bluetoothManager =
                    (BluetoothManager) context.getApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager != null) {
                bluetoothAdapter = bluetoothManager.getAdapter();
            } else {
                bluetoothAdapter = null;
            }
        } else {
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }

        return (bluetoothAdapter != null) ? bluetoothAdapter.getAddress() : defaultID;
    }
}
