/*
 * Control server whose status requests use command code 7777; everything else comes from
 * ControlServer.
 */
package com.caltalor.SpinnerApp;

import android.content.Context;

class MasterControlServer
        extends ControlServer {
    public MasterControlServer(Context parent, String serverconfig) {
        super(parent, serverconfig);
    }

    @Override
    protected int getServerStatusCommand() {
        return 7777;
    }
}
