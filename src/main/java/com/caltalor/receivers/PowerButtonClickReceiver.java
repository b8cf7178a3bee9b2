/*
 * Logs screen broadcasts; any action other than ACTION_SCREEN_ON is logged as the screen turning
 * off.
 */
package com.caltalor.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.caltalor.logging.Logger;

public class PowerButtonClickReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
            Logger.info("Screen is on");
        } else {
            Logger.info("Screen is off");
        }
    }

}
