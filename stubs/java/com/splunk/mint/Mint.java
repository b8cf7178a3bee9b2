// Stand-in for the Splunk Mint crash reporter (no registry serves it here): only what the app calls.
// It records that a session was started and sends nothing anywhere.
package com.splunk.mint;

import android.content.Context;

public class Mint {

    private static String sessionKey;

    public static void initAndStartSession(Context context, String apiKey) {
        sessionKey = apiKey;
    }
}
