/*
 * Static helpers read and write Settings.System values for screen brightness, brightness mode and
 * screen-off timeout. Each system write first checks RuntimePermissionChecker.canWriteSettings and
 * silently does nothing when it is denied. Reads fall back to fixed values when a setting is
 * missing. The Window overload changes brightness for a single window without touching system
 * settings. A brightness ContentObserver is kept in a static field between the register and
 * unregister calls.
 */
package com.caltalor.utilities;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.provider.Settings;
import android.view.Window;
import android.view.WindowManager;

/**
 * The {@link SettingsProvider} is a helper for system related settings.
 * Provides simple setters and getters for override of settings.
 */
public class SettingsProvider {

    /**
     * Uses the system's 0 to 255 brightness scale. setDefaultBrightness applies this value.
     */
    public static int DEFAULT_BRIGHTNESS = 40;
    private static ContentObserver observer;

    public static int getBrightness(Context context) {
        int result = 0;
        try {
            result = Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
        } catch (Settings.SettingNotFoundException e) {
            // Zero is returned when the brightness setting does not exist.
            result = 0;
        }
        return result;
    }

    public static void setBrightness(Context context, int value) {
        if (!RuntimePermissionChecker.canWriteSettings(context)) return;
        // Automatic mode is switched off first, so that the manual SCREEN_BRIGHTNESS value takes
        // effect.
        setEnabledAutoBrightness(context, false);
        // Values above 255 are capped at the setting's maximum.
        if (value > 255) value = 255;
        Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, value);
    }

    public static void setBrightness(Window window, int value) {
        if (value > 255) value = 255;
        WindowManager.LayoutParams lp = window.getAttributes();
        // Maps 0 to 255 onto the 0.0 to 1.0 range of the window attribute; for example, 40 becomes
        // about 0.157.
        lp.screenBrightness = (float) value / 255.0f;
        window.setAttributes(lp);
    }

    public static void setEnabledAutoBrightness(Context context, boolean flag) {
        if (!RuntimePermissionChecker.canWriteSettings(context)) return;
        // In SCREEN_BRIGHTNESS_MODE, 1 is automatic and 0 is manual.
        Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, flag ? 1 : 0);
    }

    public static int getInactiveScreenTimeout(Context context) {
        // Falls back to one minute (60000 ms) when the setting is missing.
        int result = 60000;
        try {
            result = Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT);
        } catch (Settings.SettingNotFoundException e) {
            result = 60000;
        }
        return result;
    }

    public static void setInactiveScreenTimeout(Context context, int screenOffTimeoutInMs) {
        if (!RuntimePermissionChecker.canWriteSettings(context)) return;
        Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, screenOffTimeoutInMs);
    }

    public static boolean isAutoBrightness(Context context) {
        boolean result = false;
        try {
            result = Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE) == 1;
        } catch (Settings.SettingNotFoundException e) {
            // Missing setting: treated as manual brightness
        }
        return result;
    }

    public static void setDefaultBrightness(Context context) {
        SettingsProvider.setBrightness(context, DEFAULT_BRIGHTNESS);
    }

    public static void registerBrightnessChangeObserver(Context context) {
        ContentResolver contentResolver = context.getContentResolver();
        Uri brightnessListenerUri = Settings.System.getUriFor(Settings.System.SCREEN_BRIGHTNESS);
        // new Handler() binds to the calling thread's Looper, so this must be called on a thread
        // that has one.
        observer = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                super.onChange(selfChange, uri);
            }
        };
        contentResolver.registerContentObserver(brightnessListenerUri, false, observer);
    }

    public static void unregisterBrightnessChangeObserver(Context context) {
        // Unregisters the observer stored by the latest registerBrightnessChangeObserver call, so
        // it must be called after that.
        context.getContentResolver().unregisterContentObserver(observer);
    }


}
