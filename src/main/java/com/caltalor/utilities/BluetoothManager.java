/*
 * Reads the bonded devices of the default Bluetooth adapter and collects their names into a local
 * list.
 */
package com.caltalor.utilities;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class BluetoothManager {

    public static void getAllDevices() {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();

        List<String> listDevices = new ArrayList<>();

        // Names are added in the iteration order of the bonded-device set.
        for (BluetoothDevice device : pairedDevices) {
            listDevices.add(device.getName());
        }
        listDevices.toString();
    }


}
