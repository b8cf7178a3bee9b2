/*
 * A full-screen in-app browser for the URI in the launching intent's data. A progress view is
 * shown until the page reports 100 percent, and then the WebView is made visible. Links load in
 * the same WebView, except mailto links, which are handed to another app. Load errors show a
 * toast. Shortly after creation the action bar is hidden, and then the status bar, through
 * runnables posted to a handler. Back steps through the history. At the first page it asks for
 * confirmation before running the default Back handling.
 */
package com.caltalor.SpinnerApp.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.caltalor.SpinnerApp.R;

public class WebActivity extends AppCompatActivity implements DialogInterface.OnClickListener {

    private WebView wv;
    private View progressView;
    private View mContentView;
    /**
     * Created during construction on the main thread, so the posted runnables run there and can
     * touch views.
     */
    private final Handler mHideHandler = new Handler();
    private final Runnable mHidePart2Runnable = new Runnable() {
        @SuppressLint("InlinedApi")
        @Override
        public void run() {
            // Delayed hiding of the status bar
            mContentView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
    };
    /**
     * hide() removes any pending instance of this runnable, so a queued show cannot undo a hide.
     */
    private final Runnable mShowPart2Runnable = new Runnable() {
        @Override
        public void run() {
            // Delayed display of UI elements
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.show();
            }
        }
    };
    private final Runnable mHideRunnable = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };
    private static final int UI_ANIMATION_DELAY = 300;

    Activity activity = this;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, or the framework throws.
        getWindow().requestFeature(Window.FEATURE_PROGRESS);
        setContentView(R.layout.web_activity);

        progressView = findViewById(R.id.progress_bar);
        mContentView = findViewById(R.id.content_view);
        wv = (WebView)findViewById(R.id.wv);

        wv.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {

                // Only a progress of 100 changes anything: the progress view is removed and the
                // WebView is shown.
                if(progress == 100) {
                    progressView.setVisibility(View.GONE);
                    wv.setVisibility(View.VISIBLE);
                }
            }
        });
        wv.setWebViewClient(new WebViewClient() {
            public void onReceivedError(WebView view, int errorCode,
                                        String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);

                // The same no-internet message is shown for every error code, whatever the actual
                // cause.
                Toast.makeText(WebActivity.this,
                        "No Internet Access" + "\n" +
                                "You do not have Internet Access at" +" this time" +"\n" +
                                "Please enable Internet access",
                        Toast.LENGTH_LONG).show();
            }
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // A mailto link opens through an ACTION_VIEW intent. Every other URL loads here.
                // Both branches return true, so the WebView never handles the link itself.
                if (url != null && url.startsWith("mailto")) {
                    view.getContext().startActivity(
                            new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    return true;
                } else {
                    view.loadUrl(url);
                    return true;
                }
            }
        });

        wv.getSettings().setJavaScriptEnabled(true);

        // The launching intent must carry a data URI, because getData() is dereferenced directly.
        String url = getIntent().getData().toString();
        wv.loadUrl(url);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The action bar is hidden 50 ms after this call, and the status bar 300 ms after that, so
        // about 350 ms in total.
        delayedHide(50);
    }

    private void hide() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        mHideHandler.removeCallbacks(mShowPart2Runnable);
        mHideHandler.postDelayed(mHidePart2Runnable, UI_ANIMATION_DELAY);
    }

    private void delayedHide(int delayMillis) {
        // Removing the pending run first means repeated calls reset the timer instead of stacking
        // several hides.
        mHideHandler.removeCallbacks(mHideRunnable);
        mHideHandler.postDelayed(mHideRunnable, delayMillis);
    }

    @Override
    public void onBackPressed() {
        if (wv.canGoBack()) {
            wv.goBack();
        }
        else {
            AlertDialog.Builder ad = new AlertDialog.Builder(this);

            ad.setTitle("Application Exit");
            ad.setMessage("Do you want to exit this application?");
            // OK routes to this activity's onClick. Cancel has no listener and only dismisses the
            // dialog.
            ad.setPositiveButton(android.R.string.ok, this);
            ad.setNegativeButton(android.R.string.cancel, null);
            ad.show();
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Calls the superclass directly, because calling this class's own onBackPressed would just
        // show the dialog again.
        super.onBackPressed();
    }
}
