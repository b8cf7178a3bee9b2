/*
 * Sugar ORM entity that stores one Board under a table id. SugarBoardsRepository filters on that
 * id, and DbSchemeChecker uses this table when checking the schema.
 */
package com.caltalor.db;

import com.orm.SugarRecord;
import com.caltalor.SpinnerApp.entities.Board;

public class LocalBoard extends SugarRecord {

    private String tableId;
    private Board board;

    /**
     * Sugar ORM needs this no-argument constructor to build instances when it loads rows.
     */
    public LocalBoard() {
    }

    public LocalBoard(String tableId, Board board) {
        this.tableId = tableId;
        this.board = board;
    }

    public String getTableId() {
        return tableId;
    }

    public void setTableId(String tableId) {
        this.tableId = tableId;
    }

    public Board getBoard() {
        return board;
    }

    public void setBoard(Board board) {
        this.board = board;
    }
}
