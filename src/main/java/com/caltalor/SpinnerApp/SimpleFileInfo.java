/*
 * Describes one file as JSON, taking its name, length and modification time from a File at
 * construction. An optional type and ID, a last-batch flag and a size override can be set before
 * calling ToJSON.
 */
package com.caltalor.SpinnerApp;

import com.caltalor.logging.Logger;

import java.io.File;
import java.text.SimpleDateFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class SimpleFileInfo {

    private long Size           = 0;
    private String Name         = "";
    private long LastModified   = 0;
    private String Type         = "";
    private String ID       = "";
    private boolean mLastBatch = true;
    /**
     * Each instance formats with its own formatter.
     */
    private SimpleDateFormat Sdf = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");

    public SimpleFileInfo(File f) {
        // File.lastModified and File.length return 0 for a missing file, so LastModified then
        // formats as the epoch in local time.
        LastModified = f.lastModified();
        Name = f.getName();
        Size = f.length();
    }

    public void SetType(String _type) {
        Type = _type;
    }

    public void SetID(String _ID) {
        ID = _ID;
    }

    public void setLastBatch(boolean lastBatch) {
        this.mLastBatch = lastBatch;
    }

    public void setSize(long _Size) { Size = _Size;}

    public JSONObject ToJSON() {
        return ToJSON(new JSONObject());
    }

    /**
     * Writes into the given object and returns it, so callers can merge into existing JSON. On a
     * JSONException, keys already put are kept.
     */
    public JSONObject ToJSON(JSONObject jobj) {
        try {
            jobj.put("Name", Name);
            jobj.put("Size", Size);
            // The long millisecond value is boxed and formatted as a Number, for example
            // "2024.01.05 14:30:00"-style text.
            jobj.put("LastModified", Sdf.format(LastModified));
            jobj.put("LastBatch", mLastBatch);

            // Type and ID are left out while empty, since both start as "".
            if (!Type.isEmpty())
                jobj.put("Type", Type);

            if (!ID.isEmpty())
                jobj.put("ID", ID);
        } catch (JSONException e) {
            Logger.crit("JSONException: " + e.toString());
        }
        return jobj;
    }
}
