/*
 * Detects whether the local Sugar ORM database still matches its entity classes, and rebuilds it
 * when it does not. check saves a blank row in each of four entity tables, finds it again by the
 * returned id and deletes it, then reports the outcome synchronously through the callback.
 * recreate terminates the Sugar context, drops the tables, initialises the context again and then
 * creates the schema.
 */
package com.caltalor.db;

import android.content.Context;

import com.orm.SchemaGenerator;
import com.orm.SugarRecord;
import com.caltalor.SpinnerApp.board_results.BoardResult;
import com.caltalor.SpinnerApp.entities.Board;
import com.caltalor.utilities.BoardSynchronizator;

public class DbSchemeChecker {

    /**
     * Called exactly once per check: false when all four round trips succeed, true as soon as any
     * step throws.
     */
    public interface Callback {
        void checked(boolean dbCorrupted);
    }

    private DbSchemeChecker() {
    }

    public static void check(Callback callback) {
        try {
            // Touches each table's records
            // to trigger database scheme check
            SugarRecord.findById(Board.class, new Board().save()).delete();
            SugarRecord.findById(LocalBoard.class, new LocalBoard().save()).delete();
            SugarRecord.findById(BoardSynchronizator.BoardStatus.class, new BoardSynchronizator.BoardStatus().save()).delete();
            SugarRecord.findById(BoardResult.class, new BoardResult().save()).delete();

            callback.checked(false);
        } catch (Throwable t) {
            callback.checked(true);
        }
    }

    public static void recreate(Context context) {
        SugarContextWrapper.terminate();

        SchemaGenerator schemaGenerator = new SchemaGenerator(context);
        schemaGenerator.deleteTables(new SugarDbWrapper(context).getDB());

        SugarContextWrapper.init(context);

        schemaGenerator.createDatabase(new SugarDbWrapper(context).getDB());
    }
}
