/*
 * Fetches one table's results from GameServer one board at a time and hands the collected list to
 * the callback. getResults resets the singleton's progress fields and starts a loop that
 * alternates between startLoadingResults and loadBoardResults. Each server reply is filtered by
 * round and table and parsed into a BoardResult. The next board is then posted to the Handler,
 * until mBoard passes mLastBoard and the list is delivered.
 */
package com.caltalor.SpinnerApp.board_results;

import android.os.Handler;

import com.google.gson.Gson;
import com.caltalor.SpinnerApp.GameServer;
import com.caltalor.common_callbacks.SuccessCallback;
import com.caltalor.logging.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResultsRepositoryImpl implements ResultsRepository {

    private static ResultsRepository instance;
    private List<BoardResult> boardsResults = new ArrayList<>();
    private static GameServer server;
    private int mLastBoard = 0;
    private int mBoard = 0;
    private int mRound = 0;
    private int tableNum;
    private Handler mHandler = new Handler();

    private ResultsRepositoryImpl(GameServer server) {
        ResultsRepositoryImpl.server = server;
    }

    /**
     * Returns the single shared instance. Every call replaces the static server with the latest
     * argument, so later requests use the newest GameServer.
     */
    public static ResultsRepository get(GameServer server) {
        if (instance == null) {
            instance = new ResultsRepositoryImpl(server);
        }
        ResultsRepositoryImpl.server = server;
        return instance;
    }

    @Override
    public void getResults(String recordId, int tableNum, int mRound, int mLastBoard,
                           SuccessCallback<List<BoardResult>> callback) {
        this.tableNum = tableNum;
        boardsResults = new ArrayList<>();
        this.mLastBoard = mLastBoard;
        // Boards are numbered from 1. With mLastBoard 0 the callback fires at once with an empty
        // list.
        this.mBoard = 1;
        this.mRound = mRound;
        startLoadingResults(recordId, callback);
    }

    private void loadBoardResults(String recordId, int board, SuccessCallback<List<BoardResult>> callback) {
        server.getPastResults(recordId, board, (json) -> {
            if (json != null) {
                final int thisRoundNumber = json.optInt("RoundNum", 0);
                // An mRound of 0 accepts any round. A reply from a different round adds nothing,
                // but loading still moves on to the next board.
                if (mRound == 0 || thisRoundNumber == mRound) {
                    JSONArray boardsResults = json.optJSONArray("FreqEntry");
                    // A reply that carries RealResult is treated as the only entry, replacing any
                    // FreqEntry array.
                    if (json.has("RealResult")) {
                        boardsResults = new JSONArray();
                        boardsResults.put(json);
                    }

                    if (boardsResults != null) {
                        for (int i = 0; i < boardsResults.length(); i++) {
                            try {
                                JSONObject item = (JSONObject) boardsResults.get(i);

                                // Only the first entry whose TableNum matches is kept, and break
                                // skips the rest. If an entry has a missing or non-numeric
                                // TableNum, getInt throws a JSONException, which is logged before
                                // the scan continues.
                                if (item.getInt("TableNum") == this.tableNum) {
                                    BoardResult boardResult = new Gson().fromJson(item.toString(), BoardResult.class);
                                    boardResult.round = thisRoundNumber;
                                    // When the entry has no board_number, the reply's DistNum is
                                    // used. If that is also absent, the requested board is used,
                                    // e.g. board 7 becomes "7".
                                    if (boardResult.getBoardNumber() == null) {
                                        boardResult.setBoardNumber(json.optString("DistNum", String.valueOf(board)));
                                    }
                                    this.boardsResults.add(boardResult);
                                    break;
                                }
                            } catch (JSONException e) {
                                Logger.exception(e);
                            }
                        }
                    }
                }
            }
            // Runs even when json is null, so a board with no reply is skipped rather than
            // stopping the loop. Posting to the Handler runs the next step on the Handler's
            // thread, whatever thread the server reply arrived on.
            mHandler.post(() -> startLoadingResults(recordId, callback));

        });
    }

    private void startLoadingResults(String recordId, SuccessCallback<List<BoardResult>> callback) {
        if (mBoard <= mLastBoard) {
            loadBoardResults(recordId, mBoard, callback);
            // The increment happens before the posted continuation runs, so the next
            // startLoadingResults call requests the following board.
            mBoard++;
        } else {
            callback.success(boardsResults);
        }
    }
}
