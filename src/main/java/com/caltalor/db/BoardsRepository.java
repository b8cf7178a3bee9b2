/*
 * Contract for adding, reading and removing boards grouped under a table id, including fetching
 * the most recent board for a table.
 */
package com.caltalor.db;

import com.caltalor.SpinnerApp.entities.Board;

import java.util.List;

public interface BoardsRepository {

    List<Board> getAllByTableId(String tableId);

    Board getLast(String tableId);

    void removeAllFor(String tableId);

    void add(String tableId, Board board);
    void remove(String tableId, Board board);
    void update(String tableId, Board board);
}
