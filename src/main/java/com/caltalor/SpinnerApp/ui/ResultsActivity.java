/*
 * Shows a web page full-screen, by default a local results page from the app's assets, or the page
 * named by the "URL" intent extra when one is given. While the page runs, a bound
 * SpinnerServiceConnection supplies a web API URL, which page script reads through a JavaScript
 * bridge named "App". The Back key walks the WebView history before finishing the activity.
 * WebView history is saved into the instance bundle and restored on recreation. onDestroy unbinds
 * the service and destroys the WebView. A nested dialog fragment sends its OK and Cancel clicks
 * back into the activity together with a game action code.
 */
package com.caltalor.SpinnerApp.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.caltalor.SpinnerApp.R;
import com.caltalor.SpinnerApp.SpinnerServiceConnection;
import com.caltalor.logging.LogLevel;
import com.caltalor.logging.Logger;
import com.caltalor.utilities.utils;

public class ResultsActivity extends Activity {

    private WebView webView = null;
    private SpinnerServiceConnection m_SpinnerServiceCon = new SpinnerServiceConnection();
    /**
     * Page to load on a fresh start; set once in onCreate from the intent extra or the built-in
     * default.
     */
    private String m_url = "";
    /**
     * Stays empty until the service first connects. It keeps its last value after a disconnect,
     * because the disconnect branch does not clear it.
     */
    private String m_WepSpiUrl = "";

    /**
     * Game action code carried by UserDialog; only this code makes the positive button finish the
     * activity.
     */
    final static int GAMEACTION_STOP = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.dev("onCreate");
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        String tmpUrl = "file:///android_asset/www/results.html?SessionID=1&Board=1&Round=1&Pair=1&PairSelect=1";

        // The two-argument getString returns the built-in asset URL when the extras have no "URL"
        // key.
        tmpUrl = extras.getString("URL",tmpUrl);
        m_url = tmpUrl;

        android.app.ActionBar actionBar = getActionBar();
        if(actionBar != null)
            actionBar.hide();

        m_SpinnerServiceCon.SetChangeCallBack(new SpinnerServiceConnection.ChangeCallback() {
            @Override
            public void OnConnectionChange() {
                if(m_SpinnerServiceCon.IsServiceConnected()){
                    Logger.dev("----SpinnerServiceCon CONNECT");
                    // Copies the service's URL on each connect, so GetServerUrl returns whatever
                    // was current at the last connection.
                    m_WepSpiUrl =  m_SpinnerServiceCon.GetService().GetWepApiUrl();
                }
                else
                    Logger.dev("----SpinnerServiceCon DISCONNECT");
            }
        });
        m_SpinnerServiceCon.BindService(this);

        setContentView(R.layout.webview);

        if (webView ==  null)
            webView = (WebView) findViewById(R.id.webView1);
        JSInterface jsiObj = new JSInterface();
        webView.setBackgroundColor(0xFF000000);
        // The bridge is registered before any loadUrl call, so the object is already present when
        // the first page runs its script.
        webView.addJavascriptInterface(jsiObj, "App");
        webView.getSettings().setJavaScriptEnabled(true);
        MyWebViewClient jsi = new MyWebViewClient();
        // The client loads every link navigation inside this WebView instead of passing it to
        // another app.
        webView.setWebViewClient(jsi);
        // On a fresh start m_url is loaded. On recreation the saved WebView state is restored.
        if(savedInstanceState == null) {
            // On a fresh start m_url is loaded. On recreation the saved WebView state is restored.
            webView.loadUrl(m_url);
        }
        else
            webView.restoreState(savedInstanceState);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the down event of the Back key is handled. Returning true consumes it, so the
        // default Back handling never runs for it.
        if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                (keyCode == KeyEvent.KEYCODE_BACK))
        {
            if (webView.canGoBack()){
                webView.goBack();
            }
            else
                finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Logger.dev("onConfigurationChanged  " + newConfig.toString());
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState){
        Logger.dev("onRestoreInstanceState");
        super.onRestoreInstanceState(savedInstanceState);
        // webView was already assigned in onCreate, which runs before this callback, so in normal
        // order the same history is restored here a second time.
        if ((savedInstanceState != null) && (webView != null)) {
            Logger.dev("webView.restoreState");
            webView.restoreState(savedInstanceState);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        Logger.dev("onSaveInstanceState");
        super.onSaveInstanceState(savedInstanceState);
        if ((savedInstanceState != null) && (webView != null)) {
            Logger.dev("webView.saveState");
            // Writes the WebView's history into the same bundle that onCreate and
            // onRestoreInstanceState read back.
            webView.saveState(savedInstanceState);
        }
    }

    @Override
    public void onResume() {
        Logger.dev("onResume");
        super.onResume();
    }

    @Override
    public void onPause() {
        Logger.dev("onPause");
        super.onPause();
    }

    @Override
    protected void onStop(){
        Logger.dev("onStop");
        super.onStop();
    }

    @Override
    protected void onStart(){
        Logger.dev("onStart");
        super.onStart();
    }

    @Override
    protected void onRestart(){
        Logger.dev("onRestart");
        super.onRestart();
    }

    @Override
    public void onDestroy() {
        Logger.dev("onDestroy");
        super.onDestroy();

        // Unbinding happens before the WebView is torn down. The callback set in onCreate then
        // stops updating m_WepSpiUrl.
        m_SpinnerServiceCon.UnbindService(this);

        if (webView != null){
            webView.destroy();
            webView = null;
        }
    }

    private class JSInterface {
        /**
         * Page script calls this as App.GetServerUrl(). Only methods with this annotation are
         * visible to script.
         */
        @JavascriptInterface
        public String GetServerUrl(){
            return(m_WepSpiUrl);
        }
    }

    private void UserDialogPositiveClick(int gameAction)
    {
        Logger.dev("UserDialogPositiveClick: " + gameAction);
        // Codes other than GAMEACTION_STOP are only logged.
        switch (gameAction) {
            case GAMEACTION_STOP:
                finish();
                break;
        }
    }

    private void UserDialogNegativeClick(int gameAction)
    {
        Logger.dev("UserDialogNegativeClick: " + gameAction );
    }

    public static class UserDialog extends DialogFragment {

        /**
         * Title, message and action are kept in the fragment arguments, so they survive the
         * fragment being recreated by the framework.
         */
        public static UserDialog newInstance(String title, String msg, int gameAction) {
            Logger.info("AlertDialogFragment newInstance");
            UserDialog frag = new UserDialog();
            Bundle args = new Bundle();

            args.putInt("GameAction", gameAction);
            args.putString("Title", title);
            args.putString("Msg", msg);
            frag.setArguments(args);

            return frag;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Logger.info("AlertDialogFragment onCreateDialog");

            AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                    .setIcon(R.drawable.ic_launcher_dark)
                    .setTitle(getArguments().getString("Title", ""))
                    .setMessage(getArguments().getString("Msg", ""))
                    .setPositiveButton("OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    ((ResultsActivity)getActivity()).UserDialogPositiveClick(getArguments().getInt("GameAction", 0));
                                }
                            }
                    )
                    .setNegativeButton("Cancel",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    ((ResultsActivity)getActivity()).UserDialogNegativeClick(getArguments().getInt("GameAction", 0));
                                }
                            }
                    )
                    .create();

            return utils.customizeDialogDivider(alertDialog);
        }
    }

    private class MyWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Logger.dev("shouldOverrideUrlLoading: " + url);
            // Loading the URL here and returning true keeps every navigation inside this WebView.
            view.loadUrl(url);
            return true;
        }

        public void onPageFinished(WebView view, String url) {
            Logger.dev("onPageFinished " + url);
        }
    }

    private class MyWebChromeClient extends WebChromeClient {


        @Override
        public void onProgressChanged(WebView view, int progress) {
            Logger.dev("onProgressChanged "+Integer.toString(progress));
        }

        public boolean onConsoleMessage(ConsoleMessage cm) {

            // Maps page console levels to log levels: DEBUG, LOG and TIP go to DEV, WARNING goes
            // to WARNING, and ERROR goes to CRIT and also finishes the activity.
            switch (cm.messageLevel()) {
                case DEBUG:
                    Logger.forward(LogLevel.DEV, cm.sourceId(), cm.lineNumber(), cm.message());
                    break;
                case LOG:
                    Logger.forward(LogLevel.DEV, cm.sourceId(), cm.lineNumber(), cm.message());
                    break;
                case TIP:
                    Logger.forward(LogLevel.DEV, cm.sourceId(), cm.lineNumber(), cm.message());
                    break;
                case WARNING:
                    Logger.forward(LogLevel.WARNING, cm.sourceId(), cm.lineNumber(), cm.message());
                    break;
                case ERROR:
                    Logger.forward(LogLevel.CRIT, cm.sourceId(), cm.lineNumber(), cm.message());
                    finish();
                    break;
            }

            // Returning true marks the message as handled by this client.
            return true;
        }
    }
}
