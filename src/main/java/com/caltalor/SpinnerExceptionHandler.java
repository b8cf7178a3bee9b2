package com.caltalor;

import android.os.Build;
import android.os.Environment;

import com.caltalor.logging.Logger;

import java.io.File;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Writes each uncaught exception to BridgeCrash/yyyy_MM_dd_HH_mm_ss.log on external storage, where
 * SpinnerService.saveCrash finds it and ControlServer.saveCrash uploads it, then hands the
 * exception on to the handler that was installed before.
 */
public class SpinnerExceptionHandler implements Thread.UncaughtExceptionHandler {

    private final String mAppVersion;
    private final Thread.UncaughtExceptionHandler mPrevious;

    public SpinnerExceptionHandler(String appVersion) {
        mAppVersion = appVersion;
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // GameActivity installs a new handler on every service connection; chaining to the older
        // one would write the same crash twice.
        if (previous instanceof SpinnerExceptionHandler)
            previous = ((SpinnerExceptionHandler) previous).mPrevious;
        mPrevious = previous;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        try {
            File dir = new File(Environment.getExternalStorageDirectory(), "BridgeCrash");
            dir.mkdirs();
            String name = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.US).format(new Date()) + ".log";
            PrintWriter writer = new PrintWriter(new File(dir, name));
            writer.println("Version: " + mAppVersion);
            writer.println("Device: " + Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE);
            writer.println("Thread: " + thread.getName());
            throwable.printStackTrace(writer);
            writer.close();
        } catch (Throwable t) {
            // The crash must still reach the previous handler.
            Logger.crit("Crash log not written: " + t);
        }

        if (mPrevious != null)
            mPrevious.uncaughtException(thread, throwable);
    }
}
