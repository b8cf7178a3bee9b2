/*
 * Holds a wait's done flag, info text and poll delay (UserWait keeps one of these) and reads and
 * writes them as JSON. The poll delay is carried as a string.
 */
package com.caltalor.SpinnerApp.entities;

import com.caltalor.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class WaitStatus {
    private boolean WaitDone = false;
    private String InfoText = "";
    private int PollDelay = 5000;

    public JSONObject ToJSON(JSONObject status) {
        try {
            status.put("WaitDone", WaitDone);
            status.put("InfoText", InfoText);
            // Written as a string, so 5000 becomes "5000"; FromJSON parses it back to a number.
            status.put("PollDelay", Integer.toString(PollDelay));

        } catch (JSONException j) {
            Logger.crit("JSONException: " + j.toString());
        }
        return status;
    }

    public boolean FromJSON(JSONObject status) {
        try {
            if (status == null) {
                return false;
            }
            WaitDone = status.optBoolean("WaitDone", false);
            InfoText = status.optString("InfoText", "");
            String pd = status.optString("PollDelay", "");
            // A missing or empty PollDelay gives 0, not the 5000 default. Non-numeric text makes
            // parseInt throw, so the method returns false after WaitDone and InfoText have already
            // been overwritten.
            if (pd.isEmpty()) {
                PollDelay = 0;
            } else {
                PollDelay = Integer.parseInt(pd);
            }
            return true;
        } catch (Exception e) {
            Logger.crit("Exception: " + e.toString());
            return false;
        }

    }


    public boolean IsWaitDone() {
        return WaitDone;
    }

    public String GetInfoText() {
        return InfoText;
    }

    public void SetWaitDone(boolean done) {
        WaitDone = done;
    }

    public int GetPollDelay() {
        return PollDelay;
    }

    public void setPollDelay(int pollDelay) {
        this.PollDelay = pollDelay;
    }

    public void SetInfoText(String text) {
        InfoText = text;
    }
}
