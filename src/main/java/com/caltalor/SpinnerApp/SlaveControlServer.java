package com.caltalor.SpinnerApp;

import android.content.Context;

/**
 * The {@link SlaveControlServer} is responsible for communicating
 * with the Dealer as a secondary Spinner.
 *
 * @see GameController
 * @see ControlServer
 * @see SpinnerService
 * @see VirtualSpinner
 * @see SlaveSpinner
 */
class SlaveControlServer extends ControlServer {

    /**
     * Default constructor, to create
     * a new Control Server, to communicate
     * with a slave spinner.
     *
     * @param ctx The Context, which the {@link ControlServer} lives within.
     * @param ip  The IP to communicate with the dealer.
     * @see SpinnerService
     */
    SlaveControlServer(Context ctx, String ip) {
        super(ctx, ip);
    }

    /**
     * Status requests use the slave code, 17777, instead of the primary 7777.
     */
    @Override
    protected int getServerStatusCommand() {
        return ServerProtocol.ServerCmd.SERCMD_SLAVE_STATUS;
    }

    /**
     * Empty body, so a secondary spinner never sends a dealer state.
     */
    @Override
    public void sendDealerState(String state, String nominals, SpinnerServer.CommandCallback callback) {
    }
}
