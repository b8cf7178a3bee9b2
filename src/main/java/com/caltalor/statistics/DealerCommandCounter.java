/*
 * Process-wide singleton that counts how often each dealer command code is logged, split into
 * successes and failures. log updates the three counters under the object's lock. writeToFile
 * emits a summary through Logger.communication and then clears the counters, so each summary
 * covers only the calls since the previous write. The constructor also prepares a file under the
 * app's files directory, whose handle getFile exposes.
 */
package com.caltalor.statistics;

import android.util.SparseIntArray;

import com.caltalor.SpinnerApp.SpinnerApp;
import com.caltalor.logging.Logger;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class DealerCommandCounter {
    /**
     * Created eagerly when the class loads, so the application returned by SpinnerApp.get() must
     * exist by first use.
     */
    private static DealerCommandCounter instance = new DealerCommandCounter();
    private SparseIntArray stats;
    private SparseIntArray statsSuccess;
    private SparseIntArray statsNotSuccess;
    private SimpleDateFormat dateFormat;
    private File file;

    private DealerCommandCounter() {
        dateFormat = new SimpleDateFormat("dd.yy.MM-HH:mm:ss", Locale.getDefault());
        stats = new SparseIntArray();
        statsSuccess = new SparseIntArray();
        statsNotSuccess = new SparseIntArray();
        // An IOException is only printed, and getFile may then return a file that was not created.
        try {
            initFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static DealerCommandCounter get() {
        return instance;
    }

    private synchronized void reset() {
        stats = new SparseIntArray();
        statsSuccess = new SparseIntArray();
        statsNotSuccess = new SparseIntArray();
    }

    public synchronized void log(int command, boolean success) {
        // SparseIntArray.get returns 0 for an absent key, so the first call stores 1. append falls
        // back to put when the key is not above the largest stored key, so existing counts are
        // updated in place.
        stats.append(command, stats.get(command) + 1);
        if (success) statsSuccess.append(command, statsSuccess.get(command) + 1);
        else statsNotSuccess.append(command, statsNotSuccess.get(command) + 1);
    }

    public synchronized void writeToFile () {
        if (stats.size() == 0) return;
        Logger.communication(prepareContent() + "\n");
        reset();
    }

    private void initFile() throws IOException {
        if (file == null) {
            file = new File(SpinnerApp.get().getFilesDir() + "/comlogs/dealer_command_log.txt");
            // mkdir creates only the comlogs directory itself and relies on the files directory
            // already existing.
            file.getParentFile().mkdir();
            if (!file.exists()) {
                file.createNewFile();
            }
        }
    }

    public File getFile() {
        return file;
    }

    private String prepareContent() {
        StringBuilder sb = new StringBuilder();
        int value, valueSuccess, valueNotSuccess;
        // Writes one line per command in ascending key order, as key : total/success/failure.
        // Command 5 logged three times with two successes gives 5 : 3/2/1.
        for (int i = 0; i < stats.size(); i++) {
            int key = stats.keyAt(i);
            value = stats.get(key);
            valueSuccess = statsSuccess.get(key);
            valueNotSuccess = statsNotSuccess.get(key);
            sb.append(key).append(" : ").append(value).append("/")
                    .append(valueSuccess).append("/").append(valueNotSuccess)
                    .append('\n');

        }
        return sb.toString();
    }
}
