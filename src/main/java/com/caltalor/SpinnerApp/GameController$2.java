package com.caltalor.SpinnerApp;

import com.caltalor.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Callback for a wait-status poll. Each success schedules the next WaitPoll on m_Handler until
 * m_WaitPollRunning is cleared.
 */
class GameController$2
implements SpinnerServer.CommandCallback {
    final GameController controller;

    GameController$2(GameController gameController) {
        this.controller = gameController;
    }

    public void Succeeded(byte[] reply, int cmdid) {
        Logger.dev("Get Wait succeeded " + reply.length);
        this.controller.GameCommandSucceeded();
        int pollDelay;
        Object object = this.controller.m_GameLock;
        // Board and wait status are read under m_GameLock. Only the delay is copied out, so the
        // next poll is scheduled outside the lock.
        synchronized (object) {
            if (!GameController.mGame.GetCurrentBoard().HasWait()) {
                Logger.crit("Got wait reply, but board has no wait!");
                this.controller.m_WaitPollRunning = false;
                return;
            }
            try {
                // A reply that fails to parse is only logged. The status from the last good reply
                // stays and is still checked below.
                if (!GameController.mGame.GetCurrentBoard().GetWait().GetStatus().FromJSON(new JSONObject(SpinnerServer.ByteArray2String(reply)))) {
                    Logger.warn("Error reading WaitStatus");
                }
            }
            catch (JSONException e) {
                Logger.crit("JSONException: " + e.toString());
                Logger.warn("Error reading WaitStatus");
            }
            if (GameController.mGame.GetCurrentBoard().GetWait().GetStatus().IsWaitDone()) {
                this.controller.WaitDone(GameController.mGame.GetCurrentBoard().GetBoardNum());
                this.controller.m_WaitPollRunning = false;
            }
            pollDelay = GameController.mGame.GetCurrentBoard().GetWait().GetStatus().GetPollDelay();
        }
        // Delays under 1000 ms are raised to 1000, so a status delay of 0 polls again after 1 s.
        // The warning shows only while polling continues.
        if (pollDelay < 1000) {
            if (this.controller.m_WaitPollRunning) {
                Logger.warn("PollDelay is " + pollDelay);
            }
            pollDelay = 1000;
        }
        if (this.controller.m_WaitPollRunning) {
            Logger.dev("Next WaitPoll in " + pollDelay + "ms");
            this.controller.m_Handler.postDelayed(new Runnable(){

                @Override
                public void run() {
                    controller.m_Handler.removeCallbacks(this);
                    controller.WaitPoll();
                }
            }, (long)pollDelay);
        }
    }

    public boolean Failed(String errorcode, String errormessage) {
        Logger.warn("Get Wait failed: " + errormessage);
        // Online-only mode retries after 5 s, and GameCommandFailed decides the return value.
        // Otherwise offline mode starts, the 5 s retry is scheduled from its completion, and false
        // is returned.
        if (this.controller.mService.isUseOnlyOnline()) {
            if (this.controller.m_WaitPollRunning) {
                Logger.dev("Next WaitPoll in 5000 ms");
                this.controller.m_Handler.postDelayed(new Runnable(){

                    @Override
                    public void run() {
                        controller.m_Handler.removeCallbacks(this);
                        controller.WaitPoll();
                    }
                }, 5000L);
            }
            return this.controller.GameCommandFailed();
        }
        this.controller.mService.startOfflineMode(() -> {
            if (this.controller.m_WaitPollRunning) {
                Logger.dev("Next WaitPoll in 5000 ms");
                this.controller.m_Handler.postDelayed(new Runnable(){

                    @Override
                    public void run() {
                        controller.m_Handler.removeCallbacks(this);
                        controller.WaitPoll();
                    }
                }, 5000L);
            }
        });
        return false;
    }
}
