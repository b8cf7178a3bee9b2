package com.caltalor.utilities;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Toasts from any thread: the service and server callbacks call these off the main thread, so the
 * toast is always posted to the main looper.
 */
public class ToastHelper {

    private static final Handler mMainHandler = new Handler(Looper.getMainLooper());

    private ToastHelper() {
    }

    public static void showLong(Context context, String text) {
        show(context, text, Toast.LENGTH_LONG);
    }

    public static void showShort(Context context, String text) {
        show(context, text, Toast.LENGTH_SHORT);
    }

    private static void show(Context context, String text, int duration) {
        // The application context outlives an activity that closes before the post runs.
        final Context appContext = context.getApplicationContext();
        mMainHandler.post(() -> Toast.makeText(appContext, text, duration).show());
    }
}
