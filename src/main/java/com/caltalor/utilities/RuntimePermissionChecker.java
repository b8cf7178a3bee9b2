package com.caltalor.utilities;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

/**
 * The permissions the app asks for at run time: Bluetooth for the dealer, location because BLE
 * scans return nothing without it, and external storage for the logs, crash files, downloads and
 * the firmware override.
 */
public class RuntimePermissionChecker {

    private static final int REQUEST_CODE = 4711;

    private static final String[] PERMISSIONS = {
            Manifest.permission.BLUETOOTH,
            Manifest.permission.BLUETOOTH_ADMIN,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    private RuntimePermissionChecker() {
    }

    public static boolean arePermissionsGranted(Activity activity) {
        for (String permission : PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED)
                return false;
        }
        return true;
    }

    /**
     * No result callback: MainActivity checks again in its next onResume, which follows the
     * system dialog.
     */
    public static void requestPermissions(Activity activity) {
        ActivityCompat.requestPermissions(activity, PERMISSIONS, REQUEST_CODE);
    }

    /**
     * WRITE_SETTINGS (brightness, screen timeout) is granted on its own settings screen from
     * Android M; before M the manifest entry is enough.
     */
    public static boolean canWriteSettings(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(context);
        return true;
    }
}
