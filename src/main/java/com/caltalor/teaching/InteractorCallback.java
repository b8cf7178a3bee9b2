package com.caltalor.teaching;

import com.caltalor.common_callbacks.SuccessCallback;

/**
 * Callbacks from the teaching screens to the code that runs the game.
 */
public interface InteractorCallback {
    /**
     * The result of the board sync is reported through the given callback.
     */
    void onSyncBoards(SuccessCallback callback);

    void onStopGame();
}
