/*
 * Turns the default Bluetooth adapter off and on again, or just on. Both methods do nothing on the
 * tray build or when the device has no default adapter.
 */
package com.caltalor.utilities;

import android.bluetooth.BluetoothAdapter;
import android.support.annotation.Nullable;

import com.caltalor.LauncherScope;
import com.caltalor.SpinnerApp.entities.AppConfig;

public class BluetoothUtils {
    public static final int REQUEST_BLUETOOTH_ENABLE = 84;

    private BluetoothUtils() {

    }

    public interface Callback {
        void onRestarted();
    }

    /**
     * Disables the adapter, then schedules a task through LauncherScope with a 5000 ms delay. That
     * task fetches the adapter again, enables it, and only then calls the callback, which may be
     * null.
     */
    public static void restart(@Nullable Callback callback) {
        if (AppConfig.Companion.isTrayVersion()) return;

        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null) {
            bluetoothAdapter.disable();
            LauncherScope.INSTANCE.delay(5000L, () -> {
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                if (adapter != null) {
                    adapter.enable();
                    if (callback != null) {
                        callback.onRestarted();
                    }
                }
            });
        }
    }

    public static void enableBluetooth() {
        if (AppConfig.Companion.isTrayVersion()) return;

        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null) {
            bluetoothAdapter.enable();
        }
    }
}
