/*
 * Tells whether the device has an active network over Wi-Fi or cellular, reading it through the
 * API its Android release offers. Only the static method is used; the private constructor stops
 * instances. A missing ConnectivityManager, no active network, or no capabilities for it all give
 * false.
 */
package com.caltalor.utilities;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;

public class ConnectivityHelper {

    private ConnectivityHelper() {
    }

    /**
     * Only Wi-Fi and cellular count; other transports give false. TargetComHTTP.isNetworkConnected
     * asks this too.
     */
    public static boolean isConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (cm != null) {
            // getActiveNetwork exists only from API 23, so older releases use NetworkInfo.
            if (Build.VERSION.SDK_INT < 23) {
                final NetworkInfo ni = cm.getActiveNetworkInfo();

                if (ni != null) {
                    // The older path also needs the network to be connected; the newer one checks
                    // only its transports.
                    return (ni.isConnected() && (ni.getType() == ConnectivityManager.TYPE_WIFI || ni.getType() == ConnectivityManager.TYPE_MOBILE));
                }
            } else {
                final Network n = cm.getActiveNetwork();

                if (n != null) {
                    final NetworkCapabilities nc = cm.getNetworkCapabilities(n);

                    return (nc != null && (nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) || nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)));
                }
            }
        }

        // Reached when there is no ConnectivityManager or no active network.
        return false;
    }
}
