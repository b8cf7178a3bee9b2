/*
 * Compile-time settings shared across the app: timing values, the default server address, APK file
 * names, log-file limits and feature switches.
 */
package com.caltalor.core;

public class AppConstants {
    public static final int WRITE_DEALER_STAT_DELAY = 60000;
    public static final String PREFS_SERVER_DEFAULT = "https://app-server.example/app";
    public static final String ApkFileName = "DealerAndroidApp.apk";
    public static final String NewApkFileName = "DealerNewApp.apk";
    /**
     * 20 * 1024 evaluates to 20480.
     */
    public static final long MAX_APPLOGFILE_SIZE = 20 * 1024;
    public static final long MAX_APPLOGFILE_COUNT = 199;
    public static final int LogActionInterval = 5000;
    /**
     * Unlike the other fields this flag is not final, so it can be changed at runtime.
     */
    public static boolean POSTPONE_INSTALLING_ENABLED = false;

    public static final boolean m_EnableSpinnerFirmwareUpdate = true;
    public static final long m_SpinnerVerifyTimeoutDelay = 15000;
    public static final boolean m_BluetoothLEEnabled = true;
    public static final long m_BluetoothScanTime = 300000;

    public static final boolean m_SetDefaultServerAddrOnAppUpdate = false;
}
