/*
 * Passes the integer RSSI carried in an ACTION broadcast's EXTRA to a Listener and ignores intents
 * with any other action.
 */
package com.caltalor.bt_scanner;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class RssiReceiver extends BroadcastReceiver
{
    public static final String ACTION = "action-rssi-signal-receiving";
    public static final String EXTRA = "extra-rssi-signal-receiving";

    public interface Listener
    {
        void onReceivedRssi(int rssi);
    }

    private Listener listener = null;

    public RssiReceiver()
    {
    }

    public RssiReceiver(Listener listener)
    {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        if (ACTION.equals(intent.getAction()))
        {
            // A missing extra yields Integer.MIN_VALUE, which is passed to the listener unchanged.
            int rssi = intent.getIntExtra(EXTRA, Integer.MIN_VALUE);
            listener.onReceivedRssi(rssi);
        }
    }
}
