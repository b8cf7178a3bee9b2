/*
 * Declares an asynchronous fetch of one table's board results for a round, delivered through a
 * callback.
 */
package com.caltalor.SpinnerApp.board_results;

import com.caltalor.common_callbacks.SuccessCallback;

import java.util.List;

public interface ResultsRepository {
    void getResults(String recordId, int tableNum, int mRound, int mLastBoard,
                    SuccessCallback<List<BoardResult>> callback);
}
