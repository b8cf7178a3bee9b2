/*
 * Hands out one shared WifiSignalMeasurer per kind. get returns the real measurer when Wi-Fi
 * signal measurement is enabled and the stub otherwise. Both are created lazily and cached in
 * static fields, so repeated calls return the same object.
 */
package com.caltalor.connectiontest;

import android.app.Application;
import android.support.annotation.NonNull;

public class WifiMeasurerProvider {
    public static WifiSignalMeasurer get(boolean wifiSignalEnabled, Application application) {
        try {
            if (wifiSignalEnabled)
                return provideRealMeasurer(application);

            // Throwing here sends the disabled case into the same catch as a failure while
            // creating the real measurer, so both cases end at the stub.
            throw new Exception();

        } catch (Exception e) {
            return provideStubMeasurer();
        }
    }

    private static WifiSignalMeasurerImpl wifiSignalMeasurer;

    @NonNull
    private static WifiSignalMeasurerImpl provideRealMeasurer(Application application) {
        // The application is used only when the instance is first created; later calls return the
        // cached measurer and ignore the argument.
        if (wifiSignalMeasurer == null)
            wifiSignalMeasurer = new WifiSignalMeasurerImpl(application);

        return wifiSignalMeasurer;
    }

    private static WifiSignalMeasurerStub wifiSignalMeasurerStub;

    @NonNull
    private static WifiSignalMeasurerStub provideStubMeasurer() {
        if (wifiSignalMeasurerStub == null)
            wifiSignalMeasurerStub = new WifiSignalMeasurerStub();

        return wifiSignalMeasurerStub;
    }
}
