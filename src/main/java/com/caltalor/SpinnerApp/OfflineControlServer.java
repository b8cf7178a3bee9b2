/*
 * A control server for offline play, whose status sending is MasterControlServer's, passed through
 * unchanged.
 */
package com.caltalor.SpinnerApp;

import android.content.Context;

import org.json.JSONObject;

class OfflineControlServer extends MasterControlServer {

    OfflineControlServer(Context ctx, String ip) {
        super(ctx, ip);
    }

    @Override
    public void SendStatus(DealerProtocol.t_SpinnerStatus SpinnerStatus, JSONObject logs, SpinnerServer.CommandCallback callback) {
        super.SendStatus(SpinnerStatus, logs, callback);
    }
}
