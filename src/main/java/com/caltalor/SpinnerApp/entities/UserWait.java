/*
 * Tracks one wait: its ID, its display text, whether it is a server wait and whether cards are
 * held, plus the WaitStatus that carries the done flag, info text and poll delay. startWait sets
 * the hold and server flags, clears the done flag and picks a poll delay. stopWait releases the
 * cards, clears both texts and marks the status done. toJson and FromJSON carry the four plain
 * fields but not the WaitStatus.
 */
package com.caltalor.SpinnerApp.entities;

import com.caltalor.logging.Logger;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class UserWait implements Serializable
{

    private String WaitText = "";
    private String WaitID = "";
    private boolean ServerWait = false;
    private boolean HoldCards = false;
    private WaitStatus Status = new WaitStatus();



    /**
     * WaitID is left out when it is null or empty, so the receiver sees no key rather than an
     * empty ID.
     */
    public JSONObject toJson() {
        JSONObject obj = new JSONObject();
        try {
            if (WaitID !=null && ( !WaitID.isEmpty())) {
                obj.put("WaitID" , WaitID);
            }
            obj.put("WaitText", WaitText);
            obj.put("ServerWait", ServerWait);
            obj.put("HoldCards", HoldCards);

        } catch ( JSONException j ) {
            Logger.crit("JSONException: " + j.toString());
        }
        return obj;
    }

    public boolean FromJSON(JSONObject serverFlash) {
        if (serverFlash == null) {
            return false;
        }
        Logger.info("UserWait: " + serverFlash.toString());

        try {
            // A missing WaitID becomes an empty string and is only logged, not rejected. The other
            // keys fall back to an empty string or false when they are absent.
            WaitID = serverFlash.optString("WaitID", "");
            if (WaitID.isEmpty()) {
                Logger.crit("WAITID is EMPTY");
            }
            WaitText = serverFlash.optString("WaitText");
            ServerWait = serverFlash.optBoolean("ServerWait");
            HoldCards = serverFlash.optBoolean("HoldCards");
            return true;
        } catch (Exception e) {
            Logger.crit("Exception: " + e.toString());
            return false;
        }
    }

    public String GetWaitID()
    {
        return WaitID;
    }
    public String GetWaitText()
    {
        return WaitText;
    }
    public boolean IsServerWait() { return ServerWait; }

    /**
     * Any wait that is not a server wait counts as a user wait.
     */
    public boolean IsUserWait () { return !IsServerWait(); }

    public boolean IsHoldCards() { return HoldCards; }

    public WaitStatus GetStatus() { return Status; }

    /**
     * ServerWait and WaitID are left as they are, so IsServerWait still returns its last value
     * after the wait stops.
     */
    public void stopWait() {
        HoldCards = false;
        WaitText = "";
        Status.SetWaitDone(true);
        Status.SetInfoText("");
    }

    public void startWait(int round) {
        // Round 1 reads "Wait for game start"; round 3 gives "Wait for start of round 3".
        if (1 == round) {
            WaitText = "Wait for game start";
        } else {
            WaitText = "Wait for start of round " + round;
        }
        HoldCards = true;
        ServerWait = true;
        Status.SetWaitDone(false);
        Status.setPollDelay(5000);
    }

    /**
     * This variant sets no text, so WaitText keeps its current value. The poll delay is 2000
     * instead of the 5000 used for a round wait.
     */
    public void startWait() {
        HoldCards = true;
        ServerWait = true;
        Status.SetWaitDone(false);
        Status.setPollDelay(2000);
    }

    public void setWaitID(String waitID) {
        WaitID = waitID;
    }

    public void setHoldCards(boolean holdCards) {
        this.HoldCards = holdCards;
    }
}
