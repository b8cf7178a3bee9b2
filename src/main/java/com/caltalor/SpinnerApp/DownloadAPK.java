/*
 * Downloads the URL passed to execute into FileUtils.DOWNLOADS_FOLDER as DealerNewApp.apk on a
 * background thread. While it runs, DownloadAPKDialog shows the percent done, and an InstallDialog
 * follows if the download succeeds. The dialog must exist before progress arrives, because
 * onProgressUpdate and onPostExecute use the field without a null check.
 */
package com.caltalor.SpinnerApp;

import android.app.Activity;
import android.os.AsyncTask;

import com.caltalor.SpinnerApp.dialog.InstallDialog;
import com.caltalor.logging.Logger;
import com.caltalor.utilities.FileUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class DownloadAPK extends AsyncTask<String, String, String> {

    DownloadAPKDialog dialog;
    Activity activity;

    public DownloadAPK(Activity a)
    {
        activity = a;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // onPreExecute runs on the UI thread, where runOnUiThread runs the action at once. So
        // dialog is assigned before doInBackground starts.
        activity.runOnUiThread(() -> {
            dialog = new DownloadAPKDialog();
            dialog.show(activity.getFragmentManager(), "DownloadAPKDialog");
        });
    }

    @Override
    protected String doInBackground(String... f_url) {
        InputStream input = null;
        OutputStream output = null;
        try {
            URL url = new URL(f_url[0]);
            URLConnection conection = url.openConnection();
            conection.connect();

            // This is -1 when the server sends no length, and then no progress is published.
            int lengthOfFile = conection.getContentLength();

            // download the file
            input = new BufferedInputStream(url.openStream(),
                    8192);

            File apk = new File(FileUtils.DOWNLOADS_FOLDER, "DealerNewApp" +  ".apk");

            output = new FileOutputStream(apk);

            byte data[] = new byte[1024];

            long total = 0;

            int count;
            while ((count = input.read(data)) != -1) {
                total += count;
                if (lengthOfFile > 0) {
                    // total is a long, so total*100 cannot overflow. For example, 524288 bytes of
                    // 2097152 gives 25.
                    publishProgress(""+(int)((total*100)/lengthOfFile));
                }
                output.write(data, 0, count);
            }

            output.flush();

            output.close();
            input.close();
            // The path is returned only on success. Any exception is logged and the method returns
            // null.
            return apk.getAbsolutePath();
        } catch (Exception e) {
            Logger.crit("Error: " + e.getMessage());
        } finally {
            // On the success path the streams were already closed above; errors from closing them
            // again are ignored.
            try {
                if (output != null) output.close();
            } catch (Exception ignored) {
            }
            try {
                if (input != null) input.close();
            } catch (Exception ignored) {
            }
        }

        return null;
    }

    @Override
    protected void onProgressUpdate(String... progress) {
        dialog.setProgress(Integer.parseInt(progress[0]));
    }

    @Override
    protected void onPostExecute(String file_url) {
        dialog.dismiss();

        if (file_url == null) {
            return;
        }

        // Shown only when a path came back; the path itself is not handed to the dialog.
        InstallDialog install = new InstallDialog();
        install.show(activity.getFragmentManager(), "InstallDialog");
    }
}
