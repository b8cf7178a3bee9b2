/*
 * Defines the contract for device scanners: Start with a callback and a timeout, Stop, IsActive,
 * and per-address ignore and retry hooks, plus DeviceInfo, the per-device record a scanner keeps
 * and passes to callbacks. DeviceInfo holds the class-check flags, an ignore flag, a signal
 * strength, a free data value and a time mark. The time mark uses SystemClock.elapsedRealtime, so
 * ages are measured on a clock that keeps counting during sleep and is not affected by wall-clock
 * changes.
 */
package com.caltalor.bt_scanner;

import android.os.SystemClock;

public interface BTDeviceScanner {

    /**
     * Scanner event callbacks
     */
    public interface BTDeviceScanCallback {
        /**
         * Device found
         */
        void OnNewDevice(String BtAddress, DeviceInfo Dev);

        /**
         * Device info update
         */
        void OnDeviceUpdate(String BtAddress, DeviceInfo Dev);

        /**
         * Device vanished from list
         */
        void OnDeviceGone(String BtAddress);

        /**
         * Scan stopped
         */
        void OnScanStopped(boolean Error);

    }


    public class DeviceInfo {
        private int m_Data;
        private boolean m_Ignore = false;
        /**
         * Both constructors overwrite this default; the no-argument one passes 0.
         */
        private int m_Rssi = Integer.MIN_VALUE;
        private long m_TimeMark = 0;
        private boolean m_Validated = false;
        private boolean m_BLE = false;
        private boolean m_Valid = false;

        /**
         * Marks the time at creation, so a record's age counts from when it was made.
         */
        DeviceInfo(int rssi) {
            m_Rssi = rssi;
            Mark();
        }

        DeviceInfo() {
            this(0);
        }


        boolean IsValid(){
            return m_Valid;
        }

        void SetValid(boolean valid){
            m_Valid = valid;
        }

        boolean IsValidated() {
            return m_Validated;
        }

        void SetBTLE(boolean BTLE) {
            m_BLE = BTLE;
        }

        public boolean IsBLE() {
            return m_BLE;
        }

        void SetData(int data) {
            m_Data =data;
        }

        public int GetData() {
            return m_Data;
        }

        /**
         * Validated records that the check has run, while m_Valid holds its result; ReValidate
         * clears only the former.
         */
        void Validated() {
            m_Validated = true;
        }

        void ReValidate() {
            m_Validated = false;
        }

        // Ignore device during this scan session
        boolean IsIgnore() {
            return m_Ignore;
        }

        void Ignore() {
            m_Ignore = true;
        }

        void UpdateRSSI(int rssi) {
            m_Rssi = rssi;
            Mark();
        }

        public int GetRSSI() {
            return m_Rssi;
        }

        void Mark() {
            m_TimeMark = SystemClock.elapsedRealtime();
        }

        /**
         * Pushes the mark forward, which delays IsTimeout by MS milliseconds.
         */
        void AddToMark(long MS) {
            m_TimeMark += MS;
        }

        /**
         * With the mark at 10000 and MS 5000, this returns true from elapsed time 15000 onward.
         */
        boolean IsTimeout(long MS) {
            return ((SystemClock.elapsedRealtime() - m_TimeMark) >= MS);
        }
    }


    public boolean Start( BTDeviceScanCallback Callback, long Timeout_ms);

    public boolean IsActive();

    public boolean AllowConnectWhileScanning();

    public void Stop();

    boolean RetryDataRead(String btAddress);

    void IgnoreDevice(String btAddress);
}
