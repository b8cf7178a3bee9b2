/*
 * Posts one subscriber to a MailChimp list's members endpoint over HTTPS with Basic authentication
 * and reports the outcome to a Callback. addSubscriber runs sendRequest on a one-shot background
 * thread. sendRequest asks the builder for the JSON body, resolves the URL through
 * PreferencesHelper, writes the body and reads the status code. A 200 status calls success. Any
 * other status, any exception and an unknown host become an error message. Both outcomes are
 * posted to the Activity's UI thread.
 */
package com.caltalor.mailchimp;

import android.app.Activity;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.caltalor.utilities.PreferencesHelper;

import org.json.JSONObject;

/**
 * Contains the login details to MailChimp.
 */
class MailChimpServiceImpl implements MailChimpService {

    /**
     * Used both as the host prefix in SERVER_URL and as the suffix of APIKEY, so the two stay
     * consistent.
     */
    private static final String DATA_CENTER = "us3";
    private static final String USER = "example-user";
    private static final String APIKEY = "YOUR_MAILCHIMP_API_KEY-" + DATA_CENTER;
    private static final String LIST_ID = "YOUR_LIST_ID";

    public static final String PROTOCOL = "https://";
    private static final String SERVER_URL =  PROTOCOL + DATA_CENTER + ".api.mailchimp.com/3.0/";

    /**
     * Default members endpoint of the list. sendRequest passes it to
     * PreferencesHelper.getMailChimpAddress, and the URL that call returns is the one actually
     * used.
     */
    private static final String METHOD_ADD_SUB = SERVER_URL + "lists/" + LIST_ID + "/members";

    // Used to run callback
    private Activity act;

    // Creates the JSON body of the request
    private ParamsBuilder builder;

    MailChimpServiceImpl(Activity act, ParamsBuilder paramsBuilder){
        this.act = act;
        builder = paramsBuilder;
    }

    @Override
    public void addSubscriber(final Callback cb){
        // A fresh single-thread executor for each call. shutdown right after submit lets the
        // queued task finish and then ends the thread, so the network work runs off the caller's
        // thread.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.submit(new Runnable() {
            @Override
            public void run() {
                sendRequest(cb);
            }
        });
        executor.shutdown();
    }

    // Try to add a subscriber with specified params and definitions
    private void sendRequest(Callback cb) {
        String jsonParams = builder.createJson();

        try {
            // A malformed address from PreferencesHelper throws here and ends up in the generic
            // error path.
            URL connectServer = new URL(PreferencesHelper.get(act).getMailChimpAddress(METHOD_ADD_SUB));
            HttpURLConnection conAdd = (HttpURLConnection) connectServer.openConnection();
            // Headers have to be set before getOutputStream opens the connection.
            addAuthString(conAdd);
            conAdd.setRequestMethod("POST");
            conAdd.setDoOutput(true);
            conAdd.setDoInput(true);
            // The body is written with the default charset, and closing the writer sends it before
            // the status is read.
            OutputStream os = conAdd.getOutputStream();
            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(os));
            writer.write(jsonParams);
            writer.flush();
            writer.close();
            os.close();
            conAdd.connect();

            int responseCode = conAdd.getResponseCode();

            // Only 200 counts as success. Any other status, including other 2xx codes, goes to the
            // error branch.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                // Run the success callback
                act.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        cb.success("Successfully subscribed");
                    }
                });
            } else {
                // No success, so run the error callback
                InputStream errIn = conAdd.getErrorStream();
                // The error body is read in full and parsed as JSON, and its detail field becomes
                // the exception message passed to error. A body that is not JSON throws a
                // JSONException, and that exception's own message is shown instead.
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(errIn));
                String line;
                String response = "";
                while ((line = reader.readLine()) != null) {
                    response += line;
                }
                reader.close();
                conAdd.disconnect();

                JSONObject json = new JSONObject(response);
                throw new Exception(json.optString("detail"));
            }
        } catch (UnknownHostException unknown) {
            // Caught before the general case so that the user sees a connectivity hint instead of
            // the exception's own text.
            runErrorCallbackInUIThread(cb, new Exception("Please check internet"));
        } catch (Exception e) {
            runErrorCallbackInUIThread(cb, e);
        }
    }

    /**
     * Posts cb.error with the exception's message on the UI thread. The message can be empty; for
     * example, a missing detail field makes optString return "".
     */
    private void runErrorCallbackInUIThread(final Callback cb, final Exception e) {
        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                cb.error(e.getMessage());
            }
        });
    }

    // Username and password for mailchimp
    private void addAuthString(HttpURLConnection conAdd) {
        // HTTP Basic auth: "user:apikey" Base64-encoded after "Basic "; a header value may not end in a line break.
        String authString = USER + ":" + APIKEY;
        String authString2 = "Basic " + Base64.encodeToString(authString.getBytes(), Base64.NO_WRAP);
        conAdd.addRequestProperty("Authorization", authString2);
    }
}
