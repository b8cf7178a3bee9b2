/*
 * A WebView chrome client that keeps the game activity it is given and swallows page console
 * output.
 */
package com.caltalor.SpinnerApp;

import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.caltalor.SpinnerApp.ui.GameActivity;

public class MyWebChromeClient extends WebChromeClient {

    private GameActivity gameActivity;

    public MyWebChromeClient(GameActivity gameActivity) {
        super();
        this.gameActivity = gameActivity;
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage cm) {
        // Returning true reports the console message as handled, so WebView does not log it
        // itself.
        return true;
    }

    @Override
    public void onProgressChanged(WebView view, int progress) {
    }
}
