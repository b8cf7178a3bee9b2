package com.caltalor.SpinnerApp.ui;

import android.support.v7.app.AppCompatActivity;

import com.caltalor.utilities.ToastHelper;

/**
 * Common base of the app's screens: toasts that may be called from any thread, and whether the
 * screen is in front.
 */
public abstract class BaseActivity extends AppCompatActivity {

    private boolean mVisible = false;

    @Override
    protected void onResume() {
        super.onResume();
        mVisible = true;
    }

    @Override
    protected void onPause() {
        mVisible = false;
        super.onPause();
    }

    /**
     * True between onResume and onPause.
     */
    public boolean isVisible() {
        return mVisible;
    }

    public void toast(String text) {
        ToastHelper.showShort(this, text);
    }

    public void toastLong(String text) {
        ToastHelper.showLong(this, text);
    }
}
