/*
 * The secondary spinner's game server. It uses the slave command IDs for sync and game fetch,
 * keeps no local game cache, and reports that it has no boards.
 */
package com.caltalor.SpinnerApp;

import android.content.Context;

public class SlaveGameServer extends GameServer {

    public SlaveGameServer(Context ctx, String ip) {
        super(ctx, ip);
    }

    @Override
    protected int getBoardSyncCommand() {
        return ServerProtocol.ServerCmd.SERCMD_SLAVE_BOARDSYNC;
    }

    @Override
    protected int getGetGameCommand() {
        return ServerProtocol.ServerCmd.SERCMD_SLAVE_GETGAME;
    }

    @Override
    protected int getServerSyncCommand() {
        return ServerProtocol.ServerCmd.SERCMD_SLAVE_SERVER_SYNC;
    }

    /**
     * The cache operations are no-ops, so updateCallback is never called.
     */
    @Override
    public void createCache(int gameType, String eventId, String password, UpdateCacheCallback updateCallback, boolean skipFile) {
    }

    @Override
    public void setGameCache(String result) {

    }

    @Override
    public void updateGameCache(String result) {

    }

    /**
     * The answer is always false, whatever has been received.
     */
    @Override
    public boolean hasBoards() { return false; }
}
