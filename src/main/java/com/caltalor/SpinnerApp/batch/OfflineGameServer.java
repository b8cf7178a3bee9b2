/*
 * Serves a card game table while the device is offline, then replays what was recorded to the
 * server. Most overrides pass the call to MasterGameServer when the inherited isOnline flag is
 * set. Otherwise they answer from the in-memory Game and write results, board-state changes, skips
 * and statistics into CacheController branches. The static not-played set is built by createCache
 * from the cached board list and ordered by board index; it supplies the next board as BoardDone
 * advances play. synchronize first records the final board through BoardDone, then sends cached
 * boards one at a time (statistics, state history, board result), then queued round and session
 * skips, and ends in finishSynchronization.
 */
package com.caltalor.SpinnerApp.batch;

import android.content.Context;

import com.caltalor.SpinnerApp.CardEjectOption;
import com.caltalor.SpinnerApp.DealerProtocol;
import com.caltalor.SpinnerApp.GameServer;
import com.caltalor.SpinnerApp.MasterGameServer;
import com.caltalor.SpinnerApp.SpinnerServer;
import com.caltalor.SpinnerApp.cache.CacheCodes;
import com.caltalor.SpinnerApp.cache.CacheController;
import com.caltalor.SpinnerApp.cache.ServerCache;
import com.caltalor.SpinnerApp.entities.AppConfig;
import com.caltalor.SpinnerApp.entities.Board;
import com.caltalor.SpinnerApp.entities.EjectCardMethod;
import com.caltalor.SpinnerApp.entities.Game;
import com.caltalor.SpinnerApp.entities.TournamentType;
import com.caltalor.SpinnerApp.entities.UserWait;
import com.caltalor.common_callbacks.ErrorCallback;
import com.caltalor.common_callbacks.SuccessCallback;
import com.caltalor.logging.Logger;
import com.caltalor.utilities.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.PriorityQueue;
import java.util.Queue;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The offline or online path is chosen on each call, so one instance switches between cache-backed
 * answers and the superclass as isOnline changes. synchronize, for example, sets it to false and
 * then to true.
 */
public class OfflineGameServer extends MasterGameServer {

    /**
     * Game state that the offline handlers read and change. It stays null until setGame, GetGame,
     * newGame or createCache creates one, and handlers such as BoardDone expect it to be set.
     */
    private Game mGame;

    /**
     * Orders boards by board index alone, so TreeSets built with it treat two boards with the same
     * index as one. add keeps the element already present, and remove drops whichever element has
     * that index, even a different object.
     */
    private static final Comparator<Board> boardComparator =
            (o1, o2) -> Integer.compare(o1.getBoardIndex(), o2.getBoardIndex());

    /**
     * True from the start of synchronize until finishSynchronization. While set, synchronize
     * refuses to start again, and BoardSync, BoardDone and skipRestInTheRound keep their offline
     * path even when isOnline is true. Being static, it is shared by every instance.
     */
    private static boolean mSync = false;
    /**
     * Static eject option shared across instances. Null and None both mean no option is set, and
     * EjectForAllRounds makes BoardWait and BoardDone stop the current board's wait.
     */
    private static CardEjectOption mCardEjectOption;
    /**
     * Boards that lie beyond the next board, ascending by index. createCache replaces the set,
     * BoardDone removes finished boards and polls the next one from its head, and undoSkipBoard
     * puts a displaced next board back.
     */
    private static TreeSet<Board> mNotPlayedBoards = new TreeSet<>(boardComparator);
    /**
     * Failures counted by the sync handlers and compared with 3. synchronize resets it to 0, but
     * the per-board retries in synchronizeNextBoard and sendNextChange keep adding to it across
     * boards.
     */
    static int mSyncFailCounter = 0;

    /**
     * Boards waiting to be sent during synchronize. It is built without a comparator, so it uses
     * Board's own ordering, and the head is polled only once the server accepts that board.
     */
    PriorityQueue<Board> playedBoardsQueue = new PriorityQueue<>();
    /**
     * Queue size when the sync run started, kept so progress can be reported as a position out of
     * this total.
     */
    private int mTotalBoards = 0;

    /**
     * Starts offline with no game; a game arrives later through setGame, GetGame, newGame or
     * createCache.
     */
    public OfflineGameServer(Context context, String tableNum) {
        super(context, tableNum);
        mGame = null;
        isOnline = false;
    }

    /**
     * Creates the game on first use and then loads it from the JSON text, so repeated calls keep
     * reusing one Game object.
     */
    public void setGame(JSONObject json) {
        if (mGame == null)
            mGame = new Game();
        mGame.SetGame(json.toString(), AppConfig.Companion.isDealerVersion());
    }

    /**
     * Parses each array entry into a Board and keeps only the valid ones. A null array gives an
     * empty set, and an entry whose index is already present is dropped by the comparator.
     */
    private TreeSet<Board> loadRealBoardList(JSONArray boardsList) {
        TreeSet<Board> res = new TreeSet<>(boardComparator);
        if (boardsList != null) {
            for (int i = 0; i < boardsList.length(); i++) {
                Board board = new Board();
                board.FromJSON(boardsList.optJSONObject(i), false, false);
                if (board.IsValid()) {
                    res.add(board);
                }
            }
        }
        return res;
    }

    /**
     * Works like loadRealBoardList but leaves out the current and next boards. Removal goes by
     * board index, so any board sharing one of their indices is removed too.
     */
    private TreeSet<Board> loadBoardList(JSONArray boardsList) {
        TreeSet<Board> res = loadRealBoardList(boardsList);
        if (mGame.GetNextBoard() != null)
            res.remove(mGame.GetNextBoard());
        res.remove(mGame.GetCurrentBoard());
        return res;
    }

    /**
     * True only when a current board exists and its board number is 1; GetGame uses this for the
     * first-round eject rules.
     */
    boolean isFirstBoard() {
        Board board = mGame.GetCurrentBoard();
        return (board != null && board.GetBoardNum() == 1);
    }

    /**
     * Offline, the request still goes to the superclass, with lc forced to true, and the wrapped
     * callback turns the answer into local state. It loads the game, builds the cache and chooses
     * the eject option. For teacher tournaments it also fetches teacher data before replying with
     * the game JSON.
     */
    @Override
    public void GetGame(boolean lc, JSONObject json, final SpinnerServer.CommandCallback callback) {

        if (isOnline) {
            super.GetGame(lc, json, callback);
            return;
        }

        super.GetGame(true, json, new SpinnerServer.CommandCallback() {
            @Override
            public void Succeeded(byte[] respBytes, int cmdID) {
                try {
                    // A fresh Game replaces any previous one on every successful response.
                    mGame = new Game();
                    String strResp = SpinnerServer.ByteArray2String(respBytes);
                    // Parsing here makes a response that is not JSON end in the catch below, with
                    // the get_game error code.
                    JSONObject response = new JSONObject(strResp);
                    // When SetGame rejects the text, the raw response is forwarded unchanged and
                    // no cache or eject setup happens.
                    if (!mGame.SetGame(strResp, AppConfig.Companion.isDealerVersion())) {
                        callback.Succeeded(respBytes, cmdID);
                        return;
                    }
                    // The game is already set at this point, so with onlyCreation false this reads
                    // the cached game's board list, realigns current and next boards with the
                    // played count, and rebuilds the not-played set.
                    createCache(0, mGame.getSessionID(), mGame.GetTableID(), null, false);
                    updateGameCache(strResp);
                    try {
                        EjectCardMethod cardMethod = mGame.getEjectCardMethod();
                        // && binds tighter than ||. AllRoundsAuto always ejects, NotFirstRoundAuto
                        // ejects except on board 1, and FirstRoundAuto ejects only on board 1.
                        // With NotFirstRoundAuto and current board 3 the first branch runs; on
                        // board 1 the option becomes null.
                        if (cardMethod == EjectCardMethod.AllRoundsAuto ||
                                cardMethod == EjectCardMethod.NotFirstRoundAuto && !isFirstBoard() ||
                                cardMethod == EjectCardMethod.FirstRoundAuto && isFirstBoard()
                        ) {
                            setCardEjectOption(CardEjectOption.EjectForAllRounds);
                            // A missing current board or wait throws here. The empty catch
                            // swallows it, leaving the option already set above.
                            mGame.GetCurrentBoard().GetWait().stopWait();
                        } else {
                            setCardEjectOption(null);
                        }
                    } catch (Throwable e) {
                    }

                    // Teacher tournaments answer only after teacher data for the current, next and
                    // not-played boards is cached; a failure there is passed on to the caller.
                    if (mGame.tournamentType() == TournamentType.TEACHER) {
                        getTeacherData(new CommandCallback() {
                            @Override
                            public void Succeeded(byte[] teacherBytes, int teacherCmdID) {
                                // The teacher response becomes the new Teacher cache content
                                // before the game JSON is returned, so later offline teachData
                                // calls can read it.
                                CacheController.INSTANCE.get(CacheCodes.Teacher).setNew(ByteArray2String(teacherBytes));
                                callback.Succeeded(mGame.toJson(2).toString().getBytes(), cmdID);
                            }

                            @Override
                            public boolean Failed(String errorCode, String errorMessage) {
                                return callback.Failed(errorCode, errorMessage);
                            }
                        });
                    } else {
                        callback.Succeeded(mGame.toJson(2).toString().getBytes(), cmdID);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.Failed("get_game", e.getMessage());
                }
            }

            @Override
            public boolean Failed(String errorCode, String errorMessage) {
                return callback.Failed(errorCode, errorMessage);
            }
        });
    }

    /**
     * Finds the largest board index reached. It checks the last PlayedBoards entry, every entry of
     * the skipped-board queue, and every skipped round, for which totalBoards is passed in the
     * board-number position. A missing Round or Board key reads as 0 through optInt.
     */
    private int getLastBoardIndexFromCache() {
        int totalBoards = mGame.GetBoards();
        JSONObject lastPlayedBoard = CacheController.INSTANCE.get(CacheCodes.PlayedBoards).last();
        if (lastPlayedBoard == null)
            lastPlayedBoard = new JSONObject();
        final JSONObject lastSkipBoard = CacheController.INSTANCE.get(CacheCodes.Skip).get("board");
        final JSONObject lastSkipRound = CacheController.INSTANCE.get(CacheCodes.Skip).get("round");
        int result = computeBoardIndex(lastPlayedBoard.optInt("Round"), lastPlayedBoard.optInt("Board"), totalBoards);
        if (lastSkipBoard != null) {
            JSONArray queue = lastSkipBoard.optJSONArray("Queue");
            int size = queue.length();
            for (int i = 0; i < size; i++) {
                JSONObject boardInfo = queue.optJSONObject(i);
                if (boardInfo == null)
                    continue;
                int res = computeBoardIndex(boardInfo.optInt("Round"), boardInfo.optInt("Board"), totalBoards);
                if (res > result)
                    result = res;
            }
        }
        if (lastSkipRound != null) {
            JSONArray queue = lastSkipRound.optJSONArray("Queue");
            int size = queue.length();
            for (int i = 0; i < size; i++) {
                JSONObject boardInfo = queue.optJSONObject(i);
                if (boardInfo == null)
                    continue;
                int res = computeBoardIndex(boardInfo.optInt("Round"), totalBoards, totalBoards);
                if (res > result)
                    result = res;
            }
        }
        return result;
    }

    public void updateInfoCache(JSONObject object) {
        CacheController.INSTANCE.get(CacheCodes.Info).update(object);
    }

    /**
     * Collects board IDs in the order current, next, then every valid not-played board. It wraps
     * them under Boards and passes them to loadTecherData together with the same callback.
     */
    private void getTeacherData(final CommandCallback callback) {
        JSONObject roundInfo = new JSONObject();
        JSONArray boards = new JSONArray();
        // A null current board throws before the next board is examined, so in that case neither
        // is listed; the catch lets the not-played boards still be added.
        try {
            if (mGame.GetCurrentBoard().IsValid()) {
                boards.put(mGame.GetCurrentBoard().GetBoardID());
            }
            if (mGame.GetNextBoard().IsValid()) {
                boards.put(mGame.GetNextBoard().GetBoardID());
            }
        } catch (Throwable e) {
        }
        for (Board board : mNotPlayedBoards) {
            if (board.IsValid()) {
                boards.put(board.GetBoardID());
            }
        }
        try {
            roundInfo.put("Boards", boards);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        loadTecherData(roundInfo, callback);
    }

    /**
     * Offline, answers from the Teacher cache. An empty ID returns without calling the callback,
     * and a cache with no BoardID gives an empty object. Otherwise, when the requested board is
     * not the cached one, that board's nested object is copied first. The top-level keys then fill
     * only keys still missing, so per-board values take precedence.
     */
    @Override
    public void teachData(String boardId, CommandCallback callback) {
        if (isOnline) {
            super.teachData(boardId, callback);
        } else {
            if (boardId.isEmpty()) {
                return;
            }
            JSONObject result = new JSONObject();
            JSONObject teacher = CacheController.INSTANCE.get(CacheCodes.Teacher).get();
            String actualBoardId = teacher.optString("BoardID", "");
            if (!actualBoardId.isEmpty()) {
                if (!actualBoardId.equals(boardId)) {
                    copy(teacher.optJSONObject(boardId), result);
                }
                copy(teacher, result);
            }
            callback.Succeeded(result.toString().getBytes(), 4208);
        }
    }

    /**
     * Manual eject means an option is set and it equals EjectServerOrManualControl.
     */
    public boolean isManualEject() {
        return isSetEjectOption() && mCardEjectOption.equals(CardEjectOption.EjectServerOrManualControl);
    }

    /**
     * None counts as unset, the same as null.
     */
    public boolean isSetEjectOption() {
        return mCardEjectOption != null && mCardEjectOption != CardEjectOption.None;
    }

    /**
     * Stops the current board's wait and reports true. Any exception, including one from a missing
     * board or wait, reports false and is logged as a crash.
     */
    @Override
    public void eject(SuccessCallback<Boolean> success, ErrorCallback error) {
        try {
            mGame.GetCurrentBoard().GetWait().stopWait();
            if (success != null)
                success.success(true);
        } catch (Throwable e) {
            if (success != null)
                success.success(false);
            Logger.crash(e);
        }
    }

    /**
     * Stores the option first so later BoardWait and BoardDone calls see it, then releases the
     * current wait and reports success.
     */
    @Override
    public void updateCardEjectOption(CardEjectOption ejectOption, SuccessCallback<Boolean> success, ErrorCallback error) {
        setCardEjectOption(ejectOption);
        mGame.GetCurrentBoard().GetWait().stopWait();
        if (success != null)
            success.success(true);
    }

    /**
     * Logs the change in one of four forms (null to value, value to null, both null, or old to
     * new), then stores it. The field is static, so the change applies to every instance.
     */
    @Override
    public void setCardEjectOption(CardEjectOption option) {
        if (mCardEjectOption == null || option == null) {
            if (option != null && mCardEjectOption == null)
                Logger.dev("CardEjectOption: NULL -> " + option.asString());
            else if (option == null && mCardEjectOption != null)
                Logger.dev("CardEjectOption: " + mCardEjectOption.asString() + " -> NULL");
            else
                Logger.dev("CardEjectOption: NULL");
        } else {
            Logger.dev("CardEjectOption: " + mCardEjectOption.asString() + " -> " + option.asString());
        }
        mCardEjectOption = option;
    }

    /**
     * Ignores the call when there is no game or no board.
     */
    @Override
    public void updateCurrentBoard(Board newBoard) {
        if (mGame != null && newBoard != null) {
            mGame.SetCurrentBoard(newBoard);
        }
    }

    /**
     * Takes the offline path when offline, during sync, or when the superclass reports boards. It
     * applies the sync state to the current board, scores it, and replies with the game JSON plus
     * lead-check and suspicious-contract fields. It also queues the sync object in History under
     * the board ID so that synchronize can replay it.
     */
    @Override
    public void BoardSync(JSONObject sync, final CommandCallback callback) {
        if (!isOnline || mSync || hasBoards()) {
            // History must exist before the put below. With onlyCreation true, createCache only
            // creates the cache and, if needed, a blank game, without rebuilding the board lists.
            if (CacheController.INSTANCE.get(CacheCodes.History).getPath() == null) {
                createCache(0, mGame.GetSessionID(), mGame.GetTableID(), null, true);
            }
            JSONObject syncState = sync.optJSONObject("State");
            Board board = mGame.GetCurrentBoard();
            // The State object is applied to the current board only; a missing State key passes
            // null to sync.
            board.GetState().sync(syncState);

            ScoreMeasurer scoreMeasuter = new ScoreMeasurer();
            // The score and its error flag come from measuring the board just updated, and the
            // score message is reset to -/-.
            mGame.setScore(scoreMeasuter.getResult(board), scoreMeasuter.wasError);
            mGame.setScoreMsg("-/-");

            if (mGame.tournamentType() == TournamentType.TEACHER) {
                try {
                    // Teacher mode follows the current board ID; a missing teaching config or
                    // board is logged and otherwise ignored.
                    mGame.teachingConfig().setBoardID(mGame.GetCurrentBoard().GetBoardID());
                } catch (NullPointerException e) {
                    Logger.dev("TEACHER: Failed setBoardID");
                }
            }
            JSONObject finalResponse = mGame.toJson(1);
            try {
                // Teacher tournaments get the plain game JSON without these scoring fields.
                if (mGame.tournamentType() != TournamentType.TEACHER) {
                    finalResponse.put("DoLeadCheck", mGame.isDoLeadCheck());
                    finalResponse.put("ShowSuspiciousResult", mGame.getShowSuspiciousResult());
                    String sd = SuspiciousContractCheck.isSucceded(mGame);
                    // The check returns text. Any non-empty text marks the contract suspicious,
                    // and the same text is sent as SuspiciousText.
                    finalResponse.put("SuspiciousContract", !sd.isEmpty());
                    finalResponse.put("SuspiciousText", sd);
                    finalResponse.put("Score", mGame.getScore());
                }
            } catch (JSONException e) {
                Logger.exception(e);
            }
            // removeNotPlayed changes the object in place, so History stores approved states
            // without a false NotPlayed flag.
            sync = removeNotPlayed(sync);
            // Board number 0 is not recorded, just as BoardDone and the sync queue also leave out
            // board number 0.
            if (board.GetBoardNum() != 0) {
                CacheController.INSTANCE.get(CacheCodes.History).put(board.GetBoardID(), sync, true, false);
            }

            callback.Succeeded(finalResponse.toString().getBytes(), 4202);
        } else {
            super.BoardSync(sync, callback);
        }
    }

    /**
     * Online play and team games go to the superclass. Offline, the current board's wait status is
     * returned. Without a wait, the board named by BoardID is looked up among the not-played
     * boards instead. Exceptions are logged and no callback is called.
     */
    @Override
    public void BoardWait(JSONObject json, CommandCallback callback) {
        if (isOnline || (mGame != null && mGame.isTeam())) {
            super.BoardWait(json, callback);
            return;
        }
        Logger.dev("Handle wait offline");
        try {
            UserWait wait = mGame.GetCurrentBoard().GetWait();
            if (wait != null) {
                wait.GetStatus().SetInfoText(mGame.GetCurrentBoard().GetWait().GetWaitText());
                // With EjectForAllRounds the wait is stopped before its status is serialized into
                // the reply.
                if (mCardEjectOption != null && mCardEjectOption == CardEjectOption.EjectForAllRounds) {
                    wait.stopWait();
                }
                callback.Succeeded(wait.GetStatus().ToJSON(new JSONObject()).toString().getBytes(), 4204);
            } else {
                // optString gives an empty ID when BoardID is absent, which then matches no
                // not-played board unless one has an empty ID.
                String boardId = json.optString("BoardID");
                Board board = null;
                for (Board b : mNotPlayedBoards) {
                    if (b.GetBoardID().equals(boardId)) {
                        board = b;
                        break;
                    }
                }
                if (board != null) {
                    wait = board.GetWait();
                    if (wait != null) {
                        wait.GetStatus().SetInfoText(wait.GetWaitText());
                        callback.Succeeded(wait.GetStatus().ToJSON(new JSONObject()).toString().getBytes(), 4204);
                    } else {
                        callback.Failed("board_wait", ("No such wait for board" + boardId));
                    }
                } else {
                    callback.Failed("board_wait", ("No such board" + boardId + " in nonPlayed"));
                }
            }
        } catch (Throwable e) {
            Logger.crash(e);
        }
    }

    /**
     * Offline, the request is dropped and the callback is not called; only online play reaches the
     * superclass.
     */
    @Override
    public void PlayerChange(String tableID, String tableIDReplacing, int side, int seat, int team, int dir, CommandCallback callback) {
        if (isOnline) {
            super.PlayerChange(tableID, tableIDReplacing, side, seat, team, dir, callback);
        }
    }

    @Override
    public void ServerSync(JSONObject sync, CommandCallback callback) {
        if (isOnline) {
            super.ServerSync(sync, callback);
        }
    }

    /**
     * Offline, the statistics bytes are stored under the board number so that
     * synchronizeStatisticsBoard can resend them; the callback is not called.
     */
    @Override
    public void SpinnerStatistics(DealerProtocol.t_statistics stats, CommandCallback callback) {
        if (isOnline) {
            super.SpinnerStatistics(stats, callback);
        } else {
            CacheController.INSTANCE.get(CacheCodes.Statistics).putBinary((int) stats.BoardNum.get(), stats.getBytes(stats.size()));
        }
    }

    /**
     * Loads results from the cache for this game's table number and session and the given round.
     * clearBit is passed straight to CacheController.loadResults.
     */
    private JSONObject loadResults(int round, boolean clearBit) {
        JSONObject response = new JSONObject();
        return CacheController.INSTANCE.loadResults(mGame.getTableNum(), mGame.GetSessionID(), response, round, "", false, clearBit);
    }

    /**
     * Offline, answers from the cache with clearBit false, whereas getPastResults below passes
     * true.
     */
    @Override
    public void GetResults(int round, String tableId, CommandCallback callback) {
        if (isOnline) {
            super.GetResults(round, tableId, callback);
        } else {
            JSONObject response = loadResults(round, false);
            callback.Succeeded(response.toString().getBytes(), 1005);
        }
    }

    /**
     * Offline, results are loaded with clearBit true and handed directly to success.
     */
    @Override
    public void getPastResults(String tableId, int round, SuccessCallback<JSONObject> success) {
        if (isOnline) {
            super.getPastResults(tableId, round, success);
        } else {
            success.success(loadResults(round, true));
        }
    }

    /**
     * Reports how many boards CacheController counts as not yet synced.
     */
    public int countBoards() {
        return CacheController.INSTANCE.getCountNotSyncedBoards();
    }

    /**
     * Records a finished board offline and advances play. The board is found among the not-played
     * boards; failing that, it is the current board, or the previous board during sync or with
     * StartOffline. Its state is saved, played boards go to PlayedBoards and not-played ones to
     * the Skip board queue, counters advance, and the next board becomes current.
     */
    @Override
    public void BoardDone(JSONObject result, final CommandCallback callback) {
        if (!isOnline || mSync || hasBoards()) {
            // The superclass receives the result before the local bookkeeping below.
            addNewResultsFromBoardDone(result);
            int advanceSync = 0;
            Board board = null;
            String boardID = result.optString("BoardID", "");
            result = removeNotPlayed(result);
            Logger.dev("BoardDone offline: " + result);
            // advanceSync is 1 only for the call made by synchronize, which sets isOnline false
            // and mSync true. In that case the board is recorded without moving to the next one.
            if (!isOnline && mSync) {
                advanceSync = 1;
            }
            // An Outside key always takes the normal advancing path, even during sync.
            if (result.has("Outside")) {
                advanceSync = 0;
            }
            for (Board b : mNotPlayedBoards) {
                if (b.GetBoardID().equals(boardID)) {
                    board = b;
                    break;
                }
            }
            // The result is queued in History under its BoardID whether or not the board is found.
            CacheController.INSTANCE.get(CacheCodes.History).put(boardID, result, true, false);
            boolean isFastFoward = result.has("StartOffline");
            // Example: a board already promoted to current is not in the not-played set. A normal
            // call therefore updates the current board, while a sync call or a StartOffline result
            // updates the previous board.
            if (board == null) {
                if (advanceSync == 0 && !isFastFoward)
                    board = mGame.GetCurrentBoard();
                else
                    board = mGame.getPreviousBoardStruct();
            }
            // The result's State is loaded into the chosen board, which may be a not-played board,
            // the current board or the previous one.
            board.GetState().FromJSON(result.optJSONObject("State"));
            try {
                // The current board is approved even when the result belonged to another board,
                // and isGameFullyPlayed below relies on this flag.
                mGame.GetCurrentBoard().GetState().SetApproved(true);
            } catch (Throwable e) {
                Logger.crash(e);
            }
            boolean notPlayed = board.GetState().isNotPlayed();

            // Update cache for played boards
            if (advanceSync == 0 && !notPlayed) {
                // Only advancing calls for played boards reach PlayedBoards, keyed by board
                // number; synchronize later reads this branch to build its queue.
                try {
                    if (board.GetBoardNum() != 0) {
                        JSONObject boardState = board.toJson(4);
                        try {
                            // OfflineManual is copied onto the stored state so that
                            // synchronizeNextBoard can resend it.
                            if (result.has("OfflineManual")) {
                                boardState.put("OfflineManual", result.getBoolean("OfflineManual"));
                            }
                        } catch (JSONException ignore) {
                        }

                        CacheController.INSTANCE.get(CacheCodes.PlayedBoards).put(board.GetBoardNum(), boardState, false, false);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            if (!mNotPlayedBoards.isEmpty()) {
                // Removal matches by board index, so it also works when the board is a copy rather
                // than the set's own element.
                mNotPlayedBoards.remove(board);
            }

            if (notPlayed) {
                // A not-played board joins the Skip board queue only once. An existing entry with
                // the same non-zero BoardNum blocks a duplicate, and board number 0 matches
                // nothing.
                try {
                    boolean insert = true;
                    ServerCache branchCache = CacheController.INSTANCE.get(CacheCodes.Skip);
                    JSONObject playedBoard = branchCache.get("board");
                    JSONArray playedBoards;
                    if (playedBoard != null && (playedBoards = playedBoard.optJSONArray("Queue")) != null) {
                        for (int i = 0; i < playedBoards.length(); i++) {
                            JSONObject b = playedBoards.optJSONObject(i);
                            if (b == null) {
                                continue;
                            }
                            int boardNum = b.optInt("BoardNum", 0);

                            if (boardNum != 0 && board.GetBoardNum() != 0 && board.GetBoardNum() == boardNum) {
                                insert = false;
                                break;
                            }
                        }
                    }

                    if (insert) {
                        // Entries written with true are read back later from the branch's Queue
                        // array, by undoSkipBoard and by synchronize.
                        branchCache.put("board", board.toJson(4), true, false);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Both counters move for played and not-played boards alike.
            mGame.increaseNumberOfPlayedBoards();
            mGame.reduceBoardsLeftToPlay();

            // cn selects the toJson form used for the reply; it stays 2 unless the game ends while
            // advancing below.
            int cn = 2;

            // With no next board and the game fully played, the current board is replaced by a
            // copy of the finished one. The reply is then sent at once, skipping the advancing
            // code.
            if (mGame.GetNextBoard() == null && isGameFullyPlayed()) {
                if (mGame.GetCurrentBoard() != null)
                    mGame.SetCurrentBoard(getCopyOf(board));
                callback.Succeeded(mGame.toJson(2).toString().getBytes(), 4203);
                return;
            }

            // Example: 24 of 24 boards counted, the current board approved, but a next board still
            // set. The reply uses form 1 and no new current board is chosen.
            if (advanceSync == 0 && isGameFullyPlayed())
                cn = 1;

            if (advanceSync == 0) {

                if (!isGameFullyPlayed()) {
                    // The next board is the normal successor. When it is missing or invalid, a
                    // copy of the first not-played board with a higher index is used instead.
                    Board mb = mGame.GetNextBoard();
                    if (null == mb) {
                        mb = new Board();
                    }

                    Logger.info("(OFFLINE) CURRENT BOARD " + (board.GetBoardNum()) + "/" + (board.getBoardIndex()));
                    Logger.info("(OFFLINE) NEXT BOARD " + (mb.GetBoardNum() + "/" + (mb.getBoardIndex())));
                    if (!mb.IsValid()) {
                        mb = getBoard(board.getBoardIndex() + 1, null);
                        Logger.info("(OFFLINE) NEW NEXT BOARD ${nb.GetBoardNum()}/${nb.boardIndex}");
                    }

                    if (null != mb && mb.IsValid()) {
                        // Team data from the Players cache is applied to the incoming board; a
                        // missing Players array only prints a stack trace.
                        JSONObject playersData = CacheController.INSTANCE.get(CacheCodes.Players).get();
                        JSONArray players = null;
                        try {
                            players = playersData.getJSONArray("Players");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (players != null) {
                            mb.updateTeams(players);
                        }
                        mGame.SetCurrentBoard(mb);
                        // The finished board becomes the previous board unless the not-played set
                        // is non-empty and its head is this very object.
                        if (mNotPlayedBoards.isEmpty() || mNotPlayedBoards.first() != board)
                            mGame.setPreviousBoardStruct(board);
                        // A new round starts a wait for the new current board's round; otherwise
                        // any wait is cleared.
                        if (isNewRound()) {
                            UserWait wait = new UserWait();
                            wait.startWait(mGame.GetCurrentBoard().GetRound());
                            mGame.GetCurrentBoard().setWait(wait);
                        } else {
                            mGame.GetCurrentBoard().setWait(null);
                        }
                        Board newBoard = null;
                        if (!mNotPlayedBoards.isEmpty()) {
                            try {
                                // getBoard returns a copy, so the original of the new current
                                // board can still be at the head of the set. A second poll skips
                                // it, so next and current differ in board number.
                                newBoard = mNotPlayedBoards.pollFirst();
                                if (newBoard != null && newBoard.GetBoardNum() == mb.GetBoardNum())
                                    newBoard = mNotPlayedBoards.pollFirst();
                                Logger.dev("(OFFLINE) next board final: $newBoard");
                                mGame.SetNextBoard(newBoard);
                            } catch (NullPointerException e) {
                                mGame.SetNextBoard(null);
                            }
                        } else {
                            Logger.dev("(OFFLINE) NEXT BOARD NULL");
                            mGame.SetNextBoard(null);
                        }
                    } else {
                        Logger.dev("(OFFLINE) NEXT BOARD NULL II");
                        mGame.SetNextBoard(null);
                    }
                }
                // The updated game is written to the Game cache, which createCache reads back.
                CacheController.INSTANCE.get(CacheCodes.Game).update(mGame.toJson(4));
            }
            try {
                // With EjectForAllRounds, a hold-cards or server wait on the current board is
                // released before replying.
                UserWait wait = mGame.GetCurrentBoard().GetWait();
                if (wait != null && (wait.IsHoldCards() || wait.IsServerWait())) {
                    if (mCardEjectOption != null && mCardEjectOption == CardEjectOption.EjectForAllRounds) {
                        mGame.GetCurrentBoard().GetWait().stopWait();
                    }
                }
            } catch (Throwable e) {
                Logger.crash(e);
            }
            callback.Succeeded(mGame.toJson(cn).toString().getBytes(), 4203);
            return;
        } else {
            super.BoardDone(result, callback);
            return;
        }
    }

    private boolean isNewRound() {
        return mGame.isNewRound();
    }

    /**
     * Changes the given object in place and returns it. NotPlayed is removed only when State has
     * both keys, Approved is true and NotPlayed is false. So {Approved:true, NotPlayed:false}
     * loses NotPlayed, while {Approved:true, NotPlayed:true} and {Approved:false, NotPlayed:false}
     * keep it.
     */
    private JSONObject removeNotPlayed(JSONObject jsonObject) {
        JSONObject result = jsonObject;
        if (jsonObject.has("State")) {
            JSONObject state = jsonObject.optJSONObject("State");
            if (state.has("Approved") && state.has("NotPlayed")) {
                boolean approved = state.optBoolean("Approved", false);
                boolean notPlayed = state.optBoolean("NotPlayed", false);
                if (approved && !notPlayed)
                    state.remove("NotPlayed");

                try {
                    jsonObject.put("State", state);
                } catch (JSONException e) {
                }
            }
        }
        return result;
    }

    /**
     * Offline, records the session skip for synchronizeSkipSession to replay. SkippedCount is
     * computed before the played count is raised to the total: with 24 boards and 10 played it is
     * 14.
     */
    @Override
    public void skipRestInTheSession(String lastBoard, SuccessCallback<Boolean> success, ErrorCallback error) {
        if (isOnline) {
            super.skipRestInTheSession(lastBoard, success, error);
            return;
        }

        JSONObject content = new JSONObject();
        try {
            // The lastBoard argument is stored as TableID, and the replay later passes it back to
            // the superclass.
            content.putOpt("TableID", lastBoard);
            content.putOpt("SkippedCount", (mGame.GetTotalBoards() - mGame.boardsPlayed()));
            mGame.setBoardsPlayed(mGame.GetTotalBoards());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        CacheController.INSTANCE.get(CacheCodes.Skip).put("session", content, false, false);
        success.success(true);
    }

    /**
     * Offline or during sync, jumps to board 1 of the round after round. Not-played boards of
     * earlier rounds are dropped, and boards 1 and 2 of that round become current and next. The
     * index gap is counted as played, and the skip is queued for skipNextRound. Example: current
     * index 5 and target board 1 at index 9 count 4 boards.
     */
    @Override
    public void skipRestInTheRound(int round, String lastBoard, final SuccessCallback<JSONObject> success, ErrorCallback error) {
        if (!isOnline || mSync) {
            ArrayList<Board> toRemove = new ArrayList<>();
            int r = round + 1;
            Board r0b1 = null;
            Board r0b2 = null;
            for (Board b : mNotPlayedBoards) {
                int rn = b.GetRound();
                int bn = b.GetBoard();
                if (rn < r) {
                    toRemove.add(b);
                }
                if (rn == r && bn == 1) {
                    r0b1 = b.takeCopy();
                }
                if (rn == r && bn == 2) {
                    r0b2 = b.takeCopy();
                }
            }
            // The next board has already left the not-played set, and at a round's last board it is
            // board 1 of the next round. The current board is of the round being skipped.
            Board next = mGame.GetNextBoard();
            if (r0b1 == null && next != null && next.GetRound() == r && next.GetBoard() == 1) {
                r0b1 = next.takeCopy();
            }
            mGame.GetBoards();
            int boardsSkipped = r0b1.getBoardIndex() - mGame.GetCurrentBoard().getBoardIndex();
            for (Board b : toRemove) {
                mNotPlayedBoards.remove(b);
            }
            mGame.increaseNumberOfPlayedBoards(boardsSkipped);
            mGame.SetCurrentBoard(r0b1);
            mGame.SetNextBoard(r0b2);
            // RoundNum is stored as the round argument, not as the target round r.
            r -= 1;
            JSONObject content = new JSONObject();
            try {
                content.putOpt("TableID", lastBoard);
                content.putOpt("RoundNum", r);
                content.putOpt("SkippedCount", boardsSkipped);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Appended to the Skip round Queue, which skipNextRound consumes from its head.
            CacheController.INSTANCE.get(CacheCodes.Skip).put("round", content, true, false);
            success.success(mGame.toJson(2));
        } else {
            super.skipRestInTheRound(round, lastBoard, success, error);
        }
    }

    /**
     * Offline, brings a skipped board back from the Skip board queue. The current next board
     * returns to the not-played set, the current board becomes next, the restored board becomes
     * current, and the played count drops by one. With no queued skip, error receives a bare
     * Throwable.
     */
    @Override
    public void undoSkipBoard(String boardId, String tableId, final SuccessCallback<JSONObject> success, ErrorCallback error) {
        if (isOnline) {
            super.undoSkipBoard(boardId, tableId, success, error);
        } else {
            JSONObject br = CacheController.INSTANCE.get(CacheCodes.Skip).get("board");
            if (br != null) {
                JSONArray queue = br.optJSONArray("Queue");
                if (queue != null && queue.length() > 0) {
                    Board toReturn = new Board();
                    int i = 0;
                    for (i = 0; i < queue.length(); i++) {
                        JSONObject b = queue.optJSONObject(i);
                        if (b == null)
                            continue;
                        String id = b.optString("BoardID", "");
                        if (id.equals(boardId)) {
                            toReturn.FromJSON(b, false, false);
                            break;
                        }
                    }
                    if (mGame.GetNextBoard() != null)
                        mNotPlayedBoards.add(mGame.GetNextBoard());
                    mGame.SetNextBoard(mGame.GetCurrentBoard().takeCopy());
                    mGame.SetCurrentBoard(toReturn);
                    mGame.setBoardsPlayed(mGame.boardsPlayed() - 1);
                    // JSONArray.remove exists only from API 19, hence the version check.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                        queue.remove(i);
                    }
                    try {
                        br.put("Queue", queue);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // The shortened queue is written back, and the branch is removed once it is
                    // empty.
                    CacheController.INSTANCE.get(CacheCodes.Skip).put("board", br, false, false);
                    if (queue.length() == 0) {
                        CacheController.INSTANCE.get(CacheCodes.Skip).remove("board");
                    }
                    success.success(mGame.toJson(2));
                    return;
                }
            }
            error.error(new Throwable());
        }
    }

    /**
     * Only acts when no game exists yet. The given game is copied by a JSON round trip, and its
     * table ID, session ID and previous board are then set separately.
     */
    public void newGame(Game game) {
        if (mGame == null && game != null) {
            Logger.dev("New Game Offline");
            mGame = new Game();
            mGame.Reset();
            mGame.SetGame(game.toJson(4).toString(), AppConfig.Companion.isDealerVersion());
            mGame.SetTableID(game.GetTableID());
            mGame.setSessionID(game.GetSessionID());
            mGame.setPreviousBoardStruct(game.getPreviousBoardStruct());
        }
    }

    /**
     * Reports whether a sync run is in progress, using the static flag shared by all instances.
     */
    public boolean isSyncProcess() {
        return mSync;
    }

    /**
     * Going online sets the option to None, which isSetEjectOption treats as unset.
     */
    @Override
    public void setUseOnline(boolean online) {
        super.setUseOnline(online);
        if (online) {
            mCardEjectOption = CardEjectOption.None;
        }
    }

    /**
     * Returns a copy of the first board whose index is at least boardIndex, searching boards or,
     * when boards is null, the not-played set. Both callers' sets are sorted ascending, so with
     * indices 3, 5 and 8 a request for 4 gives 5 and a request for 9 gives null.
     */
    private Board getBoard(int boardIndex, Set<Board> boards) {
        for (Board board : boards == null ? mNotPlayedBoards : boards) {
            if (board.getBoardIndex() >= boardIndex) {
                return getCopyOf(board);
            }
        }
        return null;
    }

    /**
     * Copies through the board's JSON form; if serialization throws, the returned board stays
     * blank.
     */
    private Board getCopyOf(Board b) {
        Board result = new Board();
        try {
            result.FromJSON(b.toJson(4), false, false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Adds the source keys missing from dest, converting each value to its string form. Existing
     * keys are never overwritten, and a null argument does nothing.
     */
    private void copy(JSONObject source, JSONObject dest) {
        if (source == null || dest == null)
            return;
        Iterator<String> keys = source.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            try {
                if (!dest.has(key)) {
                    dest.put(key, source.optString(key, ""));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * With a current board, the game counts as fully played only if that board is valid and
     * approved and the played count has reached the total; without one, only the count matters.
     * Example: 24 of 24 played but the current board not approved gives false.
     */
    public boolean isGameFullyPlayed() {
        Board board = mGame.GetCurrentBoard();
        if (board != null) {
            return !(!board.IsValid() || !board.GetState().GetApproved() || mGame.boardsPlayed() < mGame.GetTotalBoards());
        } else {
            return !(mGame.boardsPlayed() < mGame.GetTotalBoards());
        }
    }

    /**
     * True once the cache holds a played board or any skip entry.
     */
    public boolean isPlayedSomeBoards() {
        return CacheController.INSTANCE.get(CacheCodes.PlayedBoards).count() > 0 || CacheController.INSTANCE.get(CacheCodes.Skip).count() > 0;
    }

    /**
     * Deletes the directory behind the Skip branch's path, if there is one.
     */
    public void clearCache() {
        File path = CacheController.INSTANCE.get(CacheCodes.Skip).getPath();
        if (path != null) {
            FileUtils.deleteDirectory(path);
        }
    }

    private int computeBoardIndex(int round, int board, int totalBoards) {
        return Board.computeBoardIndex(round, board, totalBoards);
    }

    /**
     * Realigns the current and next boards with the played count, since the current board should
     * have index played+1. A current board that is behind is replaced by the next board when it
     * matches, else by the first board at or after that index; with none found, the method
     * returns. A missing next board, or one behind the current, is replaced. Example: played 6,
     * current 5, next 7 gives current 7 and next the first board at or after 8.
     */
    private void fixBoards(Set<Board> boards) {
        int playedBoards = mGame.boardsPlayed();
        int boardIndex = playedBoards + 1;
        Board cb = mGame.GetCurrentBoard();
        Board nb = mGame.GetNextBoard();
        if (boardIndex != cb.getBoardIndex()) {
            if (cb.getBoardIndex() < boardIndex) {
                if (nb != null && nb.getBoardIndex() == boardIndex) {
                    mGame.SetCurrentBoard(nb);
                    mGame.SetNextBoard(getBoard(nb.getBoardIndex() + 1, boards));
                    nb = mGame.GetNextBoard();
                } else {
                    Board found = getBoard(boardIndex, boards);
                    if (found == null)
                        return;
                    mGame.SetCurrentBoard(found);
                }
                cb = mGame.GetCurrentBoard();
            }
            int curIndex = cb.getBoardIndex();
            if (nb != null) {
                if (nb.getBoardIndex() < curIndex)
                    mGame.SetNextBoard(getBoard(curIndex + 1, boards));
            } else {
                mGame.SetNextBoard(getBoard(curIndex + 1, boards));
            }
            // This also moves the count when the current board was ahead: a current index of 9
            // with 6 played sets it to 8.
            mGame.setBoardsPlayed(curIndex - 1);
        }
    }

    /**
     * Creates the cache for the session and table and reports the outcome through the optional
     * callback. A missing game is created blank with its wait started. Unless onlyCreation is set,
     * it then reloads the cached game, realigns current and next with fixBoards, and fills the
     * not-played set with the boards past the next one. For teacher tournaments it also refreshes
     * the teacher data.
     */
    @Override
    public void createCache(int count, String sessionID, String tableID, GameServer.UpdateCacheCallback callback, boolean onlyCreation) {
        boolean created = CacheController.INSTANCE.createCache(sessionID, tableID, getName());
        if (!created) {
            if (callback != null)
                callback.onError();
            return;
        } else {
            if (callback != null) {
                callback.onCacheCreated();
            }
        }
        boolean needUpdateGame = false;
        if (mGame == null) {
            needUpdateGame = true;
            mGame = new Game();
            mGame.Reset();
            try {
                // Any exception from starting the blank game's wait is ignored.
                mGame.GetCurrentBoard().GetWait().startWait(mGame.GetCurrentBoard().GetRound());
            } catch (Throwable e) {
            }
        }
        if (onlyCreation)
            return;
        final JSONObject game = CacheController.INSTANCE.get(CacheCodes.Game).get();
        // The not-played set is replaced here, and the loop below refills it.
        mNotPlayedBoards = new TreeSet<>(boardComparator);
        if (needUpdateGame) {
            // Only a newly created game is loaded from the cached Game JSON; an existing game
            // keeps its state.
            mGame.SetGame(game.toString(), AppConfig.Companion.isDealerVersion());
        }
        Set<Board> boardsList = loadRealBoardList(game.optJSONArray("BoardList"));
        final int oldCurrentIndex = mGame.GetCurrentBoard().getBoardIndex();
        fixBoards(boardsList);
        Logger.dev("Fixed current board " + oldCurrentIndex + "->" + mGame.GetCurrentBoard().getBoardIndex() + "("
                + mGame.boardsPlayed() + ")");
        // Indices up to played+2 belong to the current and next boards, so only higher indices
        // count as not played. With 4 played, indices 5 and 6 are excluded and 7 onward are added.
        final int boardIndex = mGame.boardsPlayed() + 2;
        for (Board board : boardsList) {
            if (board.getBoardIndex() <= boardIndex)
                continue;
            mNotPlayedBoards.add(board);
        }
        // onBoardsArePlayed fires only when the count equals the total exactly.
        if (mGame.boardsPlayed() == mGame.GetTotalBoards() && callback != null) {
            callback.onBoardsArePlayed();
        }
        Logger.dev("Update game cache: " + mNotPlayedBoards.size() + "/" + boardsList.size() + "/" + count + " not played{"
                + Thread.currentThread().getStackTrace()[4] + "}");

        if (mGame.tournamentType() == TournamentType.TEACHER) {
            // The teacher response is cached on success; a failure does nothing here.
            getTeacherData(new CommandCallback() {
                @Override
                public void Succeeded(byte[] respBytes, int cmdID) {
                    CacheController.INSTANCE.get(CacheCodes.Teacher).setNew(ByteArray2String(respBytes));
                }

                @Override
                public boolean Failed(String errorCode, String errorMessage) {
                    return true;
                }
            });
        }
    }

    /**
     * Sync progress snapshot: the total boards in the run, the 1-based position of the board being
     * sent, and its board number.
     */
    public class SyncInfo {
        public int total;
        public int progress;
        public int board;

        public SyncInfo(int total, int progress, int board) {
            this.total = total;
            this.progress = progress;
            this.board = board;
        }
    }

    /**
     * Starts replaying cached offline play to the server, and a second call while syncing reports
     * false. The final board is first recorded through BoardDone with isOnline false and mSync
     * true, so it is saved without advancing. On success isOnline turns true and the played boards
     * are gathered into the priority queue. synchronizeNextBoard then sends them one by one.
     */
    public void synchronize(boolean removeCache, JSONObject lastPlayedBoardRes, final SuccessCallback<Boolean> callback, final SuccessCallback<SyncInfo> syncInfoChange) {
        if (mSync) {
            if (callback != null)
                callback.success(false);
            return;
        }
        mSync = true;
        mSyncFailCounter = 0;
        isOnline = false;
        Logger.info("Start syncing");

        BoardDone(lastPlayedBoardRes, new CommandCallback() {
            @Override
            public void Succeeded(byte[] respBytes, int cmdID) {
                // From here on, superclass calls reach the server.
                isOnline = true;
                ServerCache branchCache = CacheController.INSTANCE.get(CacheCodes.PlayedBoards);
                // resetIndex rewinds the branch so that next walks it from the start; next returns
                // null after the last entry.
                branchCache.resetIndex();
                JSONObject playedBoardJson = branchCache.next();
                // Boards are collected by board index first, so a board that is both played and
                // queued as skipped appears once. The PlayedBoards version wins because it is
                // added first.
                Set<Board> playedBoardSet = new TreeSet<>(boardComparator);
                while (playedBoardJson != null) {
                    Board building = new Board();
                    building.FromJSON(playedBoardJson, false, false);
                    if (building.GetBoardNum() != 0) {
                        playedBoardSet.add(building);
                    }
                    playedBoardJson = branchCache.next();
                }
                JSONObject branch = CacheController.INSTANCE.get(CacheCodes.Skip).get("board");
                if (branch != null) {
                    JSONArray array = branch.optJSONArray("Queue");
                    if (array != null) {
                        for (int i = 0; i < array.length(); i++) {
                            Board building = new Board();
                            building.FromJSON(array.optJSONObject(i), false, false);
                            if (building.GetBoardNum() != 0) {
                                playedBoardSet.add(building);
                            }
                        }
                    }
                }
                playedBoardsQueue = new PriorityQueue<>(playedBoardSet);
                mTotalBoards = playedBoardsQueue.size();
                synchronizeNextBoard(removeCache, callback, syncInfoChange);
            }

            @Override
            public boolean Failed(String errorCode, String errorMessage) {
                mSyncFailCounter += 1;
                if (mSyncFailCounter < 3) {
                    // mSync is cleared so that the recursive synchronize call is not refused by
                    // its own guard.
                    mSync = false;
                    synchronize(removeCache, lastPlayedBoardRes, callback, syncInfoChange);
                } else {
                    finishSynchronization(false, callback, false);
                }
                return false;
            }
        });
    }

    /**
     * Ends a sync run and always calls callback, which must therefore not be null. Failure paths
     * pass removeCache false, so the cache survives them. Otherwise, with no PlayedBoards entries
     * left, the whole cache is removed if the game is fully played and cleaned if not.
     */
    final void finishSynchronization(boolean removeCache, final SuccessCallback<Boolean> callback, boolean success) {
        mSync = false;
        Logger.info("Finish syncing");
        if (removeCache && CacheController.INSTANCE.get(CacheCodes.PlayedBoards).count() == 0) {
            if (isGameFullyPlayed()) {
                CacheController.INSTANCE.remove();
            } else {
                CacheController.INSTANCE.clean();
            }
        }
        callback.success(success);
    }

    /**
     * Replays queued round skips one at a time from the head of the Skip round queue through the
     * superclass, and each success removes that entry and repeats. An empty queue removes the
     * branch; then a pending session skip is replayed, or the run finishes successfully. A
     * superclass error ends the run as failed.
     */
    private void skipNextRound(boolean removeCache, final SuccessCallback<Boolean> callback) {
        final JSONObject branch = CacheController.INSTANCE.get(CacheCodes.Skip).get("round");
        if (branch != null) {
            final JSONArray queue = branch.optJSONArray("Queue");
            if (queue != null && queue.length() > 0) {
                JSONObject info = null;
                try {
                    info = queue.getJSONObject(0);
                    super.skipRestInTheRound(info.optInt("RoundNum", 0), info.optString("TableID"), (success) -> skipNextRoundCallback(removeCache, queue, callback), (error) -> finishSynchronization(false, callback, false));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return;
            } else {
                CacheController.INSTANCE.get(CacheCodes.Skip).remove("round");
            }
        }

        if (CacheController.INSTANCE.get(CacheCodes.Skip).exists("session")) {
            synchronizeSkipSession(removeCache, callback);
        } else {
            finishSynchronization(removeCache, callback, true);
        }
    }

    /**
     * Replays the recorded session skip. The entry is removed whether or not the server accepts
     * it, and only success finishes with removeCache.
     */
    private void synchronizeSkipSession(boolean removeCache, final SuccessCallback<Boolean> callback) {
        final JSONObject info = CacheController.INSTANCE.get(CacheCodes.Skip).get("session");
        if (info != null) {
            super.skipRestInTheSession(info.optString("TableID"), (s) -> {
                CacheController.INSTANCE.get(CacheCodes.Skip).remove("session");
                finishSynchronization(removeCache, callback, true);
            }, (e) -> {
                CacheController.INSTANCE.get(CacheCodes.Skip).remove("session");
                finishSynchronization(false, callback, false);
            });
        }
    }

    /**
     * Drops the replayed head entry, writes the shortened queue back under round, and continues
     * with the next entry.
     */
    private void skipNextRoundCallback(boolean removeCache, JSONArray queue, SuccessCallback<Boolean> callback) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            queue.remove(0);
            JSONObject newRoundBranch = new JSONObject();
            try {
                newRoundBranch.put("Queue", queue);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            CacheController.INSTANCE.get(CacheCodes.Skip).update("round", newRoundBranch);
            skipNextRound(removeCache, callback);
        }
    }

    /**
     * Resends the stored statistics for a board, looked up by the board number as text. An empty
     * result means none were stored and reports true at once. Otherwise the bytes are rebuilt into
     * t_statistics and sent, and the server's answer becomes true or false.
     */
    private void synchronizeStatisticsBoard(int boardNum, final SuccessCallback<Boolean> callback) {
        byte[] answ = CacheController.INSTANCE.get(CacheCodes.Statistics).getBinary(String.valueOf(boardNum));
        if (answ.length == 0) {
            if (callback != null)
                callback.success(true);
        } else {
            DealerProtocol.t_statistics stats = new DealerProtocol.t_statistics();
            stats.writeBytes(answ, answ.length);
            super.SpinnerStatistics(stats, new CommandCallback() {
                @Override
                public void Succeeded(byte[] respBytes, int cmdID) {
                    if (callback != null)
                        callback.success(true);
                }

                @Override
                public boolean Failed(String errorCode, String errorMessage) {
                    if (callback != null)
                        callback.success(false);
                    return false;
                }
            });
        }
    }

    /**
     * Sends the head board of the queue in stages: progress, then statistics, then queued History
     * changes, then the board result through BoardDoneSyncOffline. Only a reply with Success true
     * removes the head and its cache entry before moving on. A Failed callback retries the same
     * board while the counter is below 3. An empty queue moves on to round and session skips, or
     * finishes.
     */
    final void synchronizeNextBoard(boolean removeCache, final SuccessCallback<Boolean> callback, final SuccessCallback<SyncInfo> syncInfoChange) {
        if (!playedBoardsQueue.isEmpty()) {
            Board nextBoard = playedBoardsQueue.peek();
            JSONObject useResult = nextBoard.GetBoardStateJSON(new JSONObject(), false, true);
            if (syncInfoChange != null)
                syncInfoChange.success(new SyncInfo(mTotalBoards, mTotalBoards - playedBoardsQueue.size() + 1, nextBoard.GetBoardNum()));
            try {
                // IsSync and the cached OfflineManual flag are added to the board state sent to
                // the server.
                useResult.put("IsSync", true);
                JSONObject boardEntry = CacheController.INSTANCE.get(CacheCodes.PlayedBoards).get(String.valueOf(nextBoard.GetBoardNum()));
                if (boardEntry != null)
                    if (boardEntry.has("OfflineManual")) {
                        useResult.put("OfflineManual", boardEntry.getBoolean("OfflineManual"));
                    }
            } catch (JSONException ignore) {
            }
            final JSONObject result = mGame.TableIDToJSON(useResult);
            try {
                result.put("RoundNum", nextBoard.GetRound());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            final Board finalNextBoard = nextBoard;
            String message = "Syncing " + (finalNextBoard.GetBoardNum());
            Logger.info(message);

            synchronizeStatisticsBoard(nextBoard.GetBoardNum(), b -> {
                // A false or null statistics result ends the run; the statistics entry is removed
                // only after it was sent.
                if (b == null || !b)
                    finishSynchronization(false, callback, false);
                else {
                    CacheController.INSTANCE.get(CacheCodes.Statistics).remove(String.valueOf(finalNextBoard.GetBoardNum()));
                    synchronizeBoardStateHistory(finalNextBoard, b1 -> {
                        // A null result means no History branch existed, and the board goes on; a
                        // failure while the branch still exists ends the run.
                        if ((b1 == null || !b1) && CacheController.INSTANCE.get(CacheCodes.History).exists(finalNextBoard.GetBoardID())) {
                            finishSynchronization(false, callback, false);
                        } else {
                            // The board's History is cleared before its result is sent.
                            CacheController.INSTANCE.get(CacheCodes.History).remove(finalNextBoard.GetBoardID());
                            super.BoardDoneSyncOffline(result, new CommandCallback() {
                                @Override
                                public void Succeeded(byte[] respBytes, int cmdID) {
                                    JSONObject res;
                                    try {
                                        res = new JSONObject(SpinnerServer.ByteArray2String(respBytes));
                                        if (!res.optBoolean("Success")) {
                                            finishSynchronization(false, callback, false);
                                            return;
                                        }
                                        // The head is removed only now, so any earlier failure
                                        // retries the same board.
                                        playedBoardsQueue.poll();
                                        // A not-played board is removed from the Skip board queue
                                        // by its board number, and the branch is deleted once
                                        // empty; if no entry matches, nothing is removed. A played
                                        // board is removed from PlayedBoards instead.
                                        if (finalNextBoard.GetState().isNotPlayed()) {
                                            ServerCache branchCache = CacheController.INSTANCE.get(CacheCodes.Skip);
                                            JSONObject playedBoard = branchCache.get("board");
                                            if (playedBoard != null) {
                                                JSONArray playedBoards = playedBoard.optJSONArray("Queue");
                                                if (playedBoards != null && playedBoards.length() > 0) {
                                                    int i = 0;
                                                    for (i = 0; i < playedBoards.length(); i++) {
                                                        JSONObject entry = playedBoards.optJSONObject(i);
                                                        int boardNum = entry.optInt("BoardNum", 0);

                                                        if (boardNum != 0 && finalNextBoard.GetBoardNum() == boardNum) {
                                                            break;
                                                        }
                                                    }
                                                    if (i >= playedBoards.length()) {
                                                        i = -1;
                                                    }
                                                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT && i != -1) {
                                                        playedBoards.remove(i);
                                                    }
                                                    try {
                                                        playedBoard.put("Queue", playedBoards);
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                    }
                                                    branchCache.put("board", playedBoard, false, false);
                                                    if (playedBoards.length() == 0) {
                                                        branchCache.remove("board");
                                                    }

                                                } else {
                                                    branchCache.remove("board");
                                                }
                                            }
                                        } else {
                                            CacheController.INSTANCE.get(CacheCodes.PlayedBoards).remove(String.valueOf(finalNextBoard.GetBoardNum()));
                                        }

                                        // With isNotDeveloper set, the next board is sent after
                                        // 250 ms through m_Handler rather than from inside this
                                        // callback.
                                        if (isNotDeveloper) {
                                            m_Handler.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    m_Handler.removeCallbacks(this);

                                                    synchronizeNextBoard(removeCache, callback, syncInfoChange);
                                                }
                                            }, 250);
                                        } else
                                            synchronizeNextBoard(removeCache, callback, syncInfoChange);
                                    } catch (JSONException e) {
                                        finishSynchronization(false, callback, false);
                                    }
                                }

                                @Override
                                public boolean Failed(String errorCode, String errorMessage) {
                                    if (isNotDeveloper) {
                                        m_Handler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                m_Handler.removeCallbacks(this);

                                                mSyncFailCounter += 1;
                                                if (mSyncFailCounter < 3) {

                                                    synchronizeNextBoard(removeCache, callback, syncInfoChange);
                                                } else {
                                                    finishSynchronization(false, callback, false);
                                                }
                                            }
                                        }, 250);
                                    } else {
                                        mSyncFailCounter += 1;
                                        if (mSyncFailCounter < 3) {
                                            synchronizeNextBoard(removeCache, callback, syncInfoChange);
                                        } else {
                                            finishSynchronization(false, callback, false);
                                        }
                                    }
                                    return false;
                                }
                            });

                        }
                    });
                }
            });
        } else {
            // After all boards, queued round skips replay first. skipNextRound then handles any
            // session skip once the rounds are done.
            if (CacheController.INSTANCE.get(CacheCodes.Skip).count() > 0) {
                if (CacheController.INSTANCE.get(CacheCodes.Skip).exists("round")) {
                    skipNextRound(removeCache, callback);
                } else if (CacheController.INSTANCE.get(CacheCodes.Skip).exists("session")) {
                    synchronizeSkipSession(removeCache, callback);
                } else {
                    finishSynchronization(removeCache, callback, true);
                }
            } else {
                finishSynchronization(removeCache, callback, true);
            }
        }
    }

    /**
     * Loads the changes that BoardSync queued for the board and sends them in order, skipping
     * entries that are not objects. With no History branch, the callback receives null.
     */
    private void synchronizeBoardStateHistory(Board board, SuccessCallback<Boolean> callback) {
        Queue<JSONObject> boardChanges = new LinkedList<>();
        JSONObject branch = CacheController.INSTANCE.get(CacheCodes.History).get(board.GetBoardID());
        if (branch != null) {
            JSONArray array = branch.optJSONArray("Queue");
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    try {
                        boardChanges.add(array.getJSONObject(i));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            sendNextChange(boardChanges, callback);
        } else {
            if (callback != null)
                callback.success(null);
        }
    }

    /**
     * Sends one change at a time with the game's table ID added, and recurses after each accepted
     * change until the queue is empty, then reports true. A reply without Success true, or one
     * that cannot be parsed, ends the run through finishSynchronization with this callback. A
     * Failed callback resends the same change while the counter is below 3.
     */
    private void sendNextChange(Queue<JSONObject> boardChanges, SuccessCallback<Boolean> callback) {
        if (boardChanges.isEmpty()) {
            if (callback != null)
                callback.success(true);
            return;
        }
        final JSONObject nextChange = boardChanges.peek();
        JSONObject result = mGame.TableIDToJSON(nextChange);
        super.BoardSyncSyncOffline(result, new CommandCallback() {
            @Override
            public void Succeeded(byte[] respBytes, int cmdID) {
                try {
                    JSONObject res = new JSONObject(SpinnerServer.ByteArray2String(respBytes));
                    if (res.optBoolean("Success")) {
                        boardChanges.poll();
                        sendNextChange(boardChanges, callback);
                    } else {
                        finishSynchronization(false, callback, false);
                    }
                } catch (JSONException e1) {
                    finishSynchronization(false, callback, false);
                }
            }

            @Override
            public boolean Failed(String errorCode, String errorMessage) {
                mSyncFailCounter += 1;
                if (mSyncFailCounter < 3) {

                    sendNextChange(boardChanges, callback);
                } else {
                    finishSynchronization(false, callback, false);
                }
                return false;
            }
        });
    }

}
