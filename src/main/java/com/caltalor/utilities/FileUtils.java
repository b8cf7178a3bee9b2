package com.caltalor.utilities;

import android.os.Environment;

import com.caltalor.logging.Logger;

import java.io.File;

public class FileUtils {

    /**
     * The public Downloads folder: downloaded APKs and cache backups go here, where the user can
     * reach them.
     */
    public static final File DOWNLOADS_FOLDER = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

    private FileUtils() {
    }

    /**
     * Deletes the folder with everything in it. A null or missing folder is left alone.
     */
    public static void deleteDirectory(File dir) {
        if (dir == null || !dir.exists())
            return;
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory())
                    deleteDirectory(file);
                else
                    file.delete();
            }
        }
        dir.delete();
    }

    /**
     * Deletes a file or a folder, trying again up to the given number of attempts, 10 ms apart,
     * while something else still holds it (the log and cache writers). Returns true once it is
     * gone.
     */
    public static boolean deleteFileWithAttempts(File file, int attempts) {
        for (int i = 0; i < attempts && file.exists(); i++) {
            if (file.isDirectory())
                deleteDirectory(file);
            else
                file.delete();
            if (!file.exists())
                return true;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                break;
            }
        }
        if (file.exists()) {
            Logger.warn("Failed to delete file: " + file.toString());
            return false;
        }
        return true;
    }
}
