/*
 * Holds one process-wide BoardSynchronizator, created as a FakeBoardSynchronizator on the first
 * getInstance call.
 */
package com.caltalor.utilities;

public class BoardSyncFactory {

    private static BoardSynchronizator instance;

    private BoardSyncFactory() {

    }

    public static BoardSynchronizator getInstance() {
        if (instance == null) {
            instance = new FakeBoardSynchronizator();
        }

        return instance;
    }
}
