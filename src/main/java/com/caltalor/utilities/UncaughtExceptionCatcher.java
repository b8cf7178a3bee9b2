package com.caltalor.utilities;

import com.caltalor.logging.Logger;

/**
 * Writes an uncaught exception into the app log before the previous handler (crash reporter or
 * the system) ends the process.
 */
public class UncaughtExceptionCatcher {

    private UncaughtExceptionCatcher() {
    }

    public static void setup() {
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
            Logger.crash(throwable);
            Logger.closeOutputFiles();
            if (previous != null)
                previous.uncaughtException(thread, throwable);
        });
    }
}
