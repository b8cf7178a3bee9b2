/*
 * Discovers Bluetooth classic devices from the adapter's discovery broadcasts and reports only
 * those whose device class equals a configured value. Start resolves the adapter, arms a timeout,
 * registers the receiver and starts discovery. Each found device is kept in a map by address,
 * checked once on first sight, and later sightings become updates. Notifications reach the caller
 * through the Handler after 100 ms and only while scanning is active. StopScan is the teardown
 * path, reached from Stop, the timeout, the end of discovery or the adapter turning off; it clears
 * the map and reports the stop.
 */
package com.caltalor.bt_scanner;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;

import com.caltalor.logging.Logger;

import java.util.HashMap;

/**
 * BlueTooth classic device scanner. Devices are validated by their device class.
 */

public class BTClassicDeviceScanner implements BTDeviceScanner {
    /**
     * Looked up lazily on the first Start and reused by later sessions.
     */
    private BluetoothAdapter m_BluetoothAdapter = null;
    // Are we scanning for devices or not.
    private boolean m_Scanning = false;
    // Timeout timer.
    private Handler m_Handler = new Handler();
    /**
     * Device class a found device must equal exactly to be reported; it stays 0 until
     * SetValidationDeviceClass is called.
     */
    private int m_ValidationDeviceClass = 0;
    private Context m_Context = null;
    private BTDeviceScanCallback m_Callback = null;
    /**
     * Per-address state for the current session, including ignore marks; StopScan clears it, so
     * nothing carries over to the next scan.
     */
    private HashMap<String, DeviceInfo> m_Devices = new HashMap<>();
    /**
     * Tracks registration so the receiver is never registered twice or unregistered when not
     * registered, which Android rejects with an exception.
     */
    private boolean m_BroadcastReceiverRegistered = false;


    // Device scan callback.
    private final BroadcastReceiver m_BroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            Logger.info("ACTION: " + action);
            if (action.equals(BluetoothDevice.ACTION_FOUND)) {
                // Drops discovery events while no session of ours is active.
                if (!IsActive()) {
                    Logger.warn("Discovery not started by us?");
                    return;
                }
                final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                Logger.dev("Device name: " + device.getName());
                Logger.dev("Address:  " + device.getAddress());
                Logger.dev("BluetoothClass:  " + device.getBluetoothClass());
                Logger.dev("DeviceClass:  " + device.getBluetoothClass().getDeviceClass());
                Logger.dev("BondState:  " + device.getBondState());
                Logger.dev("Uuids:  " + device.getUuids());
                // Stays false on releases before API 18 because getType is unavailable there;
                // otherwise true for LE-only and dual-mode devices.
                boolean ltype = false;
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    if (device.getType() == BluetoothDevice.DEVICE_TYPE_LE ||
                            device.getType() == BluetoothDevice.DEVICE_TYPE_DUAL) {
                        ltype = true;
                    }
                }
                Logger.dev("BLE:  " + ltype);
                // Keyed by address, so repeated ACTION_FOUND broadcasts for one device take the
                // update branch.
                DeviceInfo Info = m_Devices.get(device.getAddress());
                if (Info == null) {
                    Logger.dev("New device " + device.getAddress());
                    Info = new DeviceInfo();
                    Info.SetBTLE(ltype);
                    // Stored before the class check, so even a non-matching device gets an entry;
                    // its later sightings are filtered out in OnDeviceUpdated because IsValid
                    // stays false.
                    m_Devices.put(device.getAddress(), Info);
                    Info.SetValid(ValidateDevice(device));
                    Info.Validated();
                    OnDeviceValidated(device.getAddress(), Info);
                } else {
                    // An address marked through IgnoreDevice before it was found already has an
                    // entry, so it is never reported as new and gets no updates.
                    if (!Info.IsIgnore()) {
                        // No signal strength is read from the broadcast, so 0 is stored; the call
                        // mainly refreshes the device's time mark.
                        Info.UpdateRSSI(0);
                        OnDeviceUpdated(device.getAddress(), Info);
                    }
                }
            } else if (action.equals(BluetoothAdapter.ACTION_DISCOVERY_STARTED)) {
                // Nothing to do when discovery starts.
            } else if (action.equals(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)) {
                if (!IsActive()) {
                    Logger.warn("Discovery not started by us?");
                    return;
                }
                // Discovery ending before the timeout closes the session normally, with Error
                // false.
                StopScan(false);
            } else if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                Logger.info("BT Adaptor state change: " + m_BluetoothAdapter.getState());
                switch (m_BluetoothAdapter.getState()) {
                    case BluetoothAdapter.STATE_ON:
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                    case BluetoothAdapter.STATE_OFF:
                        // Losing the adapter mid-scan ends the session with Error true.
                        StopScan(true);
                        break;
                }

            }
        }
    };


    /**
     * Reports a device only when it has been checked, matched the class and a scan is running;
     * delivery is deferred 100 ms through the Handler.
     */
    private void OnDeviceValidated(final String BtAddress, final DeviceInfo Dev) {
        if (Dev.IsValidated() && Dev.IsValid() && IsActive()) {
            m_Handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (m_Callback != null) {
                        m_Callback.OnNewDevice(BtAddress, Dev);
                    }
                }
            }, 100);
        }
    }


    private void OnDeviceUpdated(final String BtAddress, final DeviceInfo Dev) {
        if (Dev.IsValidated() && Dev.IsValid() && IsActive()) {
            m_Handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (m_Callback != null) {
                        m_Callback.OnDeviceUpdate(BtAddress, Dev);
                    }
                }
            }, 100);
        }
    }

    /**
     * Propagate Device deletions
     */
    private void OnDeviceRemoved(final String BtAddress, final DeviceInfo info) {
        // Uses the same gate as new-device and update notifications but passes only the address.
        if (info.IsValidated() && info.IsValid() && IsActive()) {
            m_Handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (m_Callback != null) {
                        m_Callback.OnDeviceGone(BtAddress);
                    }
                }
            }, 100);
        }
    }

    /**
     * Not gated on IsActive because StopScan clears m_Scanning before calling this, and the stop
     * must still be reported.
     */
    private void OnScanStopped(final boolean Error) {
        m_Handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (m_Callback != null) {
                    m_Callback.OnScanStopped(Error);
                }
            }
        }, 100);
    }

    /**
     * getDeviceClass combines major and minor class, so both must match the configured value.
     */
    private boolean ValidateDevice(BluetoothDevice device) {
        //Verify correct class
        if (device.getBluetoothClass().getDeviceClass() == m_ValidationDeviceClass) {
            return true;
        }
        return false;
    }

    /**
     * Stop scan for Bluetooth devices.
     */
    private boolean StopScan(boolean error) {
        // Returns false when no session is running, so a repeated Stop or a late timeout does not
        // send a second OnScanStopped.
        if (!m_Scanning) {
            return false;
        }
        // Cancels the pending timeout so it cannot fire after a manual or discovery-driven stop.
        m_Handler.removeCallbacks(StopScanAction);
        RegisterBroadcastReceiver(false);
        if (m_BluetoothAdapter.isDiscovering()) {
            if (!m_BluetoothAdapter.cancelDiscovery()) {
                Logger.warn("cancelDiscovery failed!");
            }
        }
        m_Scanning = false;
        m_Devices.clear();
        OnScanStopped(error);
        return true;
    }

    /**
     * One receiver is registered under five separate filters; a single unregisterReceiver call
     * removes all of them.
     */
    private void RegisterBroadcastReceiver(boolean Register) {
        if (Register) {
            if (m_BroadcastReceiverRegistered == false) {
                m_Context.registerReceiver(m_BroadcastReceiver, new IntentFilter(BluetoothDevice.ACTION_UUID));
                m_Context.registerReceiver(m_BroadcastReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
                m_Context.registerReceiver(m_BroadcastReceiver, new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
                m_Context.registerReceiver(m_BroadcastReceiver, new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
                m_Context.registerReceiver(m_BroadcastReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
                m_BroadcastReceiverRegistered = true;
            }
        } else {
            if (m_BroadcastReceiverRegistered) {
                m_Context.unregisterReceiver(m_BroadcastReceiver);
                m_BroadcastReceiverRegistered = false;
            }
        }
    }

    /**
     * Posted by Start with Timeout_ms; exceptions from StopScan are logged and swallowed so the
     * Handler keeps running.
     */
    private final Runnable StopScanAction = new Runnable() {
        @Override
        public void run() {
            Logger.dev("StopScanAction");
            try {
                m_Handler.removeCallbacks(StopScanAction);
                StopScan(false);
            } catch (Exception e) {
                Logger.dev("Exception " + e.getMessage());
            }
        }
    };

    public BTClassicDeviceScanner(Context context) {
        m_Context = context;
    }


    public void SetValidationDeviceClass(int deviceClass) {
        m_ValidationDeviceClass = deviceClass;
    }

    @Override
    public boolean Start(BTDeviceScanCallback callback, long Timeout_ms) {
        Logger.info("Start");
        if (m_Context == null) {
            Logger.warn("No context!");
            return false;
        }
        if (m_Scanning) {
            Logger.warn("Active!");
            return false;
        }
        // Clears any timeout left over from an earlier session before a new one is armed.
        m_Handler.removeCallbacks(StopScanAction);
        if (m_BluetoothAdapter == null) {
            // Uses BluetoothManager from API 18 on, and the static default adapter on older
            // releases.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
                final BluetoothManager bluetoothManager =
                        (BluetoothManager) m_Context.getSystemService(Context.BLUETOOTH_SERVICE);
                if (bluetoothManager != null) {
                    m_BluetoothAdapter = bluetoothManager.getAdapter();
                }
            } else {
                m_BluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            }
        }
        if (m_BluetoothAdapter == null) {
            Logger.warn("No BT!");
            return false;
        }
        if (!m_BluetoothAdapter.isEnabled()) {
            Logger.warn("BT disabled!");
            return false;
        }
        // Stored before discovery starts so the first broadcasts can already be reported.
        m_Callback = callback;
        // Timeout and receiver are set up before startDiscovery and undone if it fails; m_Scanning
        // is set only on success, so a failed start returns false without any OnScanStopped.
        m_Handler.postDelayed(StopScanAction, Timeout_ms);
        RegisterBroadcastReceiver(true);

        if (!m_BluetoothAdapter.startDiscovery()) {
            Logger.warn("startDiscovery failed!");
            m_Handler.removeCallbacks(StopScanAction);
            RegisterBroadcastReceiver(false);
            return false;
        }
        m_Scanning = true;
        return true;
    }

    @Override
    public boolean IsActive() {
        return m_Scanning;
    }

    @Override
    public boolean AllowConnectWhileScanning() {
        return false;
    }

    @Override
    public void Stop() {
        Logger.info("Stop");
        StopScan(false);
    }

    @Override
    public boolean RetryDataRead(String address) {
        return false;
    }

    @Override
    public void IgnoreDevice(String address) {
        // Creating an entry for an address not yet seen means its later ACTION_FOUND takes the
        // update branch and is skipped as ignored.
        DeviceInfo info = m_Devices.get(address);
        if (info == null) {
            info = new DeviceInfo();
            m_Devices.put(address, info);
        }
        info.Ignore();
    }
}
