/*
 * Holds the current game and control servers, starting as the master pair. Callers may swap in any
 * implementation through the setters.
 */
package com.caltalor.SpinnerApp;

import android.content.Context;

import com.caltalor.SpinnerApp.batch.OfflineGameServer;

/**
 * This intermediate class gives access to the
 * control and game servers used to talk to the dealer.
 */
public class ProxyServer extends SpinnerServer {

    private GameServer mGameServer = null;
    private ControlServer mControlServer = null;

    public ProxyServer(Context context, String ip) {
        super(context, ip);
        // Both servers share the proxy's context and dealer IP.
        mGameServer = new MasterGameServer(context, ip);
        mControlServer = new MasterControlServer(context, ip);
    }

    public ControlServer controlServer() {
        return mControlServer;
    }

    public void setControlServer(ControlServer controlServer) {
        mControlServer = controlServer;
    }

    public GameServer gameServer() {
        return mGameServer;
    }

    public void setGameServer(GameServer gameServer) {
        mGameServer = gameServer;
    }

    /**
     * Replaces both servers with offline ones built with an empty IP. Any reference already taken
     * from the getters still points at the old pair.
     */
    public void goToOffline(Context context) {
        mGameServer = new OfflineGameServer(context, "");
        mControlServer = new OfflineControlServer(context, "");
    }
}
