/*
 * Builds game-control requests and hands them to the base class's command queue, mostly as JSON
 * payloads tagged with a command code and paired with a reply callback. Subclasses supply the
 * codes for get-game, board sync and server sync, and implement cache creation. Most builders
 * stamp the caller's JSON with a sequence number, log time and command id before serializing it,
 * so the stamp must come before toString. Several methods share the CacheController caches:
 * GetGame refreshes or replays the Game cache, board-done calls record results locally, and the
 * query helpers read the Game, History, Skip and PlayedBoards caches.
 */
package com.caltalor.SpinnerApp;

import android.content.Context;

import com.google.gson.Gson;
import com.caltalor.SpinnerApp.board_results.BoardResult;
import com.caltalor.SpinnerApp.cache.CacheCodes;
import com.caltalor.SpinnerApp.cache.CacheController;
import com.caltalor.SpinnerApp.cache.ServerCache;
import com.caltalor.SpinnerApp.entities.Board;
import com.caltalor.SpinnerApp.server.RankData;
import com.caltalor.common_callbacks.ErrorCallback;
import com.caltalor.common_callbacks.SuccessCallback;
import com.caltalor.logging.Logger;

import java.nio.ByteBuffer;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Derives from the SpinnerServer base class and contains the commands
// used for overall game control.
public abstract class GameServer extends SpinnerServer {
    /**
     * Passed to createCache; which of these fires, and when, is decided by the subclass
     * implementing it.
     */
    public interface UpdateCacheCallback {
        void onBoardsArePlayed();
        void onCacheCreated();
        void onError();
    }

    GameServer(Context parent, String serverconfig) {
        super(parent, serverconfig);
        // Applies to every command this server sends, since all of them go through the same target
        // connection.
        this.m_TargetCom.SetConnectTimeout(20000);
    }

    /**
     * Subclasses choose the codes; GetGame, BoardSync, CancelAllPendingBoardSync, ServerSync and
     * IsServerSync read them on each call, so they are not cached here.
     */
    protected abstract int getGetGameCommand();

    protected abstract int getBoardSyncCommand();

    protected abstract int getServerSyncCommand();

    public void eject(SuccessCallback<Boolean> response, ErrorCallback errorCallback) {
    }

    /**
     * Sends the get-game request, or replays the cached game when isGameFromCache is set, and in
     * both cases routes the reply through a wrapper that also refreshes the Game cache.
     */
    public void GetGame(final boolean batchMode, JSONObject jsgetgame, final CommandCallback callback) {
        Command c = new Command();
        // The stamp and BatchMode are written into the caller's own JSONObject, so the caller sees
        // these keys afterwards; the object is serialized only once both keys are in.
        this.addTimeStamp(jsgetgame, c);
        try {
            jsgetgame.put("BatchMode", batchMode);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        c.Callback = new CommandCallback(){

            @Override
            public void Succeeded(byte[] reply, int cmdid) {
                // The caller is notified before the cache update below, so code running inside the
                // caller's Succeeded still sees the previous Game cache contents.
                callback.Succeeded(reply, cmdid);
                try {
                    JSONObject json = new JSONObject(GameServer.ByteArray2String(reply));
                    // Mirrors BoardsPlayed into BoardsPlayedOnline; optInt yields 0 when
                    // BoardsPlayed is missing, so the field is written even for replies without
                    // it.
                    json.put("BoardsPlayedOnline", json.optInt("BoardsPlayed"));
                    CacheController.INSTANCE.get(CacheCodes.Game).update(json);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public boolean Failed(String errorcode, String errormessage) {
                return callback.Failed(errorcode, errormessage);
            }
        };
        c.Packet = new ServerProtocol.t_ServerPacket();
        c.Packet.ServerCmd = this.getGetGameCommand();
        c.Packet.VarData = ByteBuffer.wrap(GameServer.String2ByteArray(jsgetgame.toString()));
        // In cache mode the packet is built but never queued: the cached game is fed synchronously
        // through the same wrapper before GetGame returns, which rewrites the Game cache with its
        // own content.
        if (isGameFromCache) {
            c.Callback.Succeeded(CacheController.INSTANCE.get(CacheCodes.Game).get().toString().getBytes(), this.getGetGameCommand());
        } else {
            this.addToCommandQueue(c);
        }
    }

    public void loadTecherData(JSONObject jsgetgame, CommandCallback callback) {
        Command c = new Command();
        this.addTimeStamp(jsgetgame, c);
        c.Callback = callback;
        c.Packet = new ServerProtocol.t_ServerPacket();
        c.Packet.ServerCmd = 4212;
        c.Packet.VarData = ByteBuffer.wrap(GameServer.String2ByteArray(jsgetgame.toString()));
        this.addToCommandQueue(c);
    }

    /**
     * Board sync uses the subclass's code, which is also the code CancelAllPendingBoardSync
     * removes from the queue.
     */
    public void BoardSync(JSONObject json, CommandCallback callback) {
        Logger.warn("BoardSync to: " + json.toString());
        Command c = new Command();
        this.addTimeStamp(json, c);
        c.Callback = callback;
        c.Packet = new ServerProtocol.t_ServerPacket();
        c.Packet.ServerCmd = this.getBoardSyncCommand();
        c.Packet.VarData = ByteBuffer.wrap(GameServer.String2ByteArray(json.toString()));
        this.addToCommandQueue(c);
    }

    public void BoardDone(JSONObject json, CommandCallback callback) {
        // The result is cached locally before the request is queued, so it is stored whether or
        // not the server later accepts it.
        this.addNewResultsFromBoardDone(json);
        Command c = new Command();
        this.addTimeStamp(json, c);
        c.Callback = callback;
        c.Packet = new ServerProtocol.t_ServerPacket();
        c.Packet.ServerCmd = 4203;
        c.Packet.VarData = ByteBuffer.wrap(GameServer.String2ByteArray(json.toString()));
        this.addToCommandQueue(c);
    }

    public void BoardSyncSyncOffline(JSONObject json, CommandCallback callback) {
        Logger.warn("BoardSyncSyncOffline to: " + json.toString());
        Command c = new Command();
        this.addTimeStamp(json, c);
        c.Callback = callback;
        c.Packet = new ServerProtocol.t_ServerPacket();
        c.Packet.ServerCmd = 24202;
        c.Packet.VarData = ByteBuffer.wrap(GameServer.String2ByteArray(json.toString()));
        this.addToCommandQueue(c);
    }

    public void GetResults(int distnum, String tableid, CommandCallback callback) {
        JSONObject js = new JSONObject();
        try {
            js.put("TableID", tableid);
            // A distnum of 0 leaves DistNum out of the request, e.g. GetResults(0, "T1", cb) sends
            // only {"TableID":"T1"}; unlike most builders this one adds no timestamp.
            if (distnum != 0) {
                js.put("DistNum", distnum);
            }
        } catch (JSONException e) {
            Logger.crit("JSONException: " + e.toString());
        }
        Command c = new Command();
        c.Callback = callback;
        c.Packet = new ServerProtocol.t_ServerPacket();
        c.Packet.ServerCmd = 1005;
        c.Packet.VarData = ByteBuffer.wrap(GameServer.String2ByteArray(js.toString()));
        this.addToCommandQueue(c);
    }

    public void BoardDoneSyncOffline(JSONObject json, CommandCallback callback) {
        this.addNewResultsFromBoardDone(json);
        Command c = new Command();
        this.addTimeStamp(json, c);
        c.Callback = callback;
        c.Packet = new ServerProtocol.t_ServerPacket();
        c.Packet.ServerCmd = 24203;
        c.Packet.VarData = ByteBuffer.wrap(GameServer.String2ByteArray(json.toString()));
        this.addToCommandQueue(c);
    }

    public void BoardWait(JSONObject json, CommandCallback callback) {
        // At most one wait request is queued at a time: if one is already pending this call
        // returns and the new callback is never invoked.
        if (this.FindInCommandQueue(4204)) {
            return;
        }
        Command c = new Command();
        this.addTimeStamp(json, c);
        c.Callback = callback;
        c.Packet = new ServerProtocol.t_ServerPacket();
        c.Packet.ServerCmd = 4204;
        c.Packet.VarData = ByteBuffer.wrap(GameServer.String2ByteArray(json.toString()));
        this.addToCommandQueue(c);
    }

    public void sendAppRank(RankData rankData, CommandCallback response) {
        Command c = new Command();
        c.Callback = response;
        c.Packet = new ServerProtocol.t_ServerPacket();
        c.Packet.ServerCmd = 4209;
        Gson gson = new Gson();
        // Gson serializes the fields of RankData directly; no sequence number or timestamp is
        // added to this payload.
        String jsonString = gson.toJson(rankData);
        c.Packet.VarData = ByteBuffer.wrap(GameServer.String2ByteArray(jsonString));
        this.addToCommandQueue(c);
    }

    /**
     * Reports to response in three ways: a parsed object, null for an empty or unparsable reply,
     * or an empty JSONObject when the command fails, so callers must treat null and an empty
     * object as different outcomes.
     */
    public void getPastResults(String tableId, int boardNumber, SuccessCallback<JSONObject> response) {
        JSONObject js = new JSONObject();
        try {
            js.put("TableID", tableId);
            js.put("BoardNum", boardNumber);
        } catch (JSONException e) {
            Logger.crit("JSONException: " + e.toString());
        }
        Command c = new Command();
        c.Callback = new CommandCallback(){

            @Override
            public void Succeeded(byte[] reply, int cmdid) {
                try {
                    if (reply.length != 0) {
                        response.success(new JSONObject(GameServer.ByteArray2String(reply)));
                    } else {
                        response.success(null);
                    }
                } catch (JSONException e) {
                    Logger.exception(e);
                    response.success(null);
                }
            }

            @Override
            public boolean Failed(String errorcode, String errormessage) {
                response.success(new JSONObject());
                return false;
            }
        };
        c.Packet = new ServerProtocol.t_ServerPacket();
        c.Packet.ServerCmd = 1005;
        c.Packet.VarData = ByteBuffer.wrap(GameServer.String2ByteArray(js.toString()));
        this.addToCommandQueue(c);
    }

    public void SpinnerStatistics(DealerProtocol.t_statistics statistics, CommandCallback callback) {
        Command c = new Command();
        c.Callback = callback;
        c.Packet = new ServerProtocol.t_ServerPacket();
        c.Packet.ServerCmd = 8401;
        // Unlike the other commands, the payload is the statistics structure's binary form rather
        // than JSON text.
        c.Packet.VarData = ByteBuffer.wrap(statistics.getBytes(statistics.size()));
        this.addToCommandQueue(c);
    }

    public void FakeBoardPlayed(String tableid) {
        JSONObject js = new JSONObject();
        try {
            js.put("TableID", tableid);
        } catch (JSONException e) {
            Logger.crit("JSONException: " + e.toString());
        }
        // No callback is set, so nothing here observes the outcome of this command.
        Command c = new Command();
        c.Packet = new ServerProtocol.t_ServerPacket();
        c.Packet.ServerCmd = 9999;
        c.Packet.VarData = ByteBuffer.wrap(GameServer.String2ByteArray(js.toString()));
        this.addToCommandQueue(c);
    }

    public int CancelAllPendingBoardSync() {
        return this.CancelAllPending(this.getBoardSyncCommand());
    }

    public void RegisterPlayer(JSONObject jsregplayer, CommandCallback callback) {
        Command c = new Command();
        Logger.info("JS: " + jsregplayer.toString());
        this.addTimeStamp(jsregplayer, c);
        c.Callback = callback;
        c.Packet = new ServerProtocol.t_ServerPacket();
        c.Packet.ServerCmd = 1004;
        c.Packet.VarData = ByteBuffer.wrap(GameServer.String2ByteArray(jsregplayer.toString()));
        this.addToCommandQueue(c);
    }

    public void PlayerChange(String tableid, String boardid, int pnnorth, int pnsouth, int pneast, int pnwest, CommandCallback callback) {
        JSONObject js = new JSONObject();
        try {
            js.put("TableID", tableid);
            js.put("BoardID", boardid);
            // A value of -1 leaves that seat's key out, so only the seats being changed are sent;
            // e.g. pnnorth=5 with the other three at -1 sends TableID, BoardID and PN_N only.
            if (pnnorth != -1) {
                js.put("PN_N", pnnorth);
            }
            if (pnsouth != -1) {
                js.put("PN_S", pnsouth);
            }
            if (pneast != -1) {
                js.put("PN_E", pneast);
            }
            if (pnwest != -1) {
                js.put("PN_W", pnwest);
            }
        } catch (JSONException e) {
            Logger.crit("JSONException: " + e.toString());
        }
        Command c = new Command();
        this.addTimeStamp(js, c);
        c.Callback = callback;
        c.Packet = new ServerProtocol.t_ServerPacket();
        c.Packet.ServerCmd = 1006;
        c.Packet.VarData = ByteBuffer.wrap(GameServer.String2ByteArray(js.toString()));
        this.addToCommandQueue(c);
    }

    public void ServerSync(JSONObject jssync, CommandCallback callback) {
        Command c = new Command();
        this.addTimeStamp(jssync, c);
        c.Callback = callback;
        c.Packet = new ServerProtocol.t_ServerPacket();
        c.Packet.ServerCmd = this.getServerSyncCommand();
        c.Packet.VarData = ByteBuffer.wrap(GameServer.String2ByteArray(jssync.toString()));
        this.addToCommandQueue(c);
    }

    public void ServerCheckChargeWait(JSONObject jsCheckChargeWait, CommandCallback callback) {
        Command c = new Command();
        this.addTimeStamp(jsCheckChargeWait, c);
        c.Callback = callback;
        c.Packet = new ServerProtocol.t_ServerPacket();
        c.Packet.ServerCmd = 1009;
        c.Packet.VarData = ByteBuffer.wrap(GameServer.String2ByteArray(jsCheckChargeWait.toString()));
        this.addToCommandQueue(c);
    }

    public boolean IsServerSync() {
        // True while a server sync command is still waiting in the queue, which lets callers avoid
        // queueing a second one.
        return this.FindInCommandQueue(this.getServerSyncCommand());
    }

    public boolean IsChargeWaitSync() {
        // Same check as IsServerSync, for the charge-wait command queued by ServerCheckChargeWait.
        return this.FindInCommandQueue(1009);
    }

    void finalResult(JSONObject jsfinal, CommandCallback callback) {
        Command c = new Command();
        this.addTimeStamp(jsfinal, c);
        c.Callback = callback;
        c.Packet = new ServerProtocol.t_ServerPacket();
        c.Packet.ServerCmd = 1008;
        c.Packet.VarData = ByteBuffer.wrap(GameServer.String2ByteArray(jsfinal.toString()));
        this.addToCommandQueue(c);
    }

    public void teachData(String boardID, CommandCallback response) {
        JSONObject js = new JSONObject();
        try {
            // putOpt skips the key when boardID is null, so the request is then an empty object.
            js.putOpt("BoardID", boardID);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Command c = new Command();
        c.Callback = response;
        c.Packet = new ServerProtocol.t_ServerPacket();
        c.Packet.ServerCmd = 4208;
        c.Packet.VarData = ByteBuffer.wrap(GameServer.String2ByteArray(js.toString()));
        this.addToCommandQueue(c);
    }

    /**
     * Writes the log sequence number, log time and this command's id into the given object,
     * replacing any values from an earlier call; it must run before the object is serialized into
     * the packet.
     */
    private void addTimeStamp(JSONObject json, Command c) {
        Object[] time_stamp = Logger.getLogTime();
        try {
            json.put("seq_number", time_stamp[0]);
            json.put("timestamp", time_stamp[1]);
            json.put("cmd_id", c.id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void skipRestInTheSession(String tableid, SuccessCallback<Boolean> response, ErrorCallback errorCallback) {
        JSONObject js = new JSONObject();
        try {
            js.putOpt("TableID", tableid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Command c = new Command();
        // The reply's Success flag becomes the boolean result; a reply without it, or one that
        // cannot be parsed, yields false.
        c.Callback = this.prepareCommandCallback(it -> response.success(it.optBoolean("Success")), errorCallback);
        c.Packet = new ServerProtocol.t_ServerPacket();
        c.Packet.ServerCmd = 4205;
        c.Packet.VarData = ByteBuffer.wrap(GameServer.String2ByteArray(js.toString()));
        this.addToCommandQueue(c);
    }

    public void skipRestInTheRound(int distNo, String tableid, SuccessCallback<JSONObject> response, ErrorCallback errorCallback) {
        JSONObject js = new JSONObject();
        try {
            js.putOpt("TableID", tableid);
            js.putOpt("RoundNum", distNo);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Command c = new Command();
        c.Callback = this.prepareCommandCallback(response, errorCallback);
        c.Packet = new ServerProtocol.t_ServerPacket();
        c.Packet.ServerCmd = 4210;
        c.Packet.VarData = ByteBuffer.wrap(GameServer.String2ByteArray(js.toString()));
        this.addToCommandQueue(c);
    }

    /**
     * Adapts the JSON-style callbacks to the command protocol: replies are parsed into a
     * JSONObject and failures become a Throwable passed to errorCallback.
     */
    private CommandCallback prepareCommandCallback(SuccessCallback<JSONObject> response, ErrorCallback errorCallback) {
        return new CommandCallback(){

            @Override
            public void Succeeded(byte[] reply, int cmdid) {
                String replyStr = GameServer.ByteArray2String(reply);
                JSONObject json = new JSONObject();
                try {
                    json = new JSONObject(replyStr);
                } catch (JSONException e) {
                    // an unparsable reply is passed on as an empty object
                }
                // Reached even when parsing failed, in which case response gets an empty object
                // rather than null.
                response.success(json);
            }

            @Override
            public boolean Failed(String errorcode, String errormessage) {
                // The error text joins code and message, e.g. code "42" with message "busy"
                // becomes "42: busy".
                errorCallback.error(new Throwable(String.format("%s: %s", errorcode, errormessage)));
                return false;
            }
        };
    }

    public void undoSkipBoard(String boardId, String tableId, SuccessCallback<JSONObject> response, ErrorCallback errorCallback) {
        JSONObject js = new JSONObject();
        try {
            js.putOpt("BoardID", boardId);
            js.putOpt("TableID", tableId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Command c = new Command();
        c.Callback = this.prepareCommandCallback(response::success, errorCallback);
        c.Packet = new ServerProtocol.t_ServerPacket();
        c.Packet.ServerCmd = 4211;
        c.Packet.VarData = ByteBuffer.wrap(GameServer.String2ByteArray(js.toString()));
        this.addToCommandQueue(c);
    }

    public abstract void createCache(int number, String first, String second, UpdateCacheCallback callback, boolean isEventSession);

    public abstract void setGameCache(String game);

    public abstract void updateGameCache(String game);

    public boolean isNotDeveloper = true;

    public void setCardEjectOption(CardEjectOption option) {
    }

    public void updateCardEjectOption(CardEjectOption option, SuccessCallback<Boolean> response, ErrorCallback errorCallback) {
    }

    public void updateCurrentBoard(Board board) {
    }

    /**
     * The whole array is handed to the Players cache in one add call.
     */
    public void updatePlayerCache(JSONArray updatePlayerCache) {
        CacheController.INSTANCE.get(CacheCodes.Players).add(updatePlayerCache);
    }

    public boolean hasHistory() {
        // True when the History cache holds at least one entry.
        return CacheController.INSTANCE.get(CacheCodes.History).count() != 0;
    }

    public int getOfflineBoardsCount() {
        return CacheController.INSTANCE.getCountNotSyncedBoards();
    }

    /**
     * Scans the cached game's BoardList for the first entry whose BoardID matches and returns its
     * Wait.WaitID; the result is "" when there is no list, no match, or the matching board has no
     * Wait or no WaitID.
     */
    public String getWaitIDFromCacheByBoardID(String boardId) {
        String waitID = "";

        ServerCache cache = CacheController.INSTANCE.get(CacheCodes.Game);
        JSONObject game = cache.get();
        JSONArray boardList = game.optJSONArray("BoardList");
        if (boardList != null) {
            for (int i = 0; i < boardList.length(); i++) {
                JSONObject jsBoard = boardList.optJSONObject(i);
                if (jsBoard != null) {
                    String jsBoardId = jsBoard.optString("BoardID", "");
                    if (jsBoardId.equals(boardId)) {
                        JSONObject jsWait = jsBoard.optJSONObject("Wait");
                        if (jsWait != null) {
                            waitID = jsWait.optString("WaitID");
                        }
                        // The scan stops at the first matching board even when it has no Wait, so
                        // later duplicates of the same BoardID are never checked.
                        break;
                    }
                }
            }
        }
        return waitID;
    }

    /**
     * A null list is ignored; each element goes through the single-result overload, which skips
     * null entries.
     */
    public void addNewResults(List<BoardResult> results) {
        if (results != null) {
            for (BoardResult result : results) {
                addNewResults(result);
            }
        }
    }

    /**
     * Converts the result to JSON through Gson, marks it with RealResult and stores it in the
     * Results cache under its board number, replacing nothing else.
     */
    public void addNewResults(BoardResult result) {
        if (result != null) {
            JSONObject json = null;
            try {
                json = new JSONObject(new Gson().toJson(result));
            } catch (JSONException e) {
                Logger.exception(e);
            }

            if (json != null) {
                try {
                     // RealResult marks entries built from BoardResult objects; entries stored by
                     // addNewResultsFromBoardDone carry no such flag unless the caller's JSON
                     // already has one.
                     json.put("RealResult", true);
                } catch (JSONException e) {
                    Logger.exception(e);
                }
            }

            // When the Gson conversion fails, json stays null and is passed to put as it is.
            CacheController.INSTANCE.get(CacheCodes.Results).put(result.getBoardNumber(), json, false, true);
        }
    }

    public void addNewResultsFromBoardDone(JSONObject json) {
        if (json != null) {
            // Keyed by BoardNum; a payload without BoardNum is stored under key 0.
            CacheController.INSTANCE.get(CacheCodes.Results).put(json.optInt("BoardNum", 0),json, false, true);
        }
    }

    /**
     * True when any board has been played or any board, round or session skip is recorded, e.g. no
     * played boards but a saved "round" skip still returns true.
     */
    public boolean hasBoards() {
        ServerCache skipCache = CacheController.INSTANCE.get(CacheCodes.Skip);

        long playedBoardsCount = CacheController.INSTANCE.get(CacheCodes.PlayedBoards).count();

        return playedBoardsCount != 0 || skipCache.exists("board") || skipCache.exists("round") || skipCache.exists("session");
    }
}
