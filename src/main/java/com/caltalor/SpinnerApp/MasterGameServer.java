/*
 * Supplies the primary-spinner game server, which keeps game data in the local cache and talks to
 * the dealer with the primary command IDs from ServerProtocol.ServerCmd. The session, round, undo
 * and registration overrides only forward to GameServer. The cache methods work on the shared
 * CacheController.INSTANCE. createCache must succeed before updateGameCache and setGameCache have
 * an entry to work on, and its outcome is reported through the optional UpdateCacheCallback.
 */
package com.caltalor.SpinnerApp;

import android.content.Context;

import com.caltalor.SpinnerApp.cache.CacheCodes;
import com.caltalor.SpinnerApp.cache.CacheController;
import com.caltalor.SpinnerApp.cache.NewGameCache;
import com.caltalor.common_callbacks.ErrorCallback;
import com.caltalor.common_callbacks.SuccessCallback;
import com.caltalor.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class MasterGameServer extends GameServer {

    public MasterGameServer(Context ctx, String ip) {
        super(ctx, ip);
    }


    /**
     * Forwards unchanged to GameServer, as do the next three overrides.
     */
    @Override
    public void skipRestInTheSession(String sessionID, SuccessCallback<Boolean> callback, ErrorCallback errorCallback) {
        super.skipRestInTheSession(sessionID, callback, errorCallback);
    }

    @Override
    public void skipRestInTheRound(int roundNum, String session_id, SuccessCallback<JSONObject> callback, ErrorCallback errorCallback) {
        super.skipRestInTheRound(roundNum, session_id, callback, errorCallback);
    }

    @Override
    public void undoSkipBoard(String prevBoardID, String currentBoardID, SuccessCallback<JSONObject> callback, ErrorCallback errorCallback) {
        super.undoSkipBoard(prevBoardID, currentBoardID, callback, errorCallback);
    }

    @Override
    public void RegisterPlayer(JSONObject obj, SpinnerServer.CommandCallback callback) {
        super.RegisterPlayer(obj, callback);
    }

    /**
     * Hands the raw result string, unparsed, to setNew on the Game entry of the cache.
     */
    @Override
    public void updateGameCache(String result) {
        Logger.info("Save new game");
        CacheController.INSTANCE.<NewGameCache>get(CacheCodes.Game).setNew(result);
    }

    /**
     * Only eventId, password and this server's name reach CacheController; gameType and skipFile
     * are ignored here. A false result calls onError, otherwise onCacheCreated, and a null
     * callback is allowed on both paths.
     */
    @Override
    public void createCache(int gameType, String eventId, String password, UpdateCacheCallback updateCallback, boolean skipFile) {
        if(!CacheController.INSTANCE.createCache(eventId, password, getName())) {
            if(updateCallback != null) updateCallback.onError();
            return;
        }
        if(updateCallback != null) updateCallback.onCacheCreated();
    }

    /**
     * A string that is not valid JSON has its stack trace printed and leaves the cache entry as it
     * was.
     */
    @Override
    public void setGameCache(String result) {
        Logger.dev("Set new game cache");
        try {
            CacheController.INSTANCE.<NewGameCache>get(CacheCodes.Game).update(new JSONObject(result));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The three command getters give the primary IDs (4202, 4201, 1007), where SlaveGameServer
     * gives the 14xxx/11007 slave variants.
     */
    @Override
    protected int getBoardSyncCommand() {
        return ServerProtocol.ServerCmd.SERCMD_BOARDSYNC;
    }

    @Override
    protected int getGetGameCommand() {
        return ServerProtocol.ServerCmd.SERCMD_GETGAME;
    }

    @Override
    protected int getServerSyncCommand() {
        return ServerProtocol.ServerCmd.SERCMD_SERVERSYNC;
    }
}
