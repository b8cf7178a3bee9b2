/*
 * BoardsRepository backed by LocalBoard rows in Sugar ORM. Reads and deletes filter on the table
 * id column, and getLast builds on getAllByTableId.
 */
package com.caltalor.db;

import android.support.annotation.Nullable;
import android.util.Log;

import com.orm.SugarRecord;
import com.caltalor.SpinnerApp.entities.Board;

import java.util.ArrayList;
import java.util.List;

public class SugarBoardsRepository implements BoardsRepository {

    /**
     * Takes the table id as its single bound argument.
     */
    private static final String WHERE_TABLE_ID = "table_Id=?";

    @Override
    public void add(String tableId, Board board) {

    }

    @Override
    public void remove(String tableId, Board board) {

    }

    @Override
    public void update(String tableId, Board board) {

    }

    @Override
    public List<Board> getAllByTableId(String tableId) {
        // No ordering is requested, so rows come back in the order the query returns them, and
        // each one is unwrapped to its Board.
        List<LocalBoard> all = SugarRecord.find(LocalBoard.class, WHERE_TABLE_ID, tableId);
        List<Board> boards = new ArrayList<>();
        for (LocalBoard localBoard : all) {
            boards.add(localBoard.getBoard());
        }
        // The method returns a list even when nothing matched.
        if (!boards.isEmpty()) {
            return boards;
        }
        return new ArrayList<>();
    }

    /**
     * Returns null when the table id has no boards, otherwise the last element of getAllByTableId.
     * For example, three stored rows give back the third one.
     */
    @Nullable
    @Override
    public Board getLast(String tableId) {
        List<Board> boards = getAllByTableId(tableId);
        if (!boards.isEmpty()){
            return boards.get(boards.size() - 1);
        }
        return null;
    }

    @Override
    public void removeAllFor(String tableId) {
        // deleteAll returns the number of removed rows, and that number is logged at debug level.
        int count = SugarRecord.deleteAll(LocalBoard.class, WHERE_TABLE_ID, tableId);
        Log.d("SugarBoardsRepository", "removeAllFor: removed " + count + " boards");
    }
}
