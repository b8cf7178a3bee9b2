/*
 * Screen for a quick tournament: it reads a name, a game type from a radio group and a table
 * count, checks them, and sends the request through the bound service's control server. The game
 * type drives the table field, fixing it for the one- and two-table games. The service is bound
 * from onCreate to onDestroy, and a tap on Create does nothing until that binding is connected.
 * Success closes the screen; failure brings the Create button back so the user can try again.
 */
package com.caltalor.SpinnerApp.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.caltalor.AppPage;
import com.caltalor.AppPageInstance;
import com.caltalor.SpinnerApp.FastAndEasy;
import com.caltalor.SpinnerApp.R;
import com.caltalor.SpinnerApp.SpinnerServiceConnection;
import com.caltalor.logging.Logger;

/**
 * Creates a quick tournament on the game server (ControlServer.createTournament). The table is
 * then linked to it as to any other tournament, through Setup table.
 */
public class FastAndEasyActivity extends BaseActivity {

    /**
     * Bound in onCreate and unbound in onDestroy; createTournament checks IsServiceConnected
     * before it calls GetService.
     */
    private final SpinnerServiceConnection m_SpinnerServiceCon = new SpinnerServiceConnection();

    private EditText mName;
    private RadioGroup mGameType;
    private EditText mTables;
    private View mCreate;
    private View mProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Marks the Fast & Easy page as current. onDestroy sets it back to Main.
        AppPageInstance.INSTANCE.setPage(AppPage.FastEasy);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fast_and_easy);
        setTitle(R.string.fast_easy_title);

        mName = findViewById(R.id.et_tournament_name);
        mGameType = findViewById(R.id.rg_game_type);
        mTables = findViewById(R.id.et_tables);
        mCreate = findViewById(R.id.bt_create_tournament);
        mProgress = findViewById(R.id.create_progress);

        mGameType.setOnCheckedChangeListener((group, checkedId) -> onGameTypeChanged(checkedId));
        // The listener fires only on later changes, so it is called once here for the button the
        // layout checked at start; with nothing checked the id is -1 and the field stays editable.
        onGameTypeChanged(mGameType.getCheckedRadioButtonId());
        mCreate.setOnClickListener(view -> createTournament());

        m_SpinnerServiceCon.BindService(this);
    }

    @Override
    protected void onDestroy() {
        AppPageInstance.INSTANCE.setPage(AppPage.Main);
        m_SpinnerServiceCon.UnbindService(this);
        super.onDestroy();
    }

    /**
     * The one- and two-table games fix the number of tables; the others ask for it.
     */
    private void onGameTypeChanged(int checkedId) {
        if (checkedId == R.id.rb_one_table) {
            mTables.setText("1");
            mTables.setEnabled(false);
        } else if (checkedId == R.id.rb_two_tables) {
            mTables.setText("2");
            mTables.setEnabled(false);
        } else {
            mTables.setEnabled(true);
        }
    }

    private int getGameType() {
        int checkedId = mGameType.getCheckedRadioButtonId();
        if (checkedId == R.id.rb_two_tables)
            return FastAndEasy.TwoTables;
        if (checkedId == R.id.rb_individual)
            return FastAndEasy.Indi;
        if (checkedId == R.id.rb_individual_ref)
            return FastAndEasy.IndiRef;
        if (checkedId == R.id.rb_ref)
            return FastAndEasy.Ref;
        // Also the result when no button is checked (-1) or the id is not one of the four above.
        return FastAndEasy.OneTable;
    }

    private void createTournament() {
        if (!m_SpinnerServiceCon.IsServiceConnected()) {
            // A tap before the service connects is dropped without a message.
            return;
        }
        String name = mName.getText().toString().trim();
        if (name.isEmpty()) {
            toast(getString(R.string.fast_easy_enter_name));
            return;
        }
        String tablesText = mTables.getText().toString();
        // An empty field counts as 0, so it gets the same message as 0: "" gives 0, and 0 < 1
        // shows the prompt for tables.
        int tables = TextUtils.isEmpty(tablesText) ? 0 : Integer.parseInt(tablesText);
        if (tables < 1) {
            toast(getString(R.string.fast_easy_enter_tables));
            return;
        }

        int gameType = getGameType();
        Logger.info("Fast & Easy: creating " + name + ", game type " + gameType + ", " + tables + " tables");
        // The button is hidden before the request goes out, so a second tap cannot send a second
        // create.
        setBusy(true);
        // The server's reply comes on the server thread.
        m_SpinnerServiceCon.GetService().getControlServer().createTournament(name, gameType, tables,
                result -> runOnUiThread(() -> {
                    Logger.info("Fast & Easy: tournament created " + result);
                    toastLong(getString(R.string.fast_easy_created));
                    // Closing runs onDestroy, which sets the page back to Main and unbinds the
                    // service.
                    finish();
                }),
                error -> runOnUiThread(() -> {
                    Logger.warn("Fast & Easy: " + error.getMessage());
                    // Only the failure path shows the button again; on success the screen closes
                    // instead.
                    setBusy(false);
                    toastLong(getString(R.string.fast_easy_failed, error.getMessage()));
                }));
    }

    /**
     * One request at a time: the button is hidden while the server answers.
     */
    private void setBusy(boolean busy) {
        mCreate.setVisibility(busy ? View.GONE : View.VISIBLE);
        mProgress.setVisibility(busy ? View.VISIBLE : View.GONE);
    }
}
