/*
 * Stores JSON objects as one file per key inside a directory, and reads, merges and walks them.
 * Callers set the directory with setDir. Every read or write goes through the current file in
 * mFile: the indexed and named get overloads and put first point mFile at a file through setFile,
 * then call get() or update(). update merges the given keys into the file's existing object and
 * rewrites the file, while put with useQueue appends the object to a "Queue" array instead. next
 * walks the files using a stored index until resetIndex or reset is called.
 */
package com.caltalor.SpinnerApp.batch;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerCache {

    /**
     * Position used by next(); it is only cleared by reset and resetIndex.
     */
    private int mIndex = 0;
    protected File mFile = null;
    protected File mDir = null;

    public File getFile() {
        return mFile;
    }

    public void setFile(File pFile) {

        mFile = pFile;

        // Creates missing parent folders and an empty file, so a later get() on it returns an
        // empty object.
        if (!mFile.exists()) {
            try {
                new File(mFile.getParentFile().getAbsolutePath()).mkdirs();
                mFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public File getDir() {
        return mDir;
    }

    public void setDir(File pFile) {
        this.mDir = pFile;

        if (!mDir.exists()) {
            new File(mDir.getParentFile().getAbsolutePath()).mkdirs();
            mDir.mkdirs();
        }
    }

    public JSONObject get() {

        if (mFile == null) {
            return new JSONObject();
        }

        if (!mFile.exists()) {
            return new JSONObject();
        }

        JSONObject object = new JSONObject();

        try {
            BufferedReader reader = new BufferedReader(new FileReader(mFile));

            // The whole file is read in one call into a buffer sized from the file length; a
            // zero-length file leaves the empty object as the result.
            char[] buf = new char[(int) mFile.length()];
            reader.read(buf, 0, buf.length);

            reader.close();

            if (buf.length > 0) {
                object = new JSONObject(String.valueOf(buf));
            }

        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return object;
    }

    public JSONObject get(int pNum) {

        if (mDir == null) {
            return null;
        }

        File[] fileArr = mDir.listFiles();

        // Returns null for an index past the end; the file at a valid index depends on the order
        // that listFiles returns.
        if (pNum >= fileArr.length) {
            return null;
        }

        // Side effect: mFile stays pointed at the chosen file after this read.
        setFile(fileArr[pNum]);
        return get();
    }

    public JSONObject get(String pName) {

        if (mDir == null || pName == null) {
            return null;
        }

        // The name is appended to the directory path as given.
        File file = new File(mDir.getAbsolutePath() + "/" + pName);

        if (file.exists()) {
            setFile(file);
            return get();
        }

        return null;
    }

    public int count() {

        // listFiles returns null when mDir is not a readable directory, which is counted as zero.
        if (mDir != null && mDir.listFiles() != null) {
            return mDir.listFiles().length;
        } else {
            return 0;
        }
    }

    public void put(int pKey, JSONObject pObject, boolean useQueue) {

        if (mDir == null || pObject == null) {
            return;
        }

        put(String.valueOf(pKey), pObject, useQueue);
    }

    public void put(String pKey, JSONObject pObject, boolean useQueue) {

        if (mDir == null || pObject == null) {
            return;
        }

        File file = new File(mDir.getAbsolutePath() + "/" + pKey);

        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setFile(file);

        // Example: with {"Queue":[a]} stored under key "7", put("7", b, true) writes
        // {"Queue":[a,b]}.
        if (useQueue) {
            JSONObject updateObject = get();
            JSONArray queue = updateObject.optJSONArray("Queue");

            if (queue == null) {
                queue = new JSONArray();
            }

            queue.put(pObject);

            try {
                updateObject.put("Queue", queue);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            update(updateObject);
        } else {
            update(pObject);
        }

        // Clears the current file, so a later update() does nothing and exists() returns false
        // until a file is set again.
        mFile = null;
    }

    public void update(JSONObject pObject) {

        if (mFile == null || pObject == null) {
            return;
        }

        try {
            // The old contents must be read before the writer below is opened, because opening a
            // FileWriter empties the file.
            JSONObject object = get();

            BufferedWriter writer = new BufferedWriter(new FileWriter(mFile));
            writer.flush();

            Iterator<String> iterator = pObject.keys();

            while (iterator.hasNext()) {
                String key = iterator.next();

                object.put(key, pObject.get(key));
            }

            writer.write(object.toString());
            writer.close();
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
    }

    public JSONObject next() {

        // Example: with three files, calls return index 0, 1 and 2 and then null until the index
        // is reset.
        if (mIndex < count()) {
            JSONObject object = get(mIndex);

            mIndex++;

            return object;
        }

        return null;
    }

    public JSONObject last() {

        if (count() != 0) {
            return get(count() - 1);
        }

        return null;
    }

    String[] getList() {

        if (mDir == null) {
            return new String[0];
        }

        return mDir.list();
    }

    /**
     * Also clears the directory, so every lookup afterward returns null or zero until setDir is
     * called.
     */
    public void reset() {
        mIndex = 0;
        mFile = null;
        mDir = null;
    }

    public void resetIndex() {
        mIndex = 0;
    }

    public boolean exists() {

        if (mFile == null) {
            return false;
        }

        return mFile.exists();
    }

    public boolean exists(String pKey) {

        if (mDir == null) {
            return false;
        }

        return new File(mDir.getAbsolutePath() + "/" + pKey).exists();
    }
}
