/*
 * Broadcast receiver that logs every received action under the bluetooth_debug tag and, for
 * ACTION_FOUND, also logs the discovered device's name and hardware address.
 */
package com.caltalor.utilities;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BluetoothReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        Log.d("bluetooth_debug", "action - " + action);
        if (action.equals(BluetoothDevice.ACTION_FOUND)) {
            // The device comes from the EXTRA_DEVICE parcelable extra that ACTION_FOUND broadcasts
            // carry.
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            String deviceName = device.getName();
            String deviceHardwareAddress = device.getAddress(); // MAC address

            Log.d("bluetooth_debug", "Device found: " + deviceName + "; MAC " + deviceHardwareAddress);
        }
    }
}
