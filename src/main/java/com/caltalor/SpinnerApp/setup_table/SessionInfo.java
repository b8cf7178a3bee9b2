package com.caltalor.SpinnerApp.setup_table;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Serialized response from server for all available sessions
 */

public class SessionInfo
{
    /**
     * All subitems ({@link Session}s)
     */
    @SerializedName("Sessions")
    private List<Session> sessions;

    public List<Session> getSessions()
    {
        // Never returns null: a response without "Sessions" gives a fresh empty list, which is not
        // stored.
        return sessions == null ? new ArrayList<>() : sessions;
    }
}
