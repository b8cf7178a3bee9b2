/*
 * Drives the screen where a tablet picks a tournament, session and table and links itself to that
 * table through the bound SpinnerService. Binding the service triggers a refresh chain: the
 * tournament list loads, the session list loads, then the table list is built from the sessions
 * JSON and spinner listeners are attached. Apply runs checkGameOption, which may ask for Primary
 * or Secondary, then linkTable and ApplyTableSelection. A TABLE_LINK_SUCCEDED event then starts a
 * new game and finishes the activity. The linked* fields carry the current choice between these
 * asynchronous steps, and lastChecked keeps the three connection-mode radio buttons mutually
 * exclusive by hand.
 */
package com.caltalor.SpinnerApp.ui;

import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.caltalor.AppPage;
import com.caltalor.AppPageInstance;
import com.caltalor.LauncherScope;
import com.caltalor.SpinnerApp.GameController;
import com.caltalor.SpinnerApp.R;
import com.caltalor.SpinnerApp.SpinnerServer;
import com.caltalor.SpinnerApp.SpinnerService;
import com.caltalor.SpinnerApp.SpinnerServiceConnection;
import com.caltalor.SpinnerApp.dealer_settings.TableManager;
import com.caltalor.SpinnerApp.dialog.AcceptUnlinkDialog;
import com.caltalor.SpinnerApp.dialog.CustomDialogBuilder;
import com.caltalor.SpinnerApp.dialog.CustomHelpDialog;
import com.caltalor.SpinnerApp.dialog.TablesToUnlinkDialog;
import com.caltalor.SpinnerApp.entities.AppConfig;
import com.caltalor.SpinnerApp.entities.TournamentType;
import com.caltalor.SpinnerApp.game_screen.Event;
import com.caltalor.SpinnerApp.setup_table.CustomArrayAdapter;
import com.caltalor.SpinnerApp.setup_table.SimpleTournamentInfo;
import com.caltalor.SpinnerApp.setup_table.TabletConfig;
import com.caltalor.SpinnerApp.setup_table.Utils;
import com.caltalor.custom_views.EnhancedSpinner;
import com.caltalor.logging.Logger;
import com.caltalor.utilities.UiUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles clicks for the apply, help, refresh, unlink and quiet controls itself, and receives the
 * table chosen in TablesToUnlinkDialog through onTableSelected.
 */
public class SetupTableActivity extends BaseActivity implements View.OnClickListener, TablesToUnlinkDialog.Callback {

    /**
     * Owns the service binding; its event and change callbacks are the entry points for every
     * asynchronous result this screen reacts to.
     */
    private SpinnerServiceConnection m_SpinnerServiceCon = new SpinnerServiceConnection();
    /**
     * Filled from the service in UpdateTournamentsList; the tournament spinner listener indexes it
     * by spinner position, so it must match the adapter's order.
     */
    private List<SimpleTournamentInfo> tournaments;
    /**
     * sessionTitles and sessionIds are parallel lists built together in preparingSessions, so
     * index i in one names the same session in the other.
     */
    private List<String> sessionTitles;
    private List<String> sessionIds = new ArrayList<>();
    /**
     * tablesList (display text with a link-status suffix) and tablesIds are parallel lists filled
     * together in prepareTables; unlink and table selection map between them by index.
     */
    private List<String> tablesList;
    private List<String> tablesIds = new ArrayList<>();
    private String newSelectedSession;
    private EnhancedSpinner spTours;
    private EnhancedSpinner spSessions;
    private EnhancedSpinner spTables;
    private String newSelectedTable;
    /**
     * The linked* fields hold the selection to restore or apply. They are seeded from the service,
     * updated by the spinner listeners and cleared by the refresh button so fallback rules pick
     * the first entries.
     */
    private String linkedTournament;
    private String linkedSession;
    private String linkedTable;
    private String newSelectedTournament;
    private View btLink;
    private TextView tvResult;
    private RadioButton online;
    private RadioButton onOffline;
    private CheckBox cbUseQuiet;
    private RadioButton onlineTrial;
    private boolean isTrial = false;
    private boolean isOnlyOnline = true;
    private SpinnerService service;
    /**
     * Resource id of the connection-mode radio button currently checked; uncheckOld and
     * checkCorrectMode use it to uncheck the previous button, because the code enforces
     * exclusivity itself.
     */
    private int lastChecked = -1;
    private TournamentType mTournamentType = TournamentType.PAIR;
    /**
     * Remembers whether the previously applied tournament type was a Swiss type, so
     * checkCorrectMode only forces online mode on a transition and not on every Swiss selection.
     */
    private boolean mWasSwiss = false;
    private View btUnlink;
    private View btHelpUnlink;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Marks the app as being on the tournament selection page; onDestroy resets it to Main.
        AppPageInstance.INSTANCE.setPage(AppPage.SelectTournament);
        setContentView(R.layout.activity_setup_table);
        spTours = (EnhancedSpinner) findViewById(R.id.sp_tours);
        spSessions = (EnhancedSpinner) findViewById(R.id.sp_sessions);
        spTables = (EnhancedSpinner) findViewById(R.id.sp_tables);
        // Callbacks are registered before BindService so the connection-change and event
        // notifications that follow the bind are not missed.
        m_SpinnerServiceCon.SetEventCallBack((evt) -> OnSpinnerServiceEvent(evt));
        m_SpinnerServiceCon.SetChangeCallBack(() -> OnSpinnerServiceConChange());
        m_SpinnerServiceCon.BindService(this);
        tournaments = new ArrayList<>();
        sessionTitles = new ArrayList<>();
        tablesList = new ArrayList<>();
        // rb_online is treated as checked initially; OnSpinnerServiceConChange may later move the
        // check to the service's stored mode.
        lastChecked = R.id.rb_online;
        findViewById(R.id.bt_help).setOnClickListener(this);
        btLink = findViewById(R.id.bt_apply_button);
        btLink.setOnClickListener(this);
        btUnlink = findViewById(R.id.bt_unlink);
        btUnlink.setOnClickListener(this);
        cbUseQuiet = (CheckBox) findViewById(R.id.cb_quiet);
        cbUseQuiet.setOnClickListener(this);
        // The trial-mode row is hidden when AppConfig reports the tray version.
        if (AppConfig.Companion.isTrayVersion()) findViewById(R.id.l_online_trial).setVisibility(View.GONE);
        online = (RadioButton) findViewById(R.id.rb_online);
        // Each mode button first unchecks the previously checked one, then pushes the mode flags
        // to the service. service is only assigned in OnSpinnerServiceConChange, so these handlers
        // rely on the service having connected first.
        online.setOnClickListener(view -> {
            uncheckOld(R.id.rb_online);
            boolean checked = ((RadioButton) view).isChecked();
            if (checked) {
                // Online-only mode hides the additional options row; only the on/off-line mode
                // shows it.
                findViewById(R.id.l_add_options).setVisibility(View.GONE);
                isOnlyOnline = true;
                isTrial = false;
                service.setTrialModeActivated(isTrial);
                service.setUseOnlyOnline(isOnlyOnline);
            }
        });
        onlineTrial = (RadioButton) findViewById(R.id.rb_online_trial);
        onlineTrial.setOnClickListener(view -> {
            uncheckOld(R.id.rb_online_trial);
            boolean checked = ((RadioButton) view).isChecked();
            if (checked) {
                findViewById(R.id.l_add_options).setVisibility(View.GONE);
                isOnlyOnline = true;
                isTrial = true;
                service.setTrialModeActivated(isTrial);
                service.setUseOnlyOnline(isOnlyOnline);
            }
        });
        onOffline = (RadioButton) findViewById(R.id.rb_on_off_line);
        onOffline.setOnClickListener(view -> {
            uncheckOld(R.id.rb_on_off_line);
            boolean checked = ((RadioButton) view).isChecked();
            if (checked) {
                findViewById(R.id.l_add_options).setVisibility(View.VISIBLE);
                isOnlyOnline = false;
                isTrial = false;
                service.setTrialModeActivated(isTrial);
                service.setUseOnlyOnline(isOnlyOnline);
            }
        });
        findViewById(R.id.bt_help_on_off).setOnClickListener(view -> {
            CustomHelpDialog.Companion.newInstance("This Option let you select between always connection (On) or automatic "
                    + "On/Off-line mode - Off-line mode is selected if internet / wifi / server access is not available or unstable")
                    .show(getFragmentManager(), null);
        });
        findViewById(R.id.bt_help_online).setOnClickListener(view -> {
            CustomHelpDialog.Companion.newInstance("This Option let you use only online mode")
                    .show(getFragmentManager(), null);
        });
        findViewById(R.id.bt_help_online_trial).setOnClickListener(view -> {
            CustomHelpDialog.Companion.newInstance("This Option is an illustrative Trial mode - let you use only online mode")
                    .show(getFragmentManager(), null);
        });
        findViewById(R.id.bt_help_quiet).setOnClickListener(view -> {
            CustomHelpDialog.Companion.newInstance("The Quiet (default On) disables pop-ups that informs if the tablet is in Off-Line Mode")
                    .show(getFragmentManager(), null);
        });
        tvResult = (TextView) findViewById(R.id.tv_fault_link);
        btHelpUnlink = findViewById(R.id.bt_help_unlink);
        btHelpUnlink.setOnClickListener(this);
        // Starts in the loading state: the tournament progress bar is visible, Link is disabled
        // and the session and table lists are empty until the service reports data.
        SetTournamentsLoading(true);
    }

    /**
     * Shows the on/off-line option row only when the argument is true; callers pass false for
     * SWISS_PAIRS and SWISS_TEAMS tournaments.
     */
    private void decideAboutOffline(boolean value) {
        findViewById(R.id.l_on_off).setVisibility(value ? View.VISIBLE : View.GONE);
    }

    private void setSelectedView(View view) {
        if (view != null) view.setSelected(true);
    }

    /**
     * Runs when the binding changes. On connect it caches the service, shows the current link,
     * starts the tournament refresh and seeds linked* from the service's stored selections. It
     * then restores the radio state from the service's mode flags.
     */
    private void OnSpinnerServiceConChange() {
        Logger.dev("OnSpinnerServiceConChange");
        if (m_SpinnerServiceCon.IsServiceConnected()) {
            service = m_SpinnerServiceCon.GetService();
            updateCurrentLink();
            // Results arrive later as a TOURNAMENTS_REFRESHED event, handled in
            // OnSpinnerServiceEvent.
            service.RefreshTournamentsList();
            linkedTournament = service.GetTournamentSelection();
            linkedSession = service.GetSessionSelection();
            linkedTable = service.GetTableSelection();
            if (service != null) {
                // Unlink controls stay visible unless the app config disallows unlinking.
                if (!service.getAppConfig().isAllowUnlinkTable()) {
                    btUnlink.setVisibility(View.INVISIBLE);
                    btHelpUnlink.setVisibility(View.INVISIBLE);
                }
                // Only-online with trial checks the trial button. Only-online without trial leaves
                // rb_online, which onCreate already marked as checked. Otherwise the on/off-line
                // button is checked and the extra options row is shown, with isTrial copied from
                // the service.
                if (service.isUseOnlyOnline()) {
                    if (service.isTrialMode()) {
                        if (onlineTrial != null) {
                            onlineTrial.setChecked(true);
                            uncheckOld(R.id.rb_online);
                            uncheckOld(R.id.rb_on_off_line);
                            lastChecked = R.id.rb_online_trial;
                            isOnlyOnline = true;
                            isTrial = true;
                        }
                    } else {
                        isOnlyOnline = true;
                        isTrial = false;
                    }
                } else {
                    View ll = findViewById(R.id.l_add_options);
                    if (ll != null) ll.setVisibility(View.VISIBLE);
                    if (service.isTrialMode()) {
                        isOnlyOnline = false;
                        isTrial = true;
                    } else {
                        isOnlyOnline = false;
                        isTrial = false;
                    }
                    if (onOffline != null) {
                        onOffline.setChecked(true);
                        uncheckOld(R.id.rb_online);
                        uncheckOld(R.id.rb_online_trial);
                        lastChecked = R.id.rb_on_off_line;
                    }
                }
            }
            // If a link request is still running in the service, for example after the activity
            // was recreated, the spinners stay disabled and the apply progress stays visible.
            SetUIBusy(m_SpinnerServiceCon.GetService().IsApplyTableSelectionInProgress());
            // Link stays disabled until the session list arrives and SetTournamentsLoading(false)
            // re-enables it.
            btLink.setEnabled(false);
        }
    }

    private void updateCurrentLink() {
        // Builds the label from the service's selected tournament name followed directly by its
        // info string, with no separator added here.
        String s = "Tournament: " + service.getSelectedTournamentName() + service.GetInfoString();
        TextView tv = (TextView) findViewById(R.id.tv_current_link);
        tv.setText(s);
    }

    /**
     * Forces online mode when the tournament type changes into or out of Swiss while on/off-line
     * is selected. For example, with rb_on_off_line checked and mWasSwiss false, choosing
     * SWISS_TEAMS gives switchToOnline = true: the service is set to online-only and non-trial,
     * and rb_online becomes checked. Choosing a second Swiss tournament afterwards gives false
     * because mWasSwiss is already true.
     */
    private void checkCorrectMode() {
        boolean switchToOnline = false;
        if (mTournamentType == TournamentType.SWISS_PAIRS || mTournamentType == TournamentType.SWISS_TEAMS) {
            switchToOnline = !mWasSwiss && (lastChecked != R.id.rb_online && lastChecked != R.id.rb_online_trial);
            mWasSwiss = true;
            // Swiss tournaments always hide the extra options row; a non-Swiss type shows it again
            // only when the current mode is not online-only.
            findViewById(R.id.l_add_options).setVisibility(View.GONE);
        } else {
            if (mWasSwiss && lastChecked == R.id.rb_on_off_line) switchToOnline = true;
            mWasSwiss = false;
            if (!isOnlyOnline) findViewById(R.id.l_add_options).setVisibility(View.VISIBLE);
        }
        // The service is updated before the radio buttons so its mode matches what the UI will
        // show.
        if (switchToOnline) {
            isOnlyOnline = true;
            isTrial = false;
            service.setTrialModeActivated(isTrial);
            service.setUseOnlyOnline(isOnlyOnline);
            ((RadioButton) findViewById(lastChecked)).setChecked(false);
            ((RadioButton) findViewById(R.id.rb_online)).setChecked(true);
            lastChecked = R.id.rb_online;
        }
    }

    /**
     * Unchecks the button recorded in lastChecked and records the new id. Nothing changes when the
     * same button is clicked again, so it is never unchecked by its own click.
     */
    private void uncheckOld(int checked) {
        // findViewById(lastChecked) must resolve to a RadioButton, so lastChecked must hold one of
        // the three mode ids when this runs.
        if (lastChecked != checked) {
            ((RadioButton) findViewById(lastChecked)).setChecked(false);
            lastChecked = checked;
        }
    }

    /**
     * Dispatches service events: tournaments refreshed leads to a sessions refresh; sessions
     * refreshed fills sessions and tables; link success starts a game; link failure re-enables the
     * UI. All other events are ignored.
     */
    private void OnSpinnerServiceEvent(Event evt) {
        switch (evt) {
            case TOURNAMENTS_REFRESHED: {
                // A refresh result ends any busy state and clears the previous error text before
                // the list is rebuilt.
                SetUIBusy(false);
                tvResult.setText("");
                tvResult.setVisibility(View.GONE);
                // UpdateTournamentsList stores the list, fixes the service selection if needed and
                // applies the Swiss mode rules; the adapter below is then built from the service's
                // list.
                UpdateTournamentsList();
                List tournamentsList = m_SpinnerServiceCon.GetService().GetTournamentsList();
                if (tournamentsList != null && !tournamentsList.isEmpty()) {
                    spTours.setAdapter(new CustomArrayAdapter(this, tournamentsList));
                    // Tables are hidden until the session list for the chosen tournament arrives.
                    spTables.setVisibility(View.GONE);
                    // The position from Utils.indexOf is used directly as an index into
                    // tournamentsList, and the tournament at that position becomes the linked one.
                    // Its id and federation are pushed to the service before sessions are
                    // requested for it.
                    int pos = Utils.indexOf(linkedTournament, tournamentsList);
                    spTours.setSelection(pos);
                    spTours.setVisibility(View.VISIBLE);
                    linkedTournament = ((SimpleTournamentInfo) tournamentsList.get(pos)).getId();
                    service.SetTournamentSelection(linkedTournament);
                    m_SpinnerServiceCon.GetService().setFederation(((SimpleTournamentInfo) tournamentsList.get(pos)).getFederation());
                    m_SpinnerServiceCon.GetService().RefreshSessionsList();
                }
                break;
            }
            case SESSIONSLIST_REFRESHED: {
                // Parses sessions from the service, then shows the session spinner only when there
                // is more than one session; with a single session it is selected silently.
                preparingSessions();
                refreshSessionsVisibility();
                if (sessionIds.size() > 1) spSessions.setVisibility(View.VISIBLE);
                // Clears the tournament loading state and re-enables Link. Because
                // SetTournamentsLoading(false) does not clear lists, the sessions parsed above
                // survive.
                SetTournamentsLoading(false);
                spSessions.setAdapter(new CustomArrayAdapter(this, sessionTitles));
                // Restores the previously linked session if it is still present, otherwise falls
                // back to the first one. With an empty list nothing is selected and linkedSession
                // keeps its old value.
                int pos = sessionIds.indexOf(linkedSession);
                if (pos == -1) pos = 0;
                if (!sessionIds.isEmpty()) {
                    spSessions.setSelection(pos);
                    linkedSession = sessionIds.get(pos);
                    service.SetSessionSelection(linkedSession);
                }
                // Tables are built from the session now held in linkedSession; updateTable also
                // schedules the spinner listeners to be attached.
                updateTable();
                spTables.setVisibility(View.VISIBLE);
                break;
            }
            case TABLE_LINK_SUCCEDED: {
                // After the service reports a successful link, a new game is downloaded. Success
                // refreshes the start button and schedules finish; failure shows an error and
                // re-enables selection so another table can be tried.
                m_SpinnerServiceCon.GetService().StartNewGame(false, new GameController.IStartNewGameCallback() {
                    @Override
                    public void onSuccess() {
                        if (service != null) service.updateStartButton();
                        scheduleFinishActivity();
                    }

                    @Override
                    public void onFault() {
                        tvResult.setVisibility(View.VISIBLE);
                        tvResult.setText("Failed to download game, try to select another");
                        SetUIBusy(false);
                    }
                }, false);
                break;
            }
            // A failed link returns the UI to idle; the session progress bar mirrors whether the
            // service is still updating sessions.
            case TABLE_LINK_FAILED:
                SetUIBusy(false);
                SetSessionsLoading(m_SpinnerServiceCon.GetService().IsSessionsListUpdating());
                break;
            default:
                break;
        }
    }

    /**
     * Rebuilds the table spinner for the current linkedSession. It restores linkedTable's
     * position, or position 0 when it is missing, and skips setSelection on an empty list. The
     * listeners are re-attached afterwards.
     */
    private void updateTable() {
        prepareTables();
        spTables.clearSelection();
        spTables.setAdapter(new CustomArrayAdapter(this, tablesList));
        int pos = tablesIds.indexOf(linkedTable);
        if (pos == -1) pos = 0;
        if (!tablesIds.isEmpty()) spTables.setSelection(pos);
        setItemChangeListeners();
    }

    /**
     * The 500 ms delay is expected to let the setSelection calls above settle before listeners
     * exist. Each call schedules another attach, so repeated calls re-set the same three
     * listeners.
     */
    private void setItemChangeListeners() {
        // listeners are attached after a delay so the initial selections don't trigger them
        new Handler().postDelayed(() -> {
                spTours.setOnItemSelectedListener(getToursItemSelectListener());
                spTables.setOnItemSelectedListener(getTablesSelectItemListener());
                spSessions.setOnItemSelectedListener(getSessionSelectListener());
        }, 500);
    }

    /**
     * Listener for the session spinner. It records the chosen session in linkedSession and in the
     * service, then rebuilds tables. The table listener is detached first so repopulating the
     * table spinner does not register as a user choice; updateTable re-attaches it after the
     * delay.
     */
    private AdapterView.OnItemSelectedListener getSessionSelectListener() {
        return new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                tvResult.setText("");
                tvResult.setVisibility(View.GONE);
                setSelectedView(view);
                // Index i comes from the spinner adapter built from sessionTitles, so it is valid
                // for both parallel lists only while they are unchanged.
                setText1(view, sessionTitles.get(i));
                spTables.setVisibility(View.VISIBLE);
                newSelectedSession = sessionIds.get(i);
                linkedSession = newSelectedSession;
                service.SetSessionSelection(newSelectedSession);
                spTables.setOnItemSelectedListener(null);
                updateTable();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        };
    }


    /**
     * Listener for the table spinner: maps the chosen row back to its id through the parallel
     * tablesIds list, then stores it locally and in the service.
     */
    private AdapterView.OnItemSelectedListener getTablesSelectItemListener() {
        return new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                tvResult.setText("");
                tvResult.setVisibility(View.GONE);
                setSelectedView(view);
                setText1(view, tablesList.get(i));
                newSelectedTable = tablesIds.get(i);
                linkedTable = newSelectedTable;
                service.SetTableSelection(newSelectedTable);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        };
    }


    /**
     * Waits 300 ms on the main thread, then persists the table setup through the service if still
     * bound and closes the screen.
     */
    private void scheduleFinishActivity() {
        LauncherScope.INSTANCE.delayThenRunOnMain(300, () -> {
            SetUIBusy(false);
            if (m_SpinnerServiceCon.IsServiceConnected()) m_SpinnerServiceCon.GetService().StoreTableSetup();
            finish();
        });
    }

    /**
     * Toggles the tournament progress bar and enables Link only when not loading. Entering loading
     * also empties the session and table lists and hides the session progress bar, so stale rows
     * cannot be linked while new data loads.
     */
    private void SetTournamentsLoading(boolean loading) {
        View pb = findViewById(R.id.setup_tournament_progressbar);
        if (pb != null) pb.setVisibility(loading ? View.VISIBLE : View.INVISIBLE);
        btLink.setEnabled(!loading);
        if (loading) {
            clearSessionsList();
            SetSessionsLoading(false);
            clearTablesList();
        }
    }

    private void SetSessionsLoading(boolean loading) {
        View pb = findViewById(R.id.setup_session_progressbar);
        if (pb != null) pb.setVisibility(loading ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * The apply progress bar and the Link button are inverse: Link is enabled exactly when no
     * apply is in progress.
     */
    private void SetApplyProgress(boolean enabled) {
        View pb = findViewById(R.id.apply_progressbar);
        if (pb != null) pb.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
        btLink.setEnabled(!enabled);
    }


    private void clearSessionsList() {
        sessionTitles.clear();
        sessionIds.clear();
    }

    private void clearTablesList() {
        tablesList.clear();
        tablesIds.clear();
    }

    /**
     * Syncs the tournament list from the service. While unbound or updating, it only shows
     * loading. A null list triggers a refresh and shows loading if a request is pending. An empty
     * list clears the service's selection. Otherwise it keeps the stored selection, or falls back
     * to the first tournament, and applies the Swiss mode rules for its type.
     */
    private void UpdateTournamentsList() {
        if (!m_SpinnerServiceCon.IsServiceConnected()) {
            SetTournamentsLoading(true);
            return;
        }
        if (m_SpinnerServiceCon.GetService().IsTournamentsListUpdating()) {
            SetTournamentsLoading(true);
            return;
        }
        tournaments = m_SpinnerServiceCon.GetService().GetTournamentsList();
        if (tournaments == null) {
            boolean hasPendingRequest = m_SpinnerServiceCon.GetService().RefreshTournamentsList();
            SetTournamentsLoading(hasPendingRequest);
        } else {
            SetTournamentsLoading(false);
            if (tournaments.isEmpty()) {
                m_SpinnerServiceCon.GetService().SetTournamentSelection("");
                return;
            }

            // Looks up the service's selected tournament by id. For example, with ids [t1, t2] and
            // a stored selection of t2, selected becomes 1; with a stored selection that is no
            // longer listed, t1 and its federation are written back to the service.
            String guid = m_SpinnerServiceCon.GetService().GetTournamentSelection();
            int selected = -1;
            for (int i = 0; i < tournaments.size(); i++) {
                if (tournaments.get(i).getId().equals(guid)) {
                    selected = i;
                    break;
                }
            }
            if (selected == -1) {
                guid = tournaments.get(0).getId();
                m_SpinnerServiceCon.GetService().SetTournamentSelection(guid);
                m_SpinnerServiceCon.GetService().setFederation(tournaments.get(0).getFederation());
                selected = 0;
            }
            mTournamentType = tournaments.get(selected).getTourType();
            // Swiss tournaments hide the on/off-line choice, and checkCorrectMode then forces
            // online mode if needed.
            decideAboutOffline(mTournamentType != TournamentType.SWISS_PAIRS
                    && mTournamentType != TournamentType.SWISS_TEAMS);
            checkCorrectMode();
        }
    }

    /**
     * Rebuilds the parallel session lists from the service's sessions JSON. A missing Name becomes
     * "[No name]" and a missing ID becomes an empty string. If any element is not an object, both
     * session and table lists are emptied rather than left partly filled.
     */
    private void preparingSessions() {
        if (!m_SpinnerServiceCon.IsServiceConnected()) return;
        if (m_SpinnerServiceCon.GetService().IsSessionsListUpdating()) {
            SetSessionsLoading(true);
            return;
        }
        JSONArray sessions_list = m_SpinnerServiceCon.GetService().GetSessionsList();
        if (sessions_list == null) {
            // A null sessions list means nothing is cached yet; a refresh is requested, and its
            // result arrives later as another SESSIONSLIST_REFRESHED event.
            boolean hasPendingRequest = m_SpinnerServiceCon.GetService().RefreshSessionsList();
            SetSessionsLoading(hasPendingRequest);
        } else {
            SetSessionsLoading(false);
            clearSessionsList();
            try {
                for (int i = 0; i < sessions_list.length(); i++) {
                    JSONObject poObj = sessions_list.getJSONObject(i);
                    sessionTitles.add(poObj.optString("Name", "[No name]"));
                    sessionIds.add(poObj.optString("ID", ""));
                }

            } catch (JSONException ex) {
                Logger.crit("JSONException: " + ex.toString());
                clearSessionsList();
                clearTablesList();
            }
        }
    }

    /**
     * The session row and its group are shown only when there are at least two sessions; zero or
     * one session hides both.
     */
    private void refreshSessionsVisibility() {
        View sv = findViewById(R.id.setup_tournament_group);
        if (sessionIds.size() > 1) {
            spSessions.setVisibility(View.VISIBLE);
            sv.setVisibility(View.VISIBLE);
        } else {
            spSessions.setVisibility(View.GONE);
            sv.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the table rows of the session whose ID equals linkedSession, labelling each as linked
     * to this tablet, not linked, or linked elsewhere. It then picks linkedTable: keep it if
     * listed, else the first table linked to this tablet, else the first unlinked table, else the
     * first row. For example, with [A linked elsewhere, B not linked, C linked here] and an
     * unknown linkedTable, C is chosen.
     */
    private void prepareTables() {
        if (!m_SpinnerServiceCon.IsServiceConnected()) return;
        // Returns silently while sessions are updating or absent, leaving the previous table lists
        // in place; the next SESSIONSLIST_REFRESHED rebuilds them.
        if (m_SpinnerServiceCon.GetService().IsSessionsListUpdating()) return;
        JSONArray sessions_list = m_SpinnerServiceCon.GetService().GetSessionsList();
        if (sessions_list == null) {
            return;
        } else {
            clearTablesList();
            String firstFoundTableID = "";
            String firstFoundLinkedToThisTableID = "";
            try {
                search:
                for (int i = 0; i < sessions_list.length(); i++) {
                    JSONObject poObj = sessions_list.getJSONObject(i);
                    if (poObj.optString("ID", "").compareTo(linkedSession) == 0) {
                        JSONArray tables_list = poObj.optJSONArray("Tables");
                        // A session without a Tables array clears the service's table selection
                        // and returns before the fallback logic runs.
                        if (tables_list == null) {
                            m_SpinnerServiceCon.GetService().SetTableSelection("");
                            return;
                        }
                        for (int j = 0; j < tables_list.length(); j++) {
                            JSONObject paObj = tables_list.getJSONObject(j);
                            String name = paObj.optString("Name", "[No name]");
                            String tabletID = paObj.optString("TabletID", "");
                            boolean linked = paObj.optBoolean("Linked", false);
                            String tableID = paObj.optString("ID", "");
                            String text = name;
                            // The Linked flag takes priority over TabletID: a table with Linked
                            // true is labelled as linked to this tablet whatever its TabletID
                            // holds.
                            if (linked) {
                                if (firstFoundLinkedToThisTableID.isEmpty()) firstFoundLinkedToThisTableID = tableID;
                                text += "  [Linked to this tablet]";
                            } else if (tabletID.isEmpty()) {
                                text += "  [Not linked]";
                                if (firstFoundTableID.isEmpty()) firstFoundTableID = tableID;
                            } else {
                                text += "  [Linked to another table.\nDisconnect link (on that table) to be able to select here]";
                            }
                            tablesIds.add(tableID);
                            tablesList.add(text);
                        }
                        // Only the first session whose ID matches is used.
                        break search;
                    }
                }
            } catch (JSONException ex) {
                Logger.crit("JSONException: " + ex.toString());
                clearTablesList();
            }
            if (tablesIds.indexOf(linkedTable) == -1) {
                if (tablesIds.indexOf(firstFoundLinkedToThisTableID) == -1) {
                    if (tablesIds.indexOf(firstFoundTableID) == -1) {
                        if (!tablesIds.isEmpty()) linkedTable = tablesIds.get(0);
                    } else {
                        linkedTable = firstFoundTableID;
                    }
                } else {
                    linkedTable = firstFoundLinkedToThisTableID;
                }
            }
            // The chosen table is written to the service even when the list is empty, in which
            // case linkedTable keeps its previous value.
            service.SetTableSelection(linkedTable);
        }
    }

    /**
     * Entry point for the Link button. It finds the service's selected tournament among the cached
     * tournaments. A tournament whose tablet config is not MASTER_SLAVE links at once as primary
     * without the link check. A MASTER_SLAVE tournament, or no matching tournament, opens a
     * Primary/Secondary choice. Cancel or dismiss of that dialog releases the busy state.
     */
    public void checkGameOption() {
        SetUIBusy(true);
        btLink.setEnabled(false);
        for (SimpleTournamentInfo note : tournaments) {
            if (!note.getId().equals(m_SpinnerServiceCon.GetService().GetTournamentSelection())) continue;
            if (note.getTabletConfig().equals(TabletConfig.MASTER_SLAVE)) break;
            linkTable(true, false);
            return;

        }
        new CustomDialogBuilder(this).setTitle("Link as")
                .setItems(new String[]{"Primary", "Secondary"},
                        (dialogInterface, i) -> {
                            // Choosing the first item ("Primary") links as master; the second
                            // links as secondary.
                            startLinkingTable(i == 0);
                        })
                .setPositiveButton(android.R.string.cancel, (dialogInterface, i) -> SetUIBusy(false))
                .setOnCancelListener(dialogInterface -> SetUIBusy(false))
                .show();
    }

    /**
     * Re-fetches sessions before linking so link status is current, then links with checkLinks
     * set. A refresh failure shows an error and re-enables the UI.
     */
    private void startLinkingTable(boolean master) {
        if (!m_SpinnerServiceCon.IsServiceConnected()) {
            SetUIBusy(false);
            return;
        }
        m_SpinnerServiceCon.GetService().RefreshSessionsList(new SpinnerServer.CommandCallback() {
            @Override
            public boolean Failed(String text, String status) {
                tvResult.setVisibility(View.VISIBLE);
                tvResult.setText("Failed to refresh sessions, try again");
                SetUIBusy(false);
                return false;
            }

            @Override
            public void Succeeded(byte[] Data, int dataLength) {
                linkTable(master, true);
            }
        });
    }

    /**
     * Pushes the quiet flag to the service, then asks the service for an updated TableManager and
     * validates asynchronously. It stops with a toast if there is no manager or no table selected,
     * or if the table is linked to another tablet, unless linking as secondary with checkLinks.
     * The mode flags are sent again before ApplyTableSelection, and the UI stays busy while that
     * request is pending.
     */
    private void linkTable(boolean master, boolean checkLinks) {
        SetApplyProgress(true);
        service.setUseQuiet(cbUseQuiet.isChecked());
        service.getTableManagerUpdated(m ->  {
            TableManager tableManager = (TableManager)m;
            if (null == tableManager ||
                    m_SpinnerServiceCon.GetService().GetTableSelection().equals("")) {
                Toast.makeText(this, R.string.msg_no_tables_for_linking, Toast.LENGTH_LONG).show();
                SetApplyProgress(false);
                return;
            }
            if (tableManager.isLinkedToAnother(m_SpinnerServiceCon.GetService().GetTableSelection())) {
                // check link already set
                if (master || !checkLinks) {
                    Toast.makeText(this, R.string.msg_tablet_linked_to_another, Toast.LENGTH_LONG).show();
                    SetApplyProgress(false);
                    return;
                }
            }
            if (!m_SpinnerServiceCon.IsServiceConnected()) {
                SetApplyProgress(false);
                return;
            }

            // The current mode flags are sent again here so the service applies the link with the
            // mode the user sees checked.
            service.setTrialModeActivated(isTrial);
            service.setUseOnlyOnline(isOnlyOnline);
            Logger.warn("TRIAL: " + isTrial + ", ONLINE: " + isOnlyOnline);
            boolean hasPendingRequest = m_SpinnerServiceCon.GetService().ApplyTableSelection(master, checkLinks, null);
            // The result of the link request arrives later as a TABLE_LINK_SUCCEDED or
            // TABLE_LINK_FAILED event.
            SetUIBusy(hasPendingRequest);
        });
    }

    /**
     * Busy state disables all three spinners and shows apply progress; SetApplyProgress also
     * disables Link while busy.
     */
    private void SetUIBusy(boolean running) {
        SetApplyProgress(running);
        spTours.setEnabled(!running);
        spSessions.setEnabled(!running);
        spTables.setEnabled(!running);
    }

    /**
     * Builds the action bar with home-as-up and a custom view whose refresh icon is routed to
     * onClick as iv_refresh.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setHomeButtonEnabled(true);
            supportActionBar.setDisplayHomeAsUpEnabled(true);
            supportActionBar.setDisplayShowHomeEnabled(true);
            supportActionBar.setIcon(R.drawable.ic_launcher);
            supportActionBar.setCustomView(R.layout.setup_table_custom_actionbar);
            ((View) supportActionBar.getCustomView().findViewById(R.id.iv_refresh)).setOnClickListener(this);
            supportActionBar.setDisplayShowCustomEnabled(true);
            UiUtils.INSTANCE.fixBackButtonHeight(this);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Logger.dev("onOptionsItemSelected");
        switch (item.getItemId()) {
            case android.R.id.home:
                Logger.info("Home ");
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Asks the service to reinitialise the table setup whenever the screen pauses; any exception
     * is only logged so pausing always continues.
     */
    @Override
    public void onPause() {
        if (m_SpinnerServiceCon.IsServiceConnected()) {
            try {
                m_SpinnerServiceCon.GetService().reinitTableSetup();
            } catch (Throwable exc) {
                Logger.dev("exc.: " + exc.getMessage());
            }
        }
        super.onPause();
    }

    /**
     * Restores the Main page marker and releases the binding after the superclass teardown.
     */
    @Override
    public void onDestroy() {
        Logger.dev("onDestroy");
        AppPageInstance.INSTANCE.setPage(AppPage.Main);
        super.onDestroy();
        m_SpinnerServiceCon.UnbindService(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.bt_apply_button:
                checkGameOption();
                break;
            case R.id.bt_help:
                new CustomDialogBuilder(this)
                        .setView(R.layout.dialog_instructions_to_link)
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
                break;
            // Refresh detaches all spinner listeners so rebuilding the adapters does not fire
            // them. It clears the linked* selections so the fallbacks pick the first entries, then
            // restarts the whole tournament, session and table chain.
            case R.id.iv_refresh:
                spTours.setOnItemSelectedListener(null);
                spSessions.setOnItemSelectedListener(null);
                spTables.setOnItemSelectedListener(null);
                linkedTournament = "";
                linkedSession = "";
                linkedTable = "";
                SetTournamentsLoading(true);
                m_SpinnerServiceCon.GetService().RefreshTournamentsList();
                break;
            case R.id.bt_help_unlink:
                showHelpDialogRelatedDescribingUnlinkProcess();
                break;
            // The unlink dialog is given the current display texts; onTableSelected maps the
            // chosen text back to an id.
            case R.id.bt_unlink:
                String[] tables = new String[tablesList.size()];
                tablesList.toArray(tables);
                new TablesToUnlinkDialog(this, tables, this).show();
                break;
            case R.id.cb_quiet:
                Logger.warn("Quiet mode: " + cbUseQuiet.isChecked());
                // Quiet mode is pushed to the service on every toggle, as well as when linking.
                m_SpinnerServiceCon.GetService().setUseQuiet(cbUseQuiet.isChecked());
                break;
        }
    }

    private void showHelpDialogRelatedDescribingUnlinkProcess() {
        new CustomDialogBuilder(this)
                .setTitle(R.string.title_dialog_second_help)
                .setMessage(R.string.unlink_help_instruction)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * Called by TablesToUnlinkDialog with a row's display text. The text is mapped to its id by
     * its first position in tablesList, and unknown text is ignored. Unlinking starts only after
     * the user confirms in AcceptUnlinkDialog.
     */
    @Override
    public void onTableSelected(String text) {
        int index = tablesList.indexOf(text);
        if (index == -1) return;
        final String tableId = tablesIds.get(index);
        new AcceptUnlinkDialog(this, () -> startTableUnLinking(tableId)).show();
    }
    /**
     * Sends an unlink request for the table id. The response body is parsed as JSON and its
     * "Succes" boolean decides whether to show success and recreate the activity, which rebinds
     * and reloads everything. If the unlinked table was the service's current selection, that
     * selection is cleared whether or not the flag was true. A missing key or malformed JSON only
     * shows a failure toast.
     */
    private void startTableUnLinking(String id) {
        SpinnerService server = m_SpinnerServiceCon.GetService();
        server.unlinkTable(id, new SpinnerServer.CommandCallback() {
            @Override
            public boolean Failed(String text, String status) {
                Toast.makeText(SetupTableActivity.this, "Failed to unlink table", Toast.LENGTH_SHORT).show();
                return false;
            }

            @Override
            public void Succeeded(byte[] Data, int dataLength) {
                try {
                    JSONObject jsonObject = new JSONObject(new String(Data));
                    boolean success = jsonObject.getBoolean("Succes");
                    if (success) {
                        showToastOfUnLinkingSuccess();
                        SetupTableActivity.this.recreate();
                    }
                    if (server.GetTableSelection().equals(id)) {
                        server.SetTableSelection("");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(SetupTableActivity.this, "Failed to unlink table", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
    private void showToastOfUnLinkingSuccess() {
        Toast.makeText(this, "Table successfully unlinked", Toast.LENGTH_SHORT).show();
    }

    /**
     * Listener for the tournament spinner. It resets the session and table spinners and their
     * listeners, then pushes the chosen tournament's id and federation to the service and requests
     * its sessions. Finally it applies the Swiss mode rules and keeps Link disabled until the new
     * sessions arrive.
     */
    public AdapterView.OnItemSelectedListener getToursItemSelectListener() {
        return new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> view, View selectedView, int pos, long l) {
                setSelectedView(selectedView);
                tvResult.setText("");
                tvResult.setVisibility(View.GONE);
                setText1(selectedView, tournaments.get(pos).getName());
                spSessions.setOnItemSelectedListener(null);
                spTables.setOnItemSelectedListener(null);
                spTables.clearSelection();
                spSessions.setVisibility(View.GONE);
                spTables.setVisibility(View.GONE);
                // Entering loading also empties the session and table lists, so rows of the old
                // tournament cannot be linked.
                SetTournamentsLoading(true);
                newSelectedTournament = tournaments.get(pos).getId();
                m_SpinnerServiceCon.GetService().SetTournamentSelection(newSelectedTournament);
                m_SpinnerServiceCon.GetService().setFederation(tournaments.get(pos).getFederation());
                m_SpinnerServiceCon.GetService().RefreshSessionsList();
                mTournamentType = tournaments.get(pos).getTourType();
                decideAboutOffline(mTournamentType != TournamentType.SWISS_PAIRS
                        && mTournamentType != TournamentType.SWISS_TEAMS);
                checkCorrectMode();
                btLink.setEnabled(false);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        };
    }

    /**
     * Rewrites the selected row's built-in text1 view with the item text followed by "  SELECTED";
     * a null row view is ignored.
     */
    private void setText1(View view, String text) {
        if (view == null) return;
        TextView tv = (TextView)view.findViewById(android.R.id.text1);
        tv.setText(text + "  SELECTED");
    }
}
