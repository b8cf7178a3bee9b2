/*
 * Runs a time-limited Bluetooth LE scan that reports only devices whose advertised 128-bit service
 * UUID matches a configured validation UUID, with a device id and CRC carried in the UUID's last
 * six bytes. Below Lollipop the legacy LeScanCallback parses raw advertisement records, and from
 * Lollipop a ScanCallback built in Start reads the parsed service UUIDs. Both turn each UUID into
 * 16 big-endian bytes, check them in VerifyUuid and post OnDeviceScanned to m_Handler, so the
 * device map and client notifications are handled on that handler's thread. CleanupAction drops
 * devices that have gone silent, and StopScanAction ends the session after the Start timeout.
 * SetValidationServiceUUID has to be called before results arrive, because VerifyUuid reads the
 * UUID without a null check.
 */
package com.caltalor.bt_scanner;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.ParcelUuid;
import android.os.SystemClock;

import com.caltalor.Crc32;
import com.caltalor.logging.Logger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BTLEDeviceScanner implements BTDeviceScanner
{
    /**
     * Returned by VerifyUuid when full matches without an id are allowed and all 16 bytes equal
     * the validation UUID.
     */
    public static final int DEVICE_ID_NOID = -1;
    /**
     * Marks a rejected UUID, so a device whose UUID encodes an id of 0 is treated the same as a
     * non-matching one.
     */
    private static final int DEVICE_ID_NODEVICE = 0;
    private BluetoothAdapter m_BluetoothAdapter = null;
    /**
     * True while the platform scan runs, whereas m_Active spans the whole session from a
     * successful Start until StopScan.
     */
    private boolean m_Scanning = false;
    private boolean m_Active = false;
    private UUID m_ValidationServiceUUID = null;
    /**
     * When set, an exact 16-byte match is accepted without reading an id or checking the CRC.
     */
    private boolean m_AllowFullMatch_NoID = false;
    /**
     * Created without a Looper argument, so it uses the looper of the thread that constructs the
     * scanner, and that thread must have one.
     */
    private Handler m_Handler = new Handler();
    private Context m_Context = null;
    private BTDeviceScanCallback m_Callback = null;
    /**
     * Keyed by Bluetooth address; also holds ignored entries, which never time out and go only
     * when StopScan clears the map.
     */
    private HashMap<String, DeviceInfo> m_Devices = new HashMap<>();
    private BluetoothLeScanner m_LEScanner = null;
    private ScanSettings m_LEScannerSettings = null;
    private List<ScanFilter> m_LEScannerFilters = null;
    private ScanCallback m_ScanCallback = null;
    /**
     * Milliseconds without a result before a device is removed and reported gone.
     */
    private final static long m_DeviceRemoveTimeout = 20000;

    public BTLEDeviceScanner(Context ctx)
    {
        m_Context = ctx;
    }

    public void SetValidationServiceUUID(UUID uuid, boolean AllowFullMatchNoId)
    {
        m_ValidationServiceUUID = uuid;
        m_AllowFullMatch_NoID = AllowFullMatchNoId;
    }

    /**
     * Receives an id already accepted by VerifyUuid. An unknown address gets a DeviceInfo marked
     * valid and validated so the notify helpers pass it on; a known address gets its RSSI and id
     * refreshed, while an ignored one is left untouched.
     */
    private void OnDeviceScanned(String BtAddress, int rssi, int DevId)
    {
        if (!m_Active)
            return;

        DeviceInfo devinfo = m_Devices.get(BtAddress);
        if (devinfo == null)
        {
            Logger.dev("New device: " + BtAddress);
            devinfo = new DeviceInfo(rssi);
            devinfo.SetBTLE(true);
            devinfo.SetData(DevId);
            devinfo.SetValid(true);                             // Always valid
            devinfo.Validated();                                // Always validated

            OnNewDevice(BtAddress, devinfo);
            m_Devices.put(BtAddress, devinfo);
        }
        else if (!devinfo.IsIgnore())
        {
            devinfo.UpdateRSSI(rssi);
            devinfo.SetData(DevId);                             // Update
            OnDeviceUpdated(BtAddress, devinfo);
        }

    }

    /**
     * The client receives the same DeviceInfo instance that stays in the map and is changed by
     * later updates; m_Callback is read only when the runnable runs 50 ms later.
     */
    private void OnNewDevice(String BtAddress, DeviceInfo Dev)
    {
        if (!Dev.IsValidated() || !Dev.IsValid())
            return;

        if (IsActive())
        {
            m_Handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (m_Callback != null)
                        m_Callback.OnNewDevice(BtAddress, Dev);
                }
            }, 50);
        }
    }

    private void OnDeviceUpdated(String BtAddress, DeviceInfo Dev)
    {
        if (!Dev.IsValidated() || !Dev.IsValid())
            return;

        if (IsActive())
        {
            m_Handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (m_Callback != null)
                        m_Callback.OnDeviceUpdate(BtAddress, Dev);
                }
            }, 50);
        }
    }

    /**
     * Only OnDeviceCleanup calls this; devices dropped by StopScan's map clear get no gone
     * notification.
     */
    private void OnDeviceRemoved(String BtAddress, DeviceInfo info)
    {
        if (!info.IsValidated() || !info.IsValid())
            return;

        if (IsActive())
        {
            m_Handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (m_Callback != null)
                        m_Callback.OnDeviceGone(BtAddress);
                }
            }, 50);
        }
    }

    /**
     * Skips the IsActive check that the other notifiers make, because StopScan has already cleared
     * m_Active when it calls this.
     */
    private void OnScanStopped(boolean Error)
    {
        m_Handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (m_Callback != null)
                    m_Callback.OnScanStopped(Error);
            }
        }, 50);
    }

    /**
     * Used only below Lollipop. AD type 7 is the complete list of 128-bit service UUIDs, stored
     * little-endian in advertisements, while VerifyUuid compares big-endian bytes. A record
     * listing two UUIDs is 32 bytes long and fails VerifyUuid's length check.
     */
    private final BluetoothAdapter.LeScanCallback m_LeScanCallback = new BluetoothAdapter.LeScanCallback()
    {
        @Override
        public void onLeScan(BluetoothDevice device, final int Rssi, byte[] scanRecord)
        {
            List<AdRecord> records = AdRecord.parseScanRecord(scanRecord);
            for (AdRecord record : records)
            {
               if (record.getType() == 7) {
                    byte[] b = record.getDataReversed();
                    final int Id = VerifyUuid(b);
                    // The m_Active check below returns from onLeScan itself, skipping any later
                    // records; the device map is touched only inside the runnable posted to
                    // m_Handler.
                    if (Id != DEVICE_ID_NODEVICE)
                    {
                        // <-- Valid service UUID
                        if (!m_Active)
                            return;
                        final String Address = device.getAddress();
                        m_Handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                OnDeviceScanned(Address, Rssi, Id);
                            }
                        });

                    }
                }
            }
        }
    };

    /**
     * Removes any queued copy of itself before rescheduling, so only one chain runs, and repeats
     * every 2500 ms of uptime until StopScan removes it. If OnDeviceCleanup throws, the reschedule
     * is skipped and pruning stops for the session.
     */
    private final Runnable CleanupAction = new Runnable()
    {
        @Override
        public void run()
        {
            try
            {
                m_Handler.removeCallbacks(CleanupAction);
                OnDeviceCleanup();
                if (!m_Handler.postAtTime(this, SystemClock.uptimeMillis() + 2500))
                    Logger.warn("postAtTime failed");
            }
            catch (Exception e)
            {
                Logger.dev("Exception " + e.getMessage());
            }
        }
    };

    private final Runnable StopScanAction = new Runnable()
    {
        @Override
        public void run()
        {
			Logger.dev("StopScanAction");
            try
            {
                m_Handler.removeCallbacks(StopScanAction);
                StopScan(false);
            }
            catch (Exception e)
            {
                Logger.dev("Exception " + e.getMessage());
            }
        }
    };

    /**
     * Removes through the iterator so the map is not changed under the running loop; the removed
     * entry's key and value are still read for the gone notification.
     */
    private void OnDeviceCleanup()
    {
        if (!m_Active)
            return;

        Iterator<Map.Entry<String, DeviceInfo>> entries = m_Devices.entrySet().iterator();
        while (entries.hasNext())
        {
            Map.Entry<String, DeviceInfo> entry = entries.next();
            if (entry.getValue().IsIgnore())
                continue;
            if (entry.getValue().IsTimeout(m_DeviceRemoveTimeout))
            {
                Logger.dev("Device remove: " + entry.getKey());
                entries.remove();
                OnDeviceRemoved(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Returns the resulting m_Scanning, so a request that is already satisfied or is ignored
     * reports the current state. With no adapter or no active session nothing happens, which is
     * why Start sets m_Active before calling this.
     */
    private boolean Scan(boolean Enable)
    {
        if (m_BluetoothAdapter == null || !m_Active)
            return m_Scanning;
        if (Enable)
        {
            if (!m_Scanning)
            {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                {
                    // startScan returns nothing, so scanning is assumed started. A later failure
                    // only reaches onScanFailed, which ends the scan with an error.
                    m_LEScanner.startScan(m_LEScannerFilters, m_LEScannerSettings, m_ScanCallback);
                    m_Scanning = true;
                }
                else
                {
                    // The legacy start reports failure by returning false and is tried once more
                    // before giving up.
                    if (m_BluetoothAdapter.startLeScan(m_LeScanCallback))
                        m_Scanning = true;
                    else
                    {
                        Logger.warn("startLeScan failed! 1");
                        if (m_BluetoothAdapter.startLeScan(m_LeScanCallback))
                            m_Scanning = true;
                        else
                            Logger.warn("startLeScan failed! 2");
                    }
                }
            }
        }
        else
        {
            if (m_Scanning)
            {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    m_LEScanner.stopScan(m_ScanCallback);
                else
                    m_BluetoothAdapter.stopLeScan(m_LeScanCallback);
                m_Scanning = false;
            }
        }
        return m_Scanning;
    }

    /**
     * Clears m_Active first, so OnDeviceScanned runnables that are already queued drop their
     * results, but client notifications already queued check only m_Callback and still arrive. The
     * map is cleared without gone notifications, forgetting ignored devices too, and the adapter
     * is nulled so Scan does nothing until the next Start.
     */
    private void StopScan(boolean Error)
    {
        if (!m_Active)
            return;

        m_Handler.removeCallbacks(StopScanAction);

        if (m_Scanning)
            Scan(false);
        m_Active = false;
        m_Devices.clear();
        m_Handler.removeCallbacks(CleanupAction);
        m_BluetoothAdapter = null;
        OnScanStopped(Error);
    }

    /**
     * Returns false without starting when there is no context, a session is already active, or
     * there is no adapter, no LE support, or Bluetooth is off. Leftover cleanup and stop actions
     * are removed first, so they cannot prune or end the new session.
     */
    @Override
    public boolean Start(BTDeviceScanCallback Callback, long Timeout)
    {
        Logger.info("Start");
        if (m_Context == null)
        {
            Logger.warn("No context!");
            return false;
        }
        if (m_Active)
        {
            Logger.warn("Active!");
            return false;
        }

        m_Handler.removeCallbacks(CleanupAction);
        m_Handler.removeCallbacks(StopScanAction);
        if (Build.VERSION.SDK_INT >=  Build.VERSION_CODES.JELLY_BEAN_MR2)
        {
            BluetoothManager btmgr = (BluetoothManager)m_Context.getSystemService(Context.BLUETOOTH_SERVICE);
            if (btmgr != null)
                m_BluetoothAdapter = btmgr.getAdapter();
        }
        else
        {
            //noinspection deprecation
            m_BluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }

        if (m_BluetoothAdapter == null)
        {
            Logger.warn("No BT!");
            return false;
        }

        if (!m_Context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
        {
            Logger.warn("No BTLE!");
            return false;
        }
        if (!m_BluetoothAdapter.isEnabled())
        {
            Logger.warn("BT disabled!");
            return false;
        }

        Logger.dev("Build.VERSION.SDK_INT: " + Build.VERSION.SDK_INT);
        // A fresh ScanCallback is made on each Start so that onScanFailed can tell its own session
        // from an older one. The filter list stays empty, so every advertisement is delivered and
        // matching happens only in VerifyUuid.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            m_LEScanner = m_BluetoothAdapter.getBluetoothLeScanner();
            m_LEScannerSettings = new ScanSettings.Builder()
                            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                            .setReportDelay(0L)
                            .build();
            m_LEScannerFilters = new ArrayList<ScanFilter>();
            m_ScanCallback = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    BluetoothDevice device = result.getDevice();
                    ScanRecord Records = result.getScanRecord();
                    if (Records == null)
                        return;

                    List<ParcelUuid> uuids = Records.getServiceUuids();
                    if (uuids == null)
                        return;

                    for (ParcelUuid uuid : uuids)
                    {
                        // ByteBuffer writes big-endian by default, giving the same 16-byte layout
                        // VerifyUuid builds for the validation UUID.
                        byte[] b = new byte[Long.SIZE / 8 * 2];
                        ByteBuffer bb = ByteBuffer.wrap(b);
                        bb.putLong(uuid.getUuid().getMostSignificantBits());
                        bb.putLong(uuid.getUuid().getLeastSignificantBits());

                        final int Id = VerifyUuid(b);
                        // As in the legacy path, the m_Active check below leaves onScanResult
                        // entirely and skips this result's remaining UUIDs.
                        if (Id != DEVICE_ID_NODEVICE)
                        {
                            // <-- Valid service UUID
                            if (!m_Active)
                                return;
                            final String Address = device.getAddress();
                            final int Rssi = result.getRssi();
                            m_Handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    OnDeviceScanned(Address, Rssi, Id);
                                }
                            });
                        }
                    }
                }

                // The report delay is set to 0; any batched results are only logged and never
                // reach the device map.
                @Override
                public void onBatchScanResults(List<ScanResult> results)
                {
                    Logger.dev("BatchScanResults: " + results.size());
                    for (ScanResult sr : results)
                        Logger.dev("ScanResult - Results: " + sr.toString());
                }

                @Override
                public void onScanFailed(int errorCode)
                {
                    Logger.crit("Scan Faile - Error Code: " + errorCode);
                    // Captured so the posted check can compare it with m_ScanCallback, so a
                    // failure reported by an earlier session's callback cannot stop a newer
                    // session.
                    final ScanCallback failed = this;
                    m_Handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (!m_Active || m_ScanCallback != failed)
                                return;
                            // The platform has already ended the failed scan, so it is not stopped
                            // again.
                            m_Scanning = false;
                            StopScan(true);
                        }
                    });
                }
            };
        }
        // Set before Scan, which does nothing while m_Active is false; if the start fails,
        // m_Active is reset so Start can be tried again.
        m_Callback = Callback;
        m_Active = true;
        if (Scan(true) == false)
        {
            Logger.warn("Scan start failed!");
            m_Active = false;
            return false;
        }
        // The first pruning runs after 5 s, and CleanupAction then reschedules itself every 2.5 s;
        // Timeout is in milliseconds, as postDelayed expects.
        m_Handler.postDelayed(CleanupAction, 5000);
        m_Handler.postDelayed(StopScanAction, Timeout);

        return true;
    }

    @Override
    public boolean IsActive()
    {
        return m_Active;
    }

    @Override
    public void Stop()
    {
        Logger.info("Stop");
        StopScan(false);
    }

    /**
     * An unseen address gets a placeholder DeviceInfo, so later results for it are dropped in
     * OnDeviceScanned instead of creating a device. This works before Start too, and the ignore
     * lasts until StopScan clears the map.
     */
    @Override
    public void IgnoreDevice(String BTDeviceId)
    {
        DeviceInfo devinfo = m_Devices.get(BTDeviceId);
        if (devinfo == null)
        {
            devinfo = new DeviceInfo();
            m_Devices.put(BTDeviceId, devinfo);
        }
        devinfo.Ignore();
    }   // IgnoreDevice

    /**
     * Counts how many leading bytes match the validation UUID. Example: if bytes 0–11 match and
     * byte 12 differs, MatchCount is 12, which meets the minimum of 10. Bytes 10–13 are then read
     * as a big-endian id, accepted only if the low 16 bits of Crc32.Crc32(b, 14) equal bytes
     * 14–15. A count of 9 is rejected. An exact match without the no-id flag also takes this id
     * and CRC path.
     */
    private int VerifyUuid(byte[] b)
    {
        if (b.length != 16)
            return DEVICE_ID_NODEVICE;

        byte[] cmp = new byte[16];
        ByteBuffer bb = ByteBuffer.wrap(cmp);
        bb.putLong(m_ValidationServiceUUID.getMostSignificantBits());
        bb.putLong(m_ValidationServiceUUID.getLeastSignificantBits());

        int MatchCount = 0;
        for (int i = 0; i < b.length; i++)
        {
            if (cmp[i] != b[i])
                break;
            MatchCount++;
        }

        if (m_AllowFullMatch_NoID && MatchCount == b.length)
            return DEVICE_ID_NOID;

        if (MatchCount < b.length - 6)      // Partial match
            return DEVICE_ID_NODEVICE;

        bb = ByteBuffer.wrap(b);
        bb.order(ByteOrder.BIG_ENDIAN);
        int Id = bb.getInt(10);
        short crc = bb.getShort(14);
        if ((Crc32.Crc32(b, b.length - 2) & 0xFFFF) != (crc & 0xFFFF))
        {
            Logger.crit("CRC error");
            return DEVICE_ID_NODEVICE;
        }
        return Id;
    }

    @Override
    public boolean AllowConnectWhileScanning()
    {
        return true;
    }

	@Override
    public boolean RetryDataRead(String Address)
	{
		return false;
	}
	
}
