package com.caltalor.utilities;

/**
 * Visitor over a table's records; returning true stops the walk.
 */
public interface BoardStatusCollector {
    boolean visit(BoardSynchronizator.BoardStatus boardStatus);
}
