package com.caltalor.SpinnerApp.ui;

import android.os.Bundle;

import com.caltalor.AppPage;
import com.caltalor.AppPageInstance;
import com.caltalor.SpinnerApp.R;

/**
 * Plain help screen, opened by the main screen's Help button.
 */
public class HelpActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Marks the Help page as current. onDestroy sets it back to Main.
        AppPageInstance.INSTANCE.setPage(AppPage.Help);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        setTitle(R.string.help_screen_title);
    }

    @Override
    protected void onDestroy() {
        AppPageInstance.INSTANCE.setPage(AppPage.Main);
        super.onDestroy();
    }
}
