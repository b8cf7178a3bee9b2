/*
 * Measures download speed by fetching a fixed bitmap path from a given server on an AsyncTask
 * background thread. The result is given in thousands of bytes per second. Progress, a formatted
 * rate or an error message reach the Callback on the main thread. test() starts a new task on each
 * call, and cancel() acts on the latest one.
 */
package com.caltalor.utilities;

import android.os.AsyncTask;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

public class WifiTest {

    private final String TEST_BMP = "/app/SpeedTest.bmp";
    private String URL = "https://speedtest-host.example" + TEST_BMP;
    private DownloadTestFile task;

    /**
     * Being private, this leaves the server-URL constructor as the only way to create an instance.
     */
    private WifiTest() {
    }

    public WifiTest(String serverUrl) {
        URL = serverUrl + TEST_BMP;
    }

    public void test(Callback callback) {
        task = new DownloadTestFile(callback);
        task.execute();
    }

    public void cancel() {
        // Requires that test() has run, since task is only assigned there. cancel(true) also
        // interrupts the background thread.
        if (!task.isCancelled())
            task.cancel(true);
    }

    private class DownloadTestFile extends AsyncTask<Void, Long, Long> {
        private Callback callback;
        private Throwable error;

        DownloadTestFile(Callback callback) {
            this.callback = callback;
        }


        @Override
        protected Long doInBackground(Void... v) {
            HttpURLConnection urlConnection = null;

            try {
                URL url = new URL(URL);

                // The start time is taken before the connection opens, so connecting and waiting
                // for the response count toward the measured time.
                long startTime = System.nanoTime();
                urlConnection = (HttpURLConnection) url.openConnection();

                // HTTP status 200: the request has succeeded. Success
                if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    error = new Exception("Status code is " + urlConnection.getResponseCode());
                    return null;
                }

                InputStream inputStream = urlConnection.getInputStream();
                if (inputStream != null) {
                    byte[] buff = new byte[1024];
                    long total = 0;
                    int bytesRead;
                    while ((bytesRead = inputStream.read(buff)) != -1) {
                        total += bytesRead;
                        // Checked after each read of up to 1024 bytes. Returning null on cancel
                        // means no success is reported.
                        if (isCancelled()) {
                            return null;
                        }
                        // Publishes the running byte total, not the size of this chunk.
                        publishProgress(total);
                    }
                    if (urlConnection != null) {
                        urlConnection.disconnect();
                    }

                    // Integer division turns bytes into whole thousands; for example, 5,000,999
                    // becomes 5000.
                    total /= 1000;

                    long endTime = System.nanoTime();
                    //Divide on 10^9 to get exact value in seconds, because time measured in nanoseconds
                    double timeInSeconds = (endTime - startTime) / 1e9;

                    // Fractional seconds are used, so short downloads are rated too. Example:
                    // 5,000,000 bytes in 2.4 s gives 5000 / 2.4, about 2083 KB/s.
                    return timeInSeconds > 0 ? Math.round(total / timeInSeconds) : 0L;

                } else {
                    return null;
                }
            } catch (Throwable t) {
                // Any failure, including a malformed URL or an I/O error, is kept so onPostExecute
                // can report it from the null result.
                error = t;
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(Long... values) {
            super.onProgressUpdate(values);
            // The callback receives the running total divided by 1000, in thousands of bytes.
            callback.progress(values[0]/1000);
        }

        @Override
        protected void onPostExecute(Long lengthOfFile) {
            super.onPostExecute(lengthOfFile);

            // A null result with no error reports nothing to the callback.
            if (lengthOfFile != null)
                callback.success(prepareFormattedMessage(lengthOfFile));
            else if (error != null)
                callback.error(null != error.getMessage() ? error.getMessage() : error.toString());
        }

        /**
         * The argument is a rate in thousands of bytes per second, not a length. For example, 2083
         * gives "2.1 MB/s" and 850 gives "850 KB/s". The default locale may print a comma as the
         * decimal separator.
         */
        private String prepareFormattedMessage(long lengthOfFile) {
            String formattedString;
            if (lengthOfFile > 1000)
                formattedString = String.format(Locale.getDefault(), "%.1f MB/s", lengthOfFile / 1000.0);
            else
                formattedString = String.format(Locale.getDefault(), "%d KB/s", lengthOfFile);
            return formattedString;
        }
    }

    /**
     * AsyncTask calls these methods on the main thread.
     */
    public interface Callback {
        void progress(long downloadedBytes);

        void success(String message);

        void error(String e);
    }

}
