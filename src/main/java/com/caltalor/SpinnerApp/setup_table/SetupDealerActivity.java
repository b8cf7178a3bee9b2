/*
 * Lets the user find, connect, disconnect and service a Bluetooth dealer device through a bound
 * SpinnerService, mirroring the service's state into four lists (current, in range, last and
 * previous dealers), the buttons and the optional developer menu. The two callbacks set in
 * onCreate drive refreshes: a service connection change refreshes everything and may auto-start a
 * search, while each service event refreshes only its own part. Buttons, list taps and the dealer
 * action dialog lead into SpinnerAction, which maps integer codes to service calls or further
 * dialogs. Calibration and deal tests share DealProgressDialog, which UpdateCurrentSpinner
 * rewrites from the dealer status. Nested dialogs call back by casting getActivity() to this
 * class.
 */
package com.caltalor.SpinnerApp.setup_table;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.caltalor.AppPage;
import com.caltalor.AppPageInstance;
import com.caltalor.LauncherScope;
import com.caltalor.SpinnerApp.R;
import com.caltalor.SpinnerApp.Spinner;
import com.caltalor.SpinnerApp.SpinnerInfo;
import com.caltalor.SpinnerApp.SpinnerService;
import com.caltalor.SpinnerApp.SpinnerServiceConnection;
import com.caltalor.SpinnerApp.SpinnerTypes;
import com.caltalor.SpinnerApp.dealer_settings.RvAdapterListener;
import com.caltalor.SpinnerApp.dealer_settings.RvDealerConnectionAdapterBase;
import com.caltalor.SpinnerApp.dealer_settings.RvFullSpinnerAdapter;
import com.caltalor.SpinnerApp.dealer_settings.RvSimplifiedAdapter;
import com.caltalor.SpinnerApp.dealer_settings.SpinnerInfoSimplified;
import com.caltalor.SpinnerApp.dialog.CheckUvSensorsDialog;
import com.caltalor.SpinnerApp.dialog.ClearDealersListDialog;
import com.caltalor.SpinnerApp.dialog.CustomDialogBuilder;
import com.caltalor.SpinnerApp.dialog.CustomHelpDialog;
import com.caltalor.SpinnerApp.game_screen.Event;
import com.caltalor.SpinnerApp.ui.BaseActivity;
import com.caltalor.logging.Logger;
import com.caltalor.utilities.BluetoothUtils;
import com.caltalor.utilities.KeyBoardUtils;
import com.caltalor.utilities.StringUtils;
import com.caltalor.utilities.ToastHelper;
import com.caltalor.utilities.UiUtils;
import com.caltalor.utilities.utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Shows a List of currently connected Spinner, Spinners in range
 * and allowing connecting / disconnecting
 */
public class SetupDealerActivity extends BaseActivity implements View.OnClickListener, RvAdapterListener<SpinnerInfoSimplified>, View.OnLongClickListener {

    /**
     * Opened with an ACTION_VIEW intent by openGuide when the guide icon is tapped.
     */
    public static final String GUIDE_URL = "http://dealer-guide.example/bluetooth-connection-irritations-2/";

    /**
     * Action codes that SpinnerAction switches on; they reach it from the dealer action dialog,
     * the confirmation dialog and the password dialog, so each value must stay distinct from every
     * other code in this list.
     */
    static final int SPINNERACTION_CONNECT = 1;
    static final int SPINNERACTION_DISCONNECT = 2;
    static final int SPINNERACTION_REBOOT = 3;
    static final int SPINNERACTION_SETNAME = 4;
    static final int SPINNERACTION_REMOVE = 5;
    static final int SPINNERACTION_TEST = 6;
    static final int SPINNERACTION_SETLED = 7;
    static final int SPINNERACTION_CALIB = 8;
    static final int SPINNERACTION_MOTOR_TEST = 9;
    static final int SPINNERACTION_MOTOR_EJECT_CARD = 10;
    static final int SPINNERACTION_MOTOR_ALLLEDS_ON = 11;
    static final int SPINNERACTION_TURNOFF = 12;
    static final int SPINNERACTION_ENABLE_TEST_MODE = 13;
    static final int SPINNERACTION_DISABLE_TEST_MODE = 14;
    static final int SPINNERACTION_EJECT_POWER = 15;
    static final int SPINNERACTION_RESET_BT = 16;
    static final int SPINNERACTION_CLEAR_ALL = 17;
    /**
     * Toggles the current dealer between preferred and not preferred; the menu label is chosen
     * from isSetAsPreferred when the action dialog is built.
     */
    private static final int SPINNERACTION_PREFERRED = 18;
    private static final int SPINNERACTION_ERASE_LOG = 19;
    private static final int SPINNERACTION_TOGGLE_LOGGING = 20;
    private final int SPINNERACTION_CHECK_SENSORS = 21;
    static final int SPINNERACTION_CALIB_ONECARD = 23;
    static final int SPINNERACTION_CALIB_ACE = 24;
    /**
     * Request codes such as 199 only open a yes/no dialog whose Yes button calls SpinnerAction
     * again with the paired code (here 99), so removing the calibration runs only after
     * confirmation.
     */
    private final int SPINNERACTION_REMOVE_CALIBRATION_REQUEST = 199;
    private final int SPINNERACTION_REMOVE_CALIBRATION = 99;
    /**
     * Codes 51 to 61 map one to one onto test0 items 1 to 11 in SpinnerAction; for example
     * SPINNERACTION_TEST_3 (53) runs test0(3).
     */
    private final int SPINNERACTION_TEST_1 = 51;
    private final int SPINNERACTION_TEST_2 = 52;
    private final int SPINNERACTION_TEST_3 = 53;
    private final int SPINNERACTION_TEST_4 = 54;
    private final int SPINNERACTION_TEST_5 = 55;
    private final int SPINNERACTION_TEST_6 = 56;
    private final int SPINNERACTION_TEST_7 = 57;
    private final int SPINNERACTION_TEST_8 = 58;
    private final int SPINNERACTION_TEST_9 = 59;
    private final int SPINNERACTION_TEST_10 = 60;
    private final int SPINNERACTION_TEST_11 = 61;
    static final int SPINNERACTION_SHUTDOWN2 = 62;

    /**
     * Same request pattern as the calibration pair: 118 asks before erase-log code 19 runs, and
     * 120 asks before toggle-logging code 20 runs.
     */
    private static final int SPINNERACTION_ERASE_LOG_REQUEST = 118;
    private static final int SPINNERACTION_TOGGLE_LOGGING_REQUEST = 120;
    private static final int SPINNERACTION_CLEAR_APP_LOGS = 42;
    static final int SPINNERACTION_HARD_REBOOT = 100;
    static final int SPINNERACTION_RANDOM_DEAL = 63;

    /**
     * Set and cleared only by the enable and disable test mode actions on this screen; it decides
     * which of the two test mode entries ShowSpinnerActionDialog offers and is not read back from
     * the dealer.
     */
    boolean isTestMode;

    /**
     * Assigned by DoUpdateMenu only when the developer menu is inflated; updateMenuItem returns
     * early on null, so the other paths can pass them unassigned.
     */
    private MenuItem item_disconnect;
    private MenuItem item_search;
    private MenuItem item_connect;

    /**
     * rvPrevDealersAdapter holds the adapter built in onCreate; later refreshes set new adapters
     * directly on rvPrevDealers and rvLastDealer instead of updating these fields.
     */
    private RvSimplifiedAdapter rvPrevDealersAdapter;
    private RvDealerConnectionAdapterBase rvSearchAdapter;
    private RvDealerConnectionAdapterBase rvCurrentAdapter;
    private RecyclerView rvPrevDealers;
    private RecyclerView rvLastDealer;

    private ProgressBar searchProgressBar;
    private View btConnect;
    private View btDisconnect;
    private View btReconnect;
    private View btRestartSearch;
    private View btSearch;

    /**
     * Default adapter of the device, null when there is no Bluetooth hardware; StartSpinnerSearch
     * then does nothing at all.
     */
    private final BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();

    // List of all found Spinners in Range
    ArrayList<SpinnerInfo> searchSpinners = new ArrayList<>();

    // List with current spinner
    List<SpinnerInfo> currentSpinners = new ArrayList<>();

    /**
     * Shared by the deal test and both calibration flows; each start replaces the reference, and
     * UpdateCurrentSpinner updates it on every current-dealer refresh and dismisses and nulls it
     * once the dealer is no longer connected.
     */
    ProgressDialog DealProgressDialog = null;
    ProgressDialog testProgressDialog = null;

    /**
     * SystemClock.elapsedRealtime() taken when the deal or calibration dialog is shown; the mm:ss
     * suffix in UpdateCurrentSpinner is measured from it.
     */
    long DealProgressStartTime = 0;

    /**
     * Last calibration parameter passed to calib (1 for the four-card option, 2 for the two-deck
     * option); getCalibMessage uses it to repeat the right prompt during the flow.
     */
    short mParam = 0;
    /**
     * True only when onCreate ran without saved state; OnSpinnerServiceConChange uses it to
     * auto-start a search for a fresh screen but not for a recreated one.
     */
    private boolean m_NewInstance = false;
    /**
     * Owns the binding to SpinnerService; every service call in this class goes through
     * GetService() on this object.
     */
    private SpinnerServiceConnection m_SpinnerServiceCon = new SpinnerServiceConnection();


    /**
     * Handed to the dealer list adapters; onDealerConnectionChange sets it false only while a
     * dealer is connected and in range, true otherwise.
     */
    private boolean isEnabled = true;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The callbacks below are registered before BindService, so they are already in place
        // whenever the connection reports an event or a change.
        Logger.dev("onCreate Thread ID: " + Thread.currentThread().getId());

        super.onCreate(savedInstanceState);

        // Marks the dealer connection page as current; onDestroy sets the page back to Main.
        AppPageInstance.INSTANCE.setPage(AppPage.DealerConnection);


        // Define callback from SpinnerService
        m_SpinnerServiceCon.SetEventCallBack(new SpinnerService.EventCallback() {
            @Override
            public void OnNewEvent(Event event) {
                OnSpinnerServiceEvent(event);
            }
        });

        // Define callback from SpinnerService on change on connection
        m_SpinnerServiceCon.SetChangeCallBack(new SpinnerServiceConnection.ChangeCallback() {
            @Override
            public void OnConnectionChange() {
                OnSpinnerServiceConChange();
            }
        });

        // Bind to SpinnerService
        m_SpinnerServiceCon.BindService(SetupDealerActivity.this);

        // Set layout for activity
        setContentView(R.layout.activity_setup_dealer);

        // findViewById lookups work only after setContentView above has set the layout.
        btSearch = findViewById(R.id.bt_search);
        btConnect = findViewById(R.id.bt_connect);
        btReconnect = findViewById(R.id.bt_reconnect);
        btDisconnect = findViewById(R.id.bt_disconnect);
        // Shows a fixed help text about Bluetooth reconnection prompts; the text uses HTML line
        // breaks, which CustomHelpDialog is given as one string.
        findViewById(R.id.bt_bt_issues).setOnClickListener(v -> CustomHelpDialog.Companion.newInstance(
                "For tablets with Android 10 or 11 - f.x. Huawei Matepad - the updated screen power safe methods can infrequently result in a Bluetooth reconnection.<br><br>" +
                        "If, then always choose Allow - and if no Deny or Allow buttons is shown drag from outside the top of the screen into the screen and in the Settings shown click the BlueTooth icon to turn it Off and touch the black area.<br><br>" +
                        "Then Allow will be shown and can be selected twice - wait a few seconds and the dealer will reconnect.<br><br>" +
                        "Under Settings you can also turn power screen safe off - please notice battery time will be shorter.<br><br>" +
                        "This is a result of new security methods in Android and will be handled.").show(getFragmentManager(), null));

        // The four main buttons share this activity as their click listener; onClick tells them
        // apart by view id.
        for (View v : Arrays.asList(
                btSearch,
                btConnect,
                btReconnect,
                btDisconnect
        )
                ) v.setOnClickListener(this);

        // The previous-dealers list is filled first from preferences through getPrevDealers, which
        // needs no bound service; updateRecentDealersList later replaces the adapter with the
        // service's list.
        rvPrevDealers = (RecyclerView) findViewById(R.id.rv_prev_dealers);
        rvPrevDealers.setLayoutManager(getLayoutManager(1));
        rvPrevDealersAdapter = new RvSimplifiedAdapter(
                getPrevDealers(),
                this,
                isEnabled,
                null
        );
        rvPrevDealers.setAdapter(rvPrevDealersAdapter);

        // Restart search button
        btRestartSearch = findViewById(R.id.bt_help);
        // Tapping this view restarts Bluetooth through onClick; onDealerConnectionChange hides it
        // while a dealer is connected and shows it otherwise.
        btRestartSearch.setOnClickListener(this);

        findViewById(R.id.bt_clear_last).setOnClickListener(this);
        View btClearRecent = findViewById(R.id.bt_clear_previous);
        btClearRecent.setOnClickListener(this);
        int height = btClearRecent.getHeight();

        findViewById(R.id.bt_clear_range).setOnClickListener(this);
        findViewById(R.id.bt_icon_issu_guide).setOnClickListener(this);

        // A non-null bundle means the activity is being recreated, so no automatic search is
        // started later.
        m_NewInstance = savedInstanceState == null;
        Logger.dev("m_NewInstance: " + m_NewInstance);

        // Placeholder row named "---" with no MAC, so the current-dealer list always shows one row
        // until UpdateCurrentSpinner swaps in the service's info.
        SpinnerInfo cs = new SpinnerInfo(null, "---");
        currentSpinners.clear();
        currentSpinners.add(cs);

        RecyclerView rvCurrent = (RecyclerView) findViewById(R.id.rv_current);
        rvCurrent.setHasFixedSize(true);
        rvCurrent.setLayoutManager(new LinearLayoutManager(this));
        // Item clicks on the current-dealer row do nothing; the list only displays state.
        rvCurrentAdapter = new RvFullSpinnerAdapter(
                currentSpinners,
                spinnerInfo -> {
                },
                false,
                this
        );
        rvCurrent.setAdapter(rvCurrentAdapter);

        RecyclerView rvSearch = (RecyclerView) findViewById(R.id.rv_search);
        rvSearch.setHasFixedSize(true);
        rvSearch.setLayoutManager(getLayoutManager(2));

        // Tapping a dealer in range opens SpinnerSelectedDialog tagged with its MAC; the
        // connection is made only after its countdown ends and OK is pressed.
        rvSearchAdapter = new RvFullSpinnerAdapter(
                searchSpinners,
                spinnerInfo -> {
                    // Select Spin and connect
                    SpinnerSelectedDialog.newInstance(
                            spinnerInfo.m_BTMAC,
                            spinnerInfo.GetName()
                    ).show(getFragmentManager(), spinnerInfo.m_BTMAC);
                },
                true,
                true
        );
        rvSearch.setAdapter(rvSearchAdapter);

        // Built through getLastDealersAdapter, which yields an empty list while the service is not
        // yet connected; onDealerConnectionChange and showPopupClearLast rebuild it.
        rvLastDealer = (RecyclerView) findViewById(R.id.rv_last_dealers);
        rvLastDealer.setLayoutManager(getLayoutManager(1));
        rvLastDealer.setAdapter(getLastDealersAdapter());

        findViewById(R.id.bt_help_popup).setOnClickListener(this);
        // Tap connects to the preferred dealer; long press asks whether to remove the preferred
        // dealer (onLongClick).
        tvPreferred = (TextView) findViewById(R.id.tv_preferred);
        tvPreferred.setOnClickListener(this);
        tvPreferred.setOnLongClickListener(this);

        // Requests Bluetooth on at start, so a later search normally finds the adapter enabled.
        enableBluetooth();

        // Tapping the progress bar stops a running search.
        searchProgressBar = (ProgressBar) findViewById(R.id.spinner_search_progress_bar);
        searchProgressBar.setOnClickListener(this);

        checkForLocalFW();
    }

    /**
     * Appends " *" to the current-dealer header when FW/fwd.bin exists in external storage; only
     * existence is checked, the file is not read.
     */
    private void checkForLocalFW() {
        File fileFD = new File(Environment.getExternalStorageDirectory() + "/FW/fwd.bin");
        if (fileFD.exists()) {
            TextView tv = (TextView) findViewById(R.id.setup_spinner_current_header);
            tv.setText(tv.getText() + " *");
        }
    }

    /**
     * Delegates to BluetoothUtils and logs the request; protected so subclasses can override it.
     */
    protected void enableBluetooth() {
        Logger.info("EnableBluetooth");

        BluetoothUtils.enableBluetooth();
    }


    /**
     * Returns a new adapter with at most one entry, the service's last dealer; it is empty when
     * the service is unbound or has no last dealer, and the current dealer info passed along is
     * null when unbound.
     */
    @NonNull
    private RvSimplifiedAdapter getLastDealersAdapter() {
        ArrayList<SpinnerInfoSimplified> simpSpinners = new ArrayList<>();
        // May be null here; it is used only inside the isServiceConnected branch.
        SpinnerService service = m_SpinnerServiceCon.GetService();
        SpinnerInfo currentSpinnerInfo = null;
        if (isServiceConnected()) {
            currentSpinnerInfo = service.GetCurrentSpinnerInfo();

            SpinnerInfoSimplified last = service.lastDealer();
            if (last != null) simpSpinners.add(last);
        }
        RvSimplifiedAdapter rvSimplifiedAdapter = new RvSimplifiedAdapter(
                simpSpinners,
                this,
                isEnabled,
                currentSpinnerInfo
        );
        return rvSimplifiedAdapter;
    }

    //region OptionsMenu

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The custom action bar view carries the locate-dealer icon, which is wired to onClick
        // here, so it exists only after the options menu has been created.
        ActionBar actBar = getSupportActionBar();

        if (actBar != null) {
            actBar.setHomeButtonEnabled(true);
            actBar.setDisplayHomeAsUpEnabled(true);
            actBar.setDisplayShowHomeEnabled(true);
            actBar.setIcon(R.drawable.ic_launcher);
            actBar.setCustomView(R.layout.custom_actionbar);
            View customView = actBar.getCustomView();
            View locateDealer = customView.findViewById(R.id.iv_locatedealer);

            locateDealer.setOnClickListener(this);

            actBar.setDisplayShowCustomEnabled(true);

            UiUtils.INSTANCE.fixBackButtonHeight(this);
        }

        // The developer menu is inflated when the service is not yet bound or developer mode is
        // on; otherwise no menu items are created and only the on-screen buttons are refreshed,
        // with the service known to be non-null.
        SpinnerService service = m_SpinnerServiceCon.GetService();
        if (service == null || service.isDeveloperEnabled()) {
            getMenuInflater().inflate(R.menu.setup_spinner_menu, menu);
            DoUpdateMenu(menu);

            return true;
        }
        // Without the developer menu only the buttons need updating
        updateButtonsVisibility();
        return true;

    }

    /**
     * Shown only when a preferred dealer MAC is stored (updatePreferredInfo).
     */
    private TextView tvPreferred;

    /**
     * Called on every service connection change; a disconnect is ignored, and a connect refreshes
     * the current row, search list, connection-dependent state, menu and preferred label in that
     * order.
     */
    private void OnSpinnerServiceConChange() {
        Logger.dev("OnSpinnerServiceConChange");

        // Update UI when service is changed
        if (!isServiceConnected()) {
            return;
        }

        UpdateCurrentSpinner();
        UpdateSearchList();
        onDealerConnectionChange();
        invalidateOptionsMenu();

        updatePreferredInfo();

        SpinnerInfo spinnerInfo = m_SpinnerServiceCon.GetService().GetCurrentSpinnerInfo();

        // At first start, start search if disconnected
        if (m_NewInstance) {
            // Auto-search runs only when no search is already running and the current dealer is
            // neither connected nor connecting.
            if (!m_SpinnerServiceCon.GetService().GetSpinnerSearchInProgress() && !spinnerInfo.IsConnected() && !spinnerInfo.IsConnecting()) {
                Logger.info("Spinner search auto start");
                // searchStarted stays false here, so if this automatic search finds nothing the
                // RestartSearchDialog prompt is not shown.
                StartSpinnerSearch();
            }
        }
    }

    /**
     * Each service event gets only the refresh it needs; only the CURRENT_SPINNER_INFO_CHANGED
     * refresh is explicitly posted to the main thread, the other cases run directly in the
     * callback.
     */
    private void OnSpinnerServiceEvent(Event ev) {
        switch (ev) {
            case SPINNER_SEARCH_STARTED:
                invalidateOptionsMenu();
                break;

            // The menu is invalidated on both search start and end so the search item's enabled
            // state follows GetSpinnerSearchInProgress.
            case SPINNER_SEARCH_DONE:
                invalidateOptionsMenu();

                // searchStarted is set only by the menu search item and is reset here, so the
                // no-dealers prompt appears at most once per user-started search and only when
                // zero dealers are in range and none is connected.
                if (isServiceConnected() && searchStarted) {
                    searchStarted = false;

                    if (getNumOfDealersInRange() == 0 && !isDealerConnected()) {
                        RestartSearchDialog.newInstance().show(getFragmentManager(), "RestartSearchDialog");
                    }
                }

                break;

            case SPINNERS_IN_RANGE_CHANGED:
                UpdateSearchList();

                break;

            case CURRENT_SPINNER_INFO_CHANGED:
                // Posted to the main thread because it redraws the current row, the menu and the
                // previous-dealers list.
                LauncherScope.INSTANCE.launchOnMain(() -> {

                    UpdateCurrentSpinner();
                    invalidateOptionsMenu();
                    updateRecentDealersList();

                });
                break;

            case CURRENT_SPINNER_CONNECTION_CHANGED:
                onDealerConnectionChange();
                break;
            default:
        }
    }

    /**
     * Reports the connection object's own state; GetService() can be tested for null separately,
     * as updateCommandsVisibility does.
     */
    private boolean isServiceConnected() {
        return m_SpinnerServiceCon.IsServiceConnected();
    }

    /**
     * Both helpers dereference the service without checking; every caller shown here reaches them
     * only after isServiceConnected returned true.
     */
    private long getNumOfDealersInRange() {
        return m_SpinnerServiceCon.GetService().GetSpinnerSearchCount();
    }

    private boolean isDealerConnected() {
        return m_SpinnerServiceCon.GetService()
                .GetCurrentSpinnerInfo().IsConnected();
    }

    /**
     * Called on connection changes and after binding; it returns early when the service is not
     * connected.
     */
    private void onDealerConnectionChange() {
        if (!m_SpinnerServiceCon.IsServiceConnected()) return;
        SpinnerInfo spinnerInfo = m_SpinnerServiceCon.GetService()
                .GetCurrentSpinnerInfo();
        boolean nowConnected = spinnerInfo.IsConnected();

        // A newly connected dealer ends any running search.
        if (nowConnected) {
            StopSpinnerSearch();
        }

        // The restart-Bluetooth control is offered only while no dealer is connected.
        btRestartSearch.setVisibility(nowConnected ? View.GONE : View.VISIBLE);
        boolean isOutOfRange = spinnerInfo.IsOutOfRange();
        // For example, connected and in range gives false, connected but out of range gives true,
        // and not connected gives true; the value reaches both lists through the adapters rebuilt
        // next.
        isEnabled = !nowConnected || isOutOfRange;

        // updateRecentDealersList runs later on the main thread but reads isEnabled then, so it
        // sees the value set just above.
        updateRecentDealersList();
        rvLastDealer.setAdapter(getLastDealersAdapter());

        // handle virtual dealer connection problem
        if (spinnerInfo.GetName().equals("VIRTUAL DEALER") && spinnerInfo.IsConnectionClosed()) {
            // For the dealer named "VIRTUAL DEALER" whose connection is closed, the buttons are
            // set directly here so connect and search are available again and disconnect is not.
            btConnect.setEnabled(true);
            btSearch.setEnabled(true);
            btDisconnect.setEnabled(false);
        }
    }

    /**
     * Replaces the previous-dealers adapter with one built from the service's current list,
     * isEnabled and current dealer; when the service is unbound the list is left as it is.
     */
    private void updateRecentDealersList() {
        LauncherScope.INSTANCE.launchOnMain(() -> {

            if (m_SpinnerServiceCon.IsServiceConnected()) {
                List<SpinnerInfoSimplified> list = m_SpinnerServiceCon.GetService().prevDealers();
                rvPrevDealers.setAdapter(new RvSimplifiedAdapter(list,
                        this,
                        isEnabled,
                        m_SpinnerServiceCon.GetService().GetCurrentSpinnerInfo()));

                return;
            }

        });
    }

    /**
     * Caches the three developer menu items for updateCommandsVisibility; if the inflated menu
     * lacks any of them, no state is updated at all.
     */
    protected void DoUpdateMenu(Menu menu) {
        // Retrieve menu items
        item_disconnect = menu.findItem(R.id.action_spinner_disconnect);
        item_search = menu.findItem(R.id.action_spinner_search);
        item_connect = menu.findItem(R.id.action_spinner_connect);
        // All three must exist because updateCommandsVisibility calls setEnabled on each without
        // null checks.
        if (item_disconnect == null || item_search == null || item_connect == null) {
            Logger.warn("menu item NULL");
            return;
        }

        updateCommandsVisibility();
    }

    /**
     * Developer-menu path that keeps menu items and buttons in step. Reconnect needs a lost
     * connection and a valid MAC; disconnect needs connected or connecting; connect needs a valid
     * MAC and none of connected, connecting or lost; search needs no running search and no
     * connection. For example, a connected dealer with no search running enables disconnect and
     * disables connect and search.
     */
    private void updateCommandsVisibility() {
        if (m_SpinnerServiceCon.GetService() == null) return;
        SpinnerInfo spinnerInfo = m_SpinnerServiceCon.GetService().GetCurrentSpinnerInfo();
        // Computed before the connection check, since it only reads the dealer info that already
        // exists.
        btReconnect.setEnabled(spinnerInfo.isConnectionLost() && spinnerInfo.IsBTMACvalid());

        // If the connection reports not connected while a service object exists, every command is
        // disabled and the search bar hidden.
        if (!isServiceConnected()) {
            item_disconnect.setEnabled(false);
            btDisconnect.setEnabled(false);

            item_connect.setEnabled(false);
            btConnect.setEnabled(false);
            EnableCurrentProgressBar();

            item_search.setEnabled(false);
            btSearch.setEnabled(false);
            EnableSearchProgressBar(false);
        } else {
            // Disconnect is offered while a connection is being set up as well, so a pending
            // connection can be abandoned.
            boolean isConOrConing = spinnerInfo.IsConnected() || spinnerInfo.IsConnecting();
            item_disconnect.setEnabled(isConOrConing);
            btDisconnect.setEnabled(isConOrConing);

            boolean connectEnabled = spinnerInfo.IsBTMACvalid() && !spinnerInfo.IsConnected() && !spinnerInfo.IsConnecting()
                    && !spinnerInfo.isConnectionLost();
            item_connect.setEnabled(connectEnabled);
            btConnect.setEnabled(connectEnabled);

            // Search stays disabled while one is running, so a second search cannot be started on
            // top of it.
            boolean searchEnabled = !m_SpinnerServiceCon.GetService().GetSpinnerSearchInProgress() && !spinnerInfo.IsConnected();

            item_search.setEnabled(searchEnabled);
            btSearch.setEnabled(searchEnabled);
            EnableSearchProgressBar(m_SpinnerServiceCon.GetService().GetSpinnerSearchInProgress());
        }

        updateMenuItem(item_connect);
        updateMenuItem(item_disconnect);
        updateMenuItem(item_search);
    }

    /**
     * Button update used when no developer menu is inflated; unlike updateCommandsVisibility it
     * treats an out-of-range dealer as reconnectable and searchable. For example, a connected
     * dealer out of range with a valid MAC and no search running enables reconnect and search and
     * disables disconnect.
     */
    private void updateButtonsVisibility() {
        SpinnerInfo spinnerInfo =
                m_SpinnerServiceCon.GetService().GetCurrentSpinnerInfo();

        boolean isOutOfRange = spinnerInfo.IsOutOfRange();
        boolean isConnectionLost = spinnerInfo.isConnectionLost();
        boolean isBTMACvalid = spinnerInfo.IsBTMACvalid();
        boolean isConnected = spinnerInfo.IsConnected();
        boolean isConnecting = spinnerInfo.IsConnecting();
        boolean isUpdatingFW = spinnerInfo.IsUpdatingFirmware();
        boolean spinnerSearchInProgress = m_SpinnerServiceCon.GetService().GetSpinnerSearchInProgress();

        // Re-connect if connection is lost...
        btReconnect.setEnabled((isOutOfRange || isConnectionLost)
                && isBTMACvalid
                && !spinnerSearchInProgress
        );

        // In the unbound case every command is disabled, the same as in updateCommandsVisibility.
        if (!isServiceConnected()) {
            btDisconnect.setEnabled(false);
            btConnect.setEnabled(false);
            EnableCurrentProgressBar();

            btSearch.setEnabled(false);
            EnableSearchProgressBar(false);
        } else {
            boolean isConOrConing = isConnected || isConnecting;
            // Disconnect is also withheld during a firmware update and while out of range, where
            // reconnect is the offered action instead.
            btDisconnect.setEnabled(!isOutOfRange && isConOrConing && !isUpdatingFW);

            boolean connectEnabled = isBTMACvalid && !isConnected && !isConnecting && !isConnectionLost;


            // For a virtual dealer, connect depends only on its connection being closed, not on
            // MAC or lost-connection state.
            if (m_SpinnerServiceCon.GetService().isVirtualSpinner()) {
                btConnect.setEnabled(spinnerInfo.isConnectionClosed());
            } else {
                btConnect.setEnabled(connectEnabled);
            }

            // Search is allowed while connected only when that dealer is out of range.
            boolean searchEnabled = !spinnerSearchInProgress && (!isConnected || isOutOfRange);

            btSearch.setEnabled(searchEnabled);
            EnableSearchProgressBar(spinnerSearchInProgress);
        }

        // On this path the items may never have been assigned; updateMenuItem skips null.
        updateMenuItem(item_connect);
        updateMenuItem(item_disconnect);
        updateMenuItem(item_search);
    }

    /**
     * Recolours the whole title with a span, white when enabled and dark gray when disabled,
     * keeping the title text itself.
     */
    private void updateMenuItem(MenuItem item) {
        if (item == null) return;
        // The colour is read from the item's current enabled state, so it must run after
        // setEnabled, as both callers do.
        int color = item.isEnabled() ? Color.WHITE : Color.DKGRAY;

        SpannableString itemTitle = new SpannableString(item.getTitle());
        itemTitle.setSpan(new ForegroundColorSpan(color), 0, itemTitle.length(), 0);

        item.setTitle(itemTitle);
    }

    /**
     * Shows the search progress bar while a search runs and removes it from layout otherwise.
     */
    protected void EnableSearchProgressBar(boolean start) {
        searchProgressBar.setVisibility(start ? View.VISIBLE : View.GONE);
    }

    /**
     * There is only the one progress bar; this hides the same search bar.
     */
    protected void EnableCurrentProgressBar() {
        searchProgressBar.setVisibility(View.GONE);
    }


    /**
     * Runs on every invalidateOptionsMenu call, after onCreateOptionsMenu has created the menu.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        int VIRTUALDEALER_ITEM_ID = -1;
        int VIRTUALPLAYER_ITEM_ID = -2;

        // Removing the two virtual entries first keeps repeated prepares from adding duplicates.
        menu.removeItem(VIRTUALDEALER_ITEM_ID);
        menu.removeItem(VIRTUALPLAYER_ITEM_ID);

        // Added back only with a bound service in developer mode; their ids -1 and -2 match the
        // literal cases in onOptionsItemSelected.
        if (isServiceConnected() && m_SpinnerServiceCon.GetService().isDeveloperEnabled()) {
            menu.add(0,
                    VIRTUALDEALER_ITEM_ID,
                    1,
                    "Use virtual dealer"
            );
            // The player title flips between Stop and Start from isVirtualPlayerPlaying at each
            // prepare.
            menu.add(0,
                    VIRTUALPLAYER_ITEM_ID,
                    1,
                    m_SpinnerServiceCon.GetService().isVirtualPlayerPlaying() ?
                            "Stop virtual player" :
                            "Start virtual player"

            );
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the developer menu items, the two virtual entries and the Up button.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        Logger.dev("onOptionsItemSelected");

        // The finally block refreshes the menu after every selection, including ones passed to the
        // superclass, so enabled states and titles are recomputed.
        try {
            switch (item.getItemId()) {
                case R.id.action_spinner_connect:
                    connectDealer();
                    return true;

                case R.id.action_spinner_disconnect:
                    disconnectDealer();
                    return true;

                case R.id.action_spinner_search:
                    // Marks this as a user-started search so an empty result can show
                    // RestartSearchDialog.
                    searchStarted = true;
                    StartSpinnerSearch();
                    return true;

                // Creates a virtual dealer through the service; ignored while unbound.
                case -1:
                    if (isServiceConnected())
                        m_SpinnerServiceCon.GetService().NewVirtualSpinner();
                    return true;
                case -2:
                    if (isServiceConnected())
                        m_SpinnerServiceCon.GetService().toggleVirtualPlayer();
                    return true;

                // Respond to the action bar's Up/Home button
                case android.R.id.home:
                    Logger.info("Home ");

                    this.finish();
                    return true;

                default:
                    break;
            }
        } finally {
            invalidateOptionsMenu();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Both helpers only log a warning when the service is unbound; nothing is retried later.
     */
    private void disconnectDealer() {
        Logger.info("Spinner disconnect");
        if (isServiceConnected())
            m_SpinnerServiceCon.GetService().DisconnectSpinner();
        else
            Logger.warn("m_SpinnerServiceCon not connected");
    }

    /**
     * Connects to the service's current dealer; the target is chosen beforehand, for example
     * through NewSpinnerConnection.
     */
    private void connectDealer() {
        Logger.info("Spinner connect");
        if (isServiceConnected())
            m_SpinnerServiceCon.GetService().ConnectSpinner();
        else
            Logger.warn("m_SpinnerServiceCon not connected");
    }

    //endregion OptionsMenu

    //region Lifecycle

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        Logger.dev("onRestoreInstanceState");

        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Logger.dev("onSaveInstanceState");

        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(outState);
    }

    /**
     * Runs on every resume, so coming back from the settings screen with the network location
     * provider still off opens the settings again.
     */
    @Override
    public void onResume() {
        Logger.dev("Dealer connection screen is being shown");

        super.onResume();


        // Only the network location provider is checked, and settings are opened only on Android P
        // (API 28) and later.
        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        // The result of this request code is not read back; the next onResume repeats the check.
        if (!isGPSEnabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            startActivityForResult(new Intent(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)), 5457);
    }

    /**
     * Leaving the screen ends any running search through StopSpinnerSearch.
     */
    @Override
    public void onPause() {
        Logger.dev("onPause");

        super.onPause();

        // Stop searching always when paused...
        StopSpinnerSearch();
    }

    @Override
    protected void onStop() {
        Logger.dev("onStop");
        super.onStop();
    }

    @Override
    protected void onStart() {
        Logger.dev("onStart");
        super.onStart();
    }

    @Override
    protected void onRestart() {
        Logger.dev("onRestart");
        super.onRestart();
    }

    /**
     * Undoes onCreate's setup: unbinds from the service and restores the Main page.
     */
    @Override
    public void onDestroy() {
        Logger.dev("onDestroy");

        super.onDestroy();

        // Unbind from the service
        m_SpinnerServiceCon.UnbindService(SetupDealerActivity.this);

        // Done after unbinding, so the page switch to Main is the last step of teardown.
        AppPageInstance.INSTANCE.setPage(AppPage.Main);
    }

    //endregion Lifecycle


    //region PrivateFunctions

    private void UpdateCurrentSpinner() {
        // Replaces the single current-dealer row with the service's info, or with an empty-named
        // placeholder when unbound, then updates any open deal or calibration dialog from that
        // info's status.
        SpinnerInfo cs;
        if (isServiceConnected()) {
            // Retrieve curret spinner information
            cs = m_SpinnerServiceCon.GetService().GetCurrentSpinnerInfo();
        } else {
            cs = new SpinnerInfo(null, "");
        }

        // The list is cleared and refilled rather than reassigned, since rvCurrentAdapter was
        // built with this list object.
        currentSpinners.clear();
        currentSpinners.add(cs);
        rvCurrentAdapter.notifyDataSetChanged();

        // A visible OK button marks the flow as finished: progress is pinned to its maximum and no
        // later status changes the message.
        if (DealProgressDialog != null) {
            if (DealProgressDialog.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility() == View.VISIBLE) {
                DealProgressDialog.setProgress(DealProgressDialog.getMax());
                return;
            }

            // Losing the connection ends the flow: the dialog is dismissed and the field cleared
            // so later refreshes skip this block.
            if (!cs.IsConnected()) {
                DealProgressDialog.dismiss();
                DealProgressDialog = null;
            } else {
                // Deck number from the status is compared with oldDeckNumber below to detect
                // moving from one deck to the next.
                short deckNumber = (short) cs.m_Status.deckNumber.get();

                StringBuilder str = new StringBuilder();
                String state = SpinnerTypes.SpinnerStateName((short) cs.m_Status.SpinnerState.get());
                // The state name sets the message first; the error code checks further down can
                // replace it.
                if (state.equals("CALIBRATION")) {
                    state = "Calibration in progress";
                    if (cs.m_Status.calibType.get() == 2) {
                        // The first counter shows oldDeckNumber + 1 for values 0 and 1 and
                        // oldDeckNumber itself from 2 on; for example oldDeckNumber 1, progress 30
                        // and max 52 give "Calibration in progress 2/30/52".
                        int tmp = oldDeckNumber < 2 ? oldDeckNumber + 1 : oldDeckNumber;
                        state = "Calibration in progress " + tmp + "/" + cs.m_Status.DealProgress.get() + "/" + DealProgressDialog.getMax();
                    }
                } else if (state.equals("INITIALIZING")) {
                    state = "Initializing";
                } else if (state.equals("WAITFORDIST")) {
                    // While waiting, the prompt for the running calibration type is repeated
                    // unless the finishing condition below holds.
                    state = getCalibMessage(mParam);
                    // Code 57 finishes the flow here when the deck number has returned to 0 from a
                    // different earlier value, or when calibType is 0, 1 or 3.
                    if (cs.m_Status.Errorcode.get() == 57
                            && ((deckNumber == 0 && deckNumber != oldDeckNumber)
                            || cs.m_Status.calibType.get() == 1
                            || cs.m_Status.calibType.get() == 3
                            || cs.m_Status.calibType.get() == 0)
                    ) {
                        DealProgressDialog.getButton(AlertDialog.BUTTON_POSITIVE).setVisibility(View.VISIBLE);
                        DealProgressDialog.setProgress(DealProgressDialog.getMax());
                        state = "Calibration successful";
                    }
                } else if (state.equals("INSERTDECK")) {
                    // With no cards counted yet, a deck number that moved past a recorded first
                    // deck announces that deck's success; for example oldDeckNumber 1 and
                    // deckNumber 2 give "Calibration of deck 2 successful...", otherwise the
                    // initial prompt repeats.
                    if (cs.m_Status.DealProgress.get() == 0) {
                        if ((deckNumber != oldDeckNumber && oldDeckNumber > 0)) state = "Calibration of deck " + (oldDeckNumber + 1) + " successful. Open and close the lid.";
                        else state = getCalibMessage(mParam);
                    } else state = "Wait for count to reach 52 and status code 57 (success) or 56 (fail - check cards)";
                    // After calib resets oldDeckNumber to 0, this latches the first different deck
                    // number reported and never changes it again, because the value is then no
                    // longer below 1.
                    if ((deckNumber != oldDeckNumber && oldDeckNumber < 1)) oldDeckNumber = deckNumber;
                } else if (state.startsWith("ERROR")) {
                    // Error states are shown by their name
                } else if (state.startsWith("REMOVECARDS")) {
                    // Same latch as for INSERTDECK, so either state can record the first deck.
                    state = "Remove cards";
                    if ((deckNumber != oldDeckNumber && oldDeckNumber < 1)) oldDeckNumber = deckNumber;

                    // For calibType 0, 1 or 3 reaching this state completes the flow: OK is shown
                    // and progress pinned.
                    if ((cs.m_Status.calibType.get() == 1
                            || cs.m_Status.calibType.get() == 3
                            || cs.m_Status.calibType.get() == 0)) {
                        DealProgressDialog.getButton(AlertDialog.BUTTON_POSITIVE).setVisibility(View.VISIBLE);
                        DealProgressDialog.setProgress(DealProgressDialog.getMax());
                    }

                    // During deck 1 the message also asks for the second deck.
                    if (deckNumber == 1) {
                        state = "Remove cards" + ". Insert second deck sorted in specific order.";
                    }
                }

                // Checked after the state, so the error code has the last word on the message; 57
                // completes the flow for calibType 0, 1 or 3 or once deckNumber reaches 2.
                if (cs.m_Status.Errorcode.get() == 57) {
                    if ((cs.m_Status.calibType.get() == 1
                            || cs.m_Status.calibType.get() == 3
                            || cs.m_Status.calibType.get() == 0)) {
                        DealProgressDialog.getButton(AlertDialog.BUTTON_POSITIVE).setVisibility(View.VISIBLE);
                        DealProgressDialog.setProgress(DealProgressDialog.getMax());
                        state = "Calibration successful";
                    } else if (deckNumber >= 2) {
                        DealProgressDialog.getButton(AlertDialog.BUTTON_POSITIVE).setVisibility(View.VISIBLE);
                        DealProgressDialog.setProgress(DealProgressDialog.getMax());
                        state = "Calibration successful";
                    }
                } else if (cs.m_Status.Errorcode.get() == 56) {
                    // Codes 56, 61 and 62 only change the message; OK stays hidden and the dialog
                    // stays open, where it can still be cancelled.
                    state = "Dealer issue (Please try to start calibration again)";
                } else if (cs.m_Status.Errorcode.get() == 61) {
                    state = "First deck is corrupted (take new deck and start calibration again)";
                } else if (cs.m_Status.Errorcode.get() == 62) {
                    state = "Second deck is corrupted (take new deck and start calibration again)";
                }

                // Elapsed time since the dialog opened, shown as mm:ss after four spaces; for
                // example 125000 ms gives 2 minutes and 125 - 120 = 5 seconds, so "    02:05".
                long elapsedMillis = SystemClock.elapsedRealtime() - DealProgressStartTime;

                String timeStr = String.format(Locale.getDefault(), "    %02d:%02d",
                        TimeUnit.MILLISECONDS.toMinutes(elapsedMillis),
                        TimeUnit.MILLISECONDS.toSeconds(elapsedMillis) -
                                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(elapsedMillis)));

                str.append(state);
                str.append(timeStr);
                DealProgressDialog.setMessage(str.toString());
                // Progress follows DealProgress directly, out of the maximum set when the dialog
                // was created (52 or 4).
                DealProgressDialog.setProgress((int) cs.m_Status.DealProgress.get());

            }
        }
    }

    /**
     * Clears and refills searchSpinners, the list rvSearchAdapter was built with, then notifies
     * the adapter; when unbound the list stays empty, so the view is emptied.
     */
    private void UpdateSearchList() {
        // Cleared before the service fills it, so entries from an earlier search never remain
        // mixed in.
        searchSpinners.clear();
        if (isServiceConnected()) {
            // Get List of Spinners in range from service
            m_SpinnerServiceCon.GetService().GetSpinnersInRangeList(searchSpinners);
            // The header uses the plain title when no dealer is in range and the extended title
            // otherwise.
            if (searchSpinners.isEmpty()) {
                ((TextView) findViewById(R.id.setup_spinner_listview_header)).setText(R.string.title_dealers_in_range);
            } else {
                if (m_SpinnerServiceCon.GetService()
                        .GetCurrentSpinnerInfo().GetSpinnerID().equals("00000000") && isDealerConnected()) {
                    ((TextView) findViewById(R.id.setup_spinner_listview_header)).setText(getString(R.string.title_dealers_in_range_extended));
                } else {
                    ((TextView) findViewById(R.id.setup_spinner_listview_header)).setText(getString(R.string.title_dealers_in_range_extended));
                }
            }
        }
        // Runs in every case, including the unbound one, so the cleared list is always shown.
        rvSearchAdapter.notifyDataSetChanged();
    }

    /**
     * Set by the menu search item and consumed by SPINNER_SEARCH_DONE to decide on the no-dealers
     * prompt.
     */
    private boolean searchStarted;

    /**
     * When Bluetooth is off, this call only asks the adapter to enable itself and starts no
     * search; without an adapter it does nothing.
     */
    private void StartSpinnerSearch() {
        // Check that Bluetooth is enabled
        if (btAdapter != null) {
            // Enabling and searching are exclusive branches, so a search is never started against
            // an adapter still being switched on.
            if (!btAdapter.isEnabled()) {
                btAdapter.enable();
            } else {
                Logger.info("Start spinner search");
                // Start search via Service
                if (isServiceConnected()) {
                    m_SpinnerServiceCon.GetService().StartSpinnerSearch();
                } else {
                    Logger.warn("m_SpinnerServiceCon not connected");
                }
            }
        }
    }

    /**
     * Stops through the service when bound; otherwise only logs, which also covers onPause after
     * the service was lost.
     */
    private void StopSpinnerSearch() {
        Logger.info("Stop spinner search");

        // Stop search via Service
        if (isServiceConnected()) {
            m_SpinnerServiceCon.GetService().StopSpinnerSearch();
        } else {
            Logger.warn("m_SpinnerServiceCon not connected");
        }
    }

    /**
     * Selects the dealer with this MAC and name on the service, then stores it as the last dealer;
     * reached from SpinnerSelectedDialog's OK button.
     */
    private void NewSpinnerConnection(String MAC, String Name) {
        Logger.info("NewSpinnerConnection " + MAC);
        // Select Spin and connect
        if (isServiceConnected()) {
            m_SpinnerServiceCon.GetService().NewSpinnerConnection(MAC, Name);
            m_SpinnerServiceCon.GetService().saveLastDealer();
        } else {
            Logger.warn("No SpinnerService connection");
        }
    }

    /**
     * Reached only from SpinnerNameDialog with non-empty text, which the dialog limits to 31
     * characters.
     */
    private void NewSpinnerName(String name) {
        Logger.dev("NewSpinnerName " + name);
        // Perform setname function on Spinner
        if (isServiceConnected()) {
            m_SpinnerServiceCon.GetService().NewSpinnerName(name);
        } else {
            Logger.warn("No SpinnerService connection");
        }
    }

    /**
     * Brightness comes from the 0 to 8 picker in SpinnerLEDDialog and is narrowed to short for the
     * service.
     */
    private void NewLEDBrightness(int brightness) {
        Logger.dev("NewLEDBrightness " + brightness);

        if (isServiceConnected()) {
            m_SpinnerServiceCon.GetService().SetSpinnerLEDBrightness((short) brightness);
        } else {
            Logger.warn("No SpinnerService connection");
        }
    }

    /**
     * The value is the picker position 1 to 5, not the label 100 to 200 shown beside it.
     */
    private void newEjectPower(short power) {
        Logger.dev("NewEjectPower " + power);

        if (isServiceConnected()) {
            m_SpinnerServiceCon.GetService().ejectPower(power);
        } else {
            Logger.warn("No SpinnerService connection");
        }
    }

    /**
     * Only asks the dealer for its value; showEjectPowerDialog reads the answer from the current
     * spinner info about a second later.
     */
    private void getEjectPower() {
        Logger.dev("GetEjectPower ");

        if (isServiceConnected()) {
            m_SpinnerServiceCon.GetService().getEjectPower();
        } else {
            Logger.warn("No SpinnerService connection");
        }
    }

    /**
     * Methods that perform a Spinner special function
     *
     * @param action See defines SPINNERACTION_xx
     */
    private void SpinnerAction(int action) {
        // Every action needs a bound service; after the switch the in-range list is refreshed
        // whatever the action was.
        Logger.dev("SpinnerAction " + action);

        if (!isServiceConnected()) {
            Logger.warn("m_SpinnerServiceCon not connected");
            return;
        }

        // Read once before dispatch; only the rename case uses it, for the dialog's hint.
        SpinnerInfo currentSpinnerInfo = m_SpinnerServiceCon.GetService().GetCurrentSpinnerInfo();

        switch (action) {
            case SPINNERACTION_CONNECT:
                m_SpinnerServiceCon.GetService().ConnectSpinner();
                break;

            case SPINNERACTION_DISCONNECT:
                m_SpinnerServiceCon.GetService().DisconnectSpinner();
                break;

            case SPINNERACTION_REBOOT:
                // Reboot is sent as a program number through runProgram, while hard reboot has its
                // own service call.
                m_SpinnerServiceCon.GetService().runProgram((short) 3);
                break;

            case SPINNERACTION_HARD_REBOOT:
                m_SpinnerServiceCon.GetService().hardReboot();
                break;

            case SPINNERACTION_SETNAME:
                // Opens the rename dialog; the rename itself happens in NewSpinnerName once OK is
                // pressed with text.
                SpinnerNameDialog.newInstance(currentSpinnerInfo.GetName())
                        .show(getFragmentManager(), "SpinnerNameDialog");
                break;

            case SPINNERACTION_REMOVE:
                m_SpinnerServiceCon.GetService().RemoveSpinner(true);
                break;

            case SPINNERACTION_SETLED:
                SpinnerLEDDialog.newInstance().show(getFragmentManager(), "SpinnerLEDDialog");
                break;

            case SPINNERACTION_MOTOR_EJECT_CARD:
                m_SpinnerServiceCon.GetService().EjectCard();
                break;

            case SPINNERACTION_MOTOR_ALLLEDS_ON:
                m_SpinnerServiceCon.GetService().AllLedsOn();
                break;

            case SPINNERACTION_TURNOFF:
                m_SpinnerServiceCon.GetService().turnOff();
                break;

            // The flag changes together with the command, so the action menu offers the opposite
            // entry next time.
            case SPINNERACTION_ENABLE_TEST_MODE:
                m_SpinnerServiceCon.GetService().enableTestMode();
                isTestMode = true;
                break;

            case SPINNERACTION_DISABLE_TEST_MODE:
                m_SpinnerServiceCon.GetService().disableTestMode();
                isTestMode = false;
                break;

            // Request codes only open the confirmation; its Yes button re-enters SpinnerAction
            // with the plain code.
            case SPINNERACTION_TOGGLE_LOGGING_REQUEST:
                showConfirmationDialog(SPINNERACTION_TOGGLE_LOGGING);
                break;

            case SPINNERACTION_TOGGLE_LOGGING:
                m_SpinnerServiceCon.GetService().toggleLogging();
                break;

            case SPINNERACTION_ERASE_LOG_REQUEST:
                showConfirmationDialog(SPINNERACTION_ERASE_LOG);
                break;

            case SPINNERACTION_ERASE_LOG:
                eraseLog();
                break;
            // Eject power is guarded by a password: the expected value is the service's app UID
            // string from index 8 on, and SpinnerPasswordDialog opens the eject power dialog when
            // the typed text matches it.
            case SPINNERACTION_EJECT_POWER:
                SpinnerPasswordDialog.newInstance(
                        m_SpinnerServiceCon.GetService().GetAppUidStr().substring(8),
                        SPINNERACTION_EJECT_POWER
                ).show(getFragmentManager(), "SpinnerPasswordDialog");
                break;
            case SPINNERACTION_MOTOR_TEST:
                m_SpinnerServiceCon.GetService().MotorTest();
                break;

            case SPINNERACTION_CHECK_SENSORS:
                showCheckSensorsDialog();
                break;

            case SPINNERACTION_REMOVE_CALIBRATION_REQUEST:
                showConfirmationDialog(SPINNERACTION_REMOVE_CALIBRATION);
                break;

            case SPINNERACTION_REMOVE_CALIBRATION:
                // Resets calibration on the game controller's dealer; if there is none, nothing
                // happens.
                Spinner spinner = m_SpinnerServiceCon.GetService().GetGameController().getDealer();
                if (spinner != null) spinner.resetCalibration();
                break;

            // The four-card option passes 1 and the two-deck option passes 2; calib then sets the
            // dialog maximum to 4 or 52 and picks the matching prompt.
            case SPINNERACTION_CALIB_ACE:
                calib((byte) 1);
                break;
            case SPINNERACTION_CALIB:
                calib((byte) 2);
                break;

            // Starts the deal test and a cancelable horizontal dialog out of 52 cards;
            // UpdateCurrentSpinner then sets its message, elapsed time and progress on each
            // current-dealer refresh.
            case SPINNERACTION_TEST: {
                m_SpinnerServiceCon.GetService().Test();
                DealProgressDialog = new ProgressDialog(this);
                DealProgressDialog.setMessage("Deal test...");
                DealProgressDialog.setIndeterminate(false);
                DealProgressDialog.setMax(52);
                DealProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                DealProgressDialog.setCancelable(true);
                DealProgressDialog.show();
                DealProgressStartTime = SystemClock.elapsedRealtime();
                break;
            }

            // Flips the preferred state and refreshes the preferred label and current row at once.
            case SPINNERACTION_PREFERRED: {
                if (m_SpinnerServiceCon.GetService().isSetAsPreferred())
                    m_SpinnerServiceCon.GetService().unsetCurrentAsPreferred();
                else m_SpinnerServiceCon.GetService().setCurrentAsPreferred();
                updatePreferredInfo();
                break;
            }

            case SPINNERACTION_RANDOM_DEAL: {
                m_SpinnerServiceCon.GetService().randomDeal();
                break;
            }

            // Restarts Bluetooth and then clears every dealer list; the in-range list is redrawn
            // by the UpdateSearchList after the switch.
            case SPINNERACTION_RESET_BT: {
                restartBluetooth();
                clearAll();
                break;
            }

            case SPINNERACTION_CLEAR_ALL: {
                clearAll();
                break;
            }

            // Each test code starts one dealer test with a progress dialog and a polling thread
            // (test0).
            case SPINNERACTION_TEST_1:
                test0((short) 1);
                break;
            case SPINNERACTION_TEST_2:
                test0((short) 2);
                break;
            case SPINNERACTION_TEST_3:
                test0((short) 3);
                break;
            case SPINNERACTION_TEST_4:
                test0((short) 4);
                break;
            case SPINNERACTION_TEST_5:
                test0((short) 5);
                break;
            case SPINNERACTION_TEST_6:
                test0((short) 6);
                break;
            case SPINNERACTION_TEST_7:
                test0((short) 7);
                break;
            case SPINNERACTION_TEST_8:
                test0((short) 8);
                break;
            case SPINNERACTION_TEST_9:
                test0((short) 9);
                break;
            case SPINNERACTION_TEST_10:
                test0((short) 10);
                break;
            case SPINNERACTION_TEST_11:
                test0((short) 11);
                break;

            case SPINNERACTION_SHUTDOWN2:
                m_SpinnerServiceCon.GetService().shutDown();
                break;
        }

        // Also runs after actions that only open a dialog.
        UpdateSearchList();
    }

    /**
     * Yes re-enters SpinnerAction with the given code and closes the dialog; No cancels without
     * side effects.
     */
    private void showConfirmationDialog(final int action) {
        new CustomDialogBuilder(this)
                .setIcon(R.drawable.ic_launcher_dark)
                .setTitle("Confirmation")
                .setMessage("Are you sure?")
                .setNegativeButton("No", (dialog, which) -> {
                    dialog.cancel();
                })
                .setPositiveButton("Yes", (dialog, which) -> {
                    // The action runs before the dialog is dismissed, so any dialog it opens
                    // appears while this one is still closing.
                    SpinnerAction(action);
                    dialog.dismiss();
                })
                .show();
    }

    /**
     * Starts dealer test item number item and shows an indeterminate dialog; a background thread
     * polls the dealer once a second with Test1 until testStatusResult turns true or 85 polls have
     * passed, then shows success or failure for 3 seconds and dismisses the dialog.
     */
    private void test0(short item) {
        // Each call replaces the previous dialog reference; a poll thread keeps working on the
        // dialog it was started with.
        testProgressDialog = new ProgressDialog(this);
        final ProgressDialog progressDialog = testProgressDialog;

        testProgressDialog.setMessage("Test ...");
        testProgressDialog.setIndeterminate(true);
        testProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        testProgressDialog.setCancelable(true);
        testProgressDialog.show();

        // Assumes a bound service; the test is only reachable from the action dialog, which
        // ShowSpinnerActionDialog builds only while the service is connected.
        m_SpinnerServiceCon.GetService().m_Spinner.Test0(item);

        Runnable progressRunnable = new Runnable() {
            @Override
            public void run() {
                int i = 0;
                // The loop ends as soon as the flag is seen true; for example a result seen after
                // the 10th poll ends it after about 10 s, and with no result it ends once i
                // reaches 85, about 85 s.
                while (!m_SpinnerServiceCon.GetService().m_Spinner.testStatusResult && i < 85) {
                    try {
                        Thread.currentThread().sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // Each poll sleeps first and then asks the dealer for the test status, so the
                    // first status request goes out about one second after the test starts.
                    m_SpinnerServiceCon.GetService().m_Spinner.Test1();
                    i++;
                }

                if (testProgressDialog != null) {
                    // Dialog changes are posted to the UI thread because this code runs on the
                    // background thread; the message is chosen from the flag's value at the time
                    // it runs.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (m_SpinnerServiceCon.GetService().m_Spinner.testStatusResult) {
                                progressDialog.setMessage("Test succeeded");
                            } else {
                                progressDialog.setMessage("Test failed");
                            }
                        }
                    });
                    // The 3 s pause runs on the background thread, so the result stays on screen
                    // without blocking the UI.
                    try {
                        Thread.currentThread().sleep(3000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.dismiss();
                        }
                    });
                    // The flag is cleared only if no newer test has replaced the dialog since, so
                    // this thread does not reset the result a later test is polling for.
                    if (testProgressDialog == progressDialog)
                        m_SpinnerServiceCon.GetService().m_Spinner.testStatusResult = false;
                }
            }
        };

        // A plain thread, not tied to the activity lifecycle; it keeps running until its loop and
        // pauses end.
        Thread background = new Thread(progressRunnable);
        background.start();
    }

    private void showCheckSensorsDialog() {
        new CheckUvSensorsDialog().show(getFragmentManager(), "");
    }

    /**
     * Builds the action menu from the current state: connect or disconnect, the preferred label,
     * the test mode entry and the logging label vary, and the Developer group is added only in
     * developer mode.
     */
    private void ShowSpinnerActionDialog() {
        if (!isServiceConnected()) return;

        SpinnerInfo spinnerInfo = m_SpinnerServiceCon.GetService().GetCurrentSpinnerInfo();

        ArrayList<DealerActionItem> items = new ArrayList<>();

        // Entries with a sublist form groups; each leaf entry carries the action code that
        // SpinnerAction receives when it is picked.
        items.add(new DealerActionItem("Remove connected dealer", SPINNERACTION_REMOVE));

        // Only one of connect and disconnect is offered, chosen by the connection state at the
        // moment the menu is built.
        if (spinnerInfo.IsConnected()) {
            items.add(new DealerActionItem("Disconnect dealer", SPINNERACTION_DISCONNECT));
        } else {
            items.add(new DealerActionItem("Connect to dealer", SPINNERACTION_CONNECT));
        }

        // Power entries are grouped under one item; each maps to a separate service call in
        // SpinnerAction.
        List<DealerActionItem> subitems = new ArrayList<>();
        subitems.add(new DealerActionItem("Shut down", SPINNERACTION_SHUTDOWN2));
        subitems.add(new DealerActionItem("Power off (Idle power mode)", SPINNERACTION_TURNOFF));
        subitems.add(new DealerActionItem("Reset", SPINNERACTION_REBOOT));

        items.add(new DealerActionItem("Power Off Dealer", subitems));

        // The label reflects the current preferred state, and the same code toggles it either way.
        items.add(new DealerActionItem(m_SpinnerServiceCon.GetService().isSetAsPreferred() ? "Remove preferred dealer" : "Set as preferred dealer", SPINNERACTION_PREFERRED));

        items.add(new DealerActionItem("Change dealers name", SPINNERACTION_SETNAME));

        items.add(new DealerActionItem("Start random deal", SPINNERACTION_RANDOM_DEAL));

        // Chosen from the local isTestMode flag, not from the dealer.
        if (!isTestMode)
            items.add(new DealerActionItem("Enable Card dealing Test Mode", SPINNERACTION_ENABLE_TEST_MODE));
        else
            items.add(new DealerActionItem("Disable Card dealing Test Mode", SPINNERACTION_DISABLE_TEST_MODE));

        items.add(new DealerActionItem("Set dealers LED brightness", SPINNERACTION_SETLED));

        List<DealerActionItem> subitems2 = new ArrayList<>();
        subitems2.add(new DealerActionItem("Erase dealer logs", SPINNERACTION_ERASE_LOG_REQUEST));

        // The label reflects whether dealer logging is currently suspended; both directions go
        // through the confirmation request code.
        final String item = m_SpinnerServiceCon.GetService().isLogSuspended() ? "Start dealers logging" : "Stop dealers logging";
        subitems2.add(new DealerActionItem(item, SPINNERACTION_TOGGLE_LOGGING_REQUEST));

        items.add(new DealerActionItem("Logs", subitems2));

        List<DealerActionItem> subitems3 = new ArrayList<>();
        subitems3.add(new DealerActionItem("Calibration - manual by 2 decks", SPINNERACTION_CALIB));
        subitems3.add(new DealerActionItem("Calibration - manual by 4 cards", SPINNERACTION_CALIB_ACE));

        subitems3.add(new DealerActionItem("Remove Calibration", SPINNERACTION_REMOVE_CALIBRATION_REQUEST));

        items.add(new DealerActionItem("Calibration", subitems3));

        List<DealerActionItem> subitems4 = new ArrayList<>();
        subitems4.add(new DealerActionItem("Test - 2 card test gap", SPINNERACTION_TEST_1));
        subitems4.add(new DealerActionItem("Test dealer UV light filter", SPINNERACTION_TEST_2));
        subitems4.add(new DealerActionItem("Test dealer UV LED", SPINNERACTION_TEST_3));
        subitems4.add(new DealerActionItem("Test dealer stepper engine", SPINNERACTION_TEST_4));
        subitems4.add(new DealerActionItem("Test dealer  stepper engine wear", SPINNERACTION_TEST_5));
        subitems4.add(new DealerActionItem("Test dealer  stepper wear calc", SPINNERACTION_TEST_6));
        subitems4.add(new DealerActionItem("Test dealer  card eject", SPINNERACTION_TEST_7));
        subitems4.add(new DealerActionItem("Test dealer  card push / pull engines", SPINNERACTION_TEST_8));
        subitems4.add(new DealerActionItem("Test dealer battery", SPINNERACTION_TEST_9));
        subitems4.add(new DealerActionItem("Test dealer 4 ports", SPINNERACTION_TEST_10));
        subitems4.add(new DealerActionItem("Test dealer card sensor", SPINNERACTION_TEST_11));

        items.add(new DealerActionItem("Test dealer functions: (dealer-guide.example/how-to-test-dealer)", subitems4));


        // Developer actions appear only while the service reports developer mode enabled.
        if (m_SpinnerServiceCon.GetService().isDeveloperEnabled()) {
            List<DealerActionItem> subitems5 = new ArrayList<>();
            subitems5.add(new DealerActionItem("Deal test", SPINNERACTION_TEST));
            subitems5.add(new DealerActionItem("Motor test", SPINNERACTION_MOTOR_TEST));
            subitems5.add(new DealerActionItem("Eject card", SPINNERACTION_MOTOR_EJECT_CARD));
            subitems5.add(new DealerActionItem("All LEDS on", SPINNERACTION_MOTOR_ALLLEDS_ON));
            subitems5.add(new DealerActionItem("Clear app logs", SPINNERACTION_CLEAR_APP_LOGS));

            items.add(new DealerActionItem("Developer", subitems5));
        }
        // Items travel as a parcelable list in the fragment arguments, so the dialog rebuilds its
        // list from them in onCreateDialog.
        SpinnerActionDialog.newInstance(items).show(getFragmentManager(), "SpinnerActionDialog");
    }

    /**
     * Single click handler for every view that registered this activity, dispatched by view id.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_locatedealer:
                locateDealer();
                break;

            case R.id.bt_help_popup:
                showPopupHelp();
                break;
            // Before searching, a current dealer that is out of range or not connected is dropped
            // with RemoveSpinner(false), while a connected in-range dealer is kept; unlike the
            // menu item this does not set searchStarted.
            case R.id.bt_search:
                if (m_SpinnerServiceCon.IsServiceConnected()) {
                    SpinnerService service = m_SpinnerServiceCon.GetService();

                    boolean outOfRange = service.GetCurrentSpinnerInfo().IsOutOfRange();
                    boolean disconnectedOnSearch = !service.GetCurrentSpinnerInfo().IsConnected();

                    if (outOfRange || disconnectedOnSearch) {
                        service.RemoveSpinner(false);
                    }

                    // The search starts only with a bound service; when unbound the tap does
                    // nothing.
                    StartSpinnerSearch();
                }
                break;
            // This id belongs to btRestartSearch, so the button restarts Bluetooth rather than
            // searching.
            case R.id.bt_help:
                restartBluetooth();
                break;
            case R.id.bt_connect:
                connectDealer();
                break;
            // Reconnect is a disconnect followed at once by a connect to the same current dealer.
            case R.id.bt_reconnect:
                disconnectDealer();
                connectDealer();
                break;
            case R.id.bt_disconnect:
                disconnectDealer();
                break;
            // Tapping the visible search progress bar cancels the search.
            case R.id.spinner_search_progress_bar:
                StopSpinnerSearch();
                break;
            case R.id.btDealerMenu:
                ShowSpinnerActionDialog();
                break;

            case R.id.bt_icon_issu_guide:
                openGuide();
                break;
            case R.id.bt_clear_last:
                showPopupClearLast();
                break;
            case R.id.bt_clear_previous:
                showPopupClearRecent();
                break;
            case R.id.bt_clear_range:
                showPopupClearInRange();
                break;
            case R.id.tv_preferred:
                tryToConnectToPreferred();
                break;
            default:
                break;
        }

    }

    /**
     * Connects to the stored preferred dealer unless it is already the connected current dealer,
     * in which case only a toast is shown; it calls the service directly, without the
     * saveLastDealer step that NewSpinnerConnection adds.
     */
    private void tryToConnectToPreferred() {
        SpinnerService service = m_SpinnerServiceCon.GetService();

        SpinnerInfoSimplified preferredSpinnerInfo = service.getPreferredSpinnerInfo();
        SpinnerInfo spinnerInfo = service.GetCurrentSpinnerInfo();
        String preferredMac = preferredSpinnerInfo.mac;
        String spinnerMac = spinnerInfo.getMac();

        // A null preferred MAC never counts as already connected, so it falls through to the
        // connection call.
        boolean alreadyChosenAndConnected = preferredMac != null && preferredMac.equals(spinnerMac);

        if (alreadyChosenAndConnected && spinnerInfo.IsConnected()) {
            Logger.info("Preferred D already connected");
            ToastHelper.showLong(this, spinnerInfo.GetName() + " already connected");
            return;
        }

        Logger.info("The preferred dealer " + preferredSpinnerInfo.name + " chosen");

        m_SpinnerServiceCon.GetService().
                NewSpinnerConnection(preferredMac, preferredSpinnerInfo.name);
    }

    /**
     * Asks the connected dealer to make itself found and reports with a short toast whether the
     * service call returned success.
     */
    private void locateDealer() {
        Logger.info("dealerFindMe");

        if (!m_SpinnerServiceCon.IsServiceConnected() ) return;
        // Does nothing with an unbound service; the toast reports only the boolean result of
        // locateDealer.
        if (m_SpinnerServiceCon.GetService().locateDealer()) {
            Toast.makeText(getApplicationContext(), "Locate dealer...", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(getApplicationContext(), "Find me failed!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Clear dialog for the in-range list; Clear empties the service's list, ClearAndSearch also
     * clears the local list and starts a new search, ClearAll wipes every list, and ResetBt only
     * restarts Bluetooth.
     */
    private void showPopupClearInRange() {
        new ClearDealersListDialog(
                this,
                buttons -> {
                    switch (buttons) {
                        case Clear: {
                            m_SpinnerServiceCon.GetService().clearDealersInRange();
                            UpdateSearchList();
                            break;
                        }
                        // The local list is cleared before UpdateSearchList, and the new search
                        // starts only after the refresh.
                        case ClearAndSearch: {
                            m_SpinnerServiceCon.GetService().clearDealersInRange();
                            searchSpinners.clear();
                            UpdateSearchList();
                            StartSpinnerSearch();
                            break;
                        }
                        // clearAll also clears searchSpinners, and UpdateSearchList then redraws
                        // the emptied list.
                        case ClearAll: {
                            clearAll();
                            UpdateSearchList();
                            break;
                        }
                        case ResetBt: {
                            restartBluetooth();
                            break;
                        }
                    }
                }).create().show();
    }

    /**
     * Same choices for the previous-dealers list; its refresh goes through updateRecentDealersList
     * instead of UpdateSearchList.
     */
    private void showPopupClearRecent() {
        new ClearDealersListDialog(
                this,
                buttons -> {
                    switch (buttons) {
                        case Clear: {
                            m_SpinnerServiceCon.GetService().clearPreviousDealers();
                            updateRecentDealersList();
                            break;
                        }
                        case ClearAndSearch: {
                            m_SpinnerServiceCon.GetService().clearPreviousDealers();
                            updateRecentDealersList();
                            StartSpinnerSearch();
                            break;
                        }
                        case ClearAll: {
                            clearAll();
                            UpdateSearchList();
                            break;
                        }
                        case ResetBt: {
                            restartBluetooth();
                            break;
                        }
                    }
                }).create().show();
    }

    /**
     * Same choices for the last-dealer entry; after removing it the list gets a new adapter from
     * getLastDealersAdapter.
     */
    private void showPopupClearLast() {
        new ClearDealersListDialog(
                this,
                buttons -> {
                    switch (buttons) {
                        case Clear: {
                            m_SpinnerServiceCon.GetService().removeLastDealer();
                            rvLastDealer.setAdapter(getLastDealersAdapter());
                            break;
                        }
                        case ClearAndSearch: {
                            m_SpinnerServiceCon.GetService().removeLastDealer();
                            rvLastDealer.setAdapter(getLastDealersAdapter());
                            StartSpinnerSearch();
                            break;
                        }

                        // So in this dialog ClearAll also restarts Bluetooth, unlike the ClearAll
                        // choice in the other two clear dialogs.
                        case ClearAll: {
                            clearAll();
                            UpdateSearchList();
                        }
                        // falls through to restart Bluetooth

                        case ResetBt: {
                            restartBluetooth();
                            break;
                        }
                    }
                },
                true
        ).create().show();
    }

    /**
     * Shows the help layout in a dialog with a single OK button that only closes it.
     */
    @SuppressLint("InflateParams")
    private void showPopupHelp() {
        AlertDialog alert = new AlertDialog.Builder(this)
                .setIcon(R.drawable.ic_launcher_dark)
                .setTitle("Help")
                .setView(getLayoutInflater().inflate(R.layout.setup_spinner_help_instruction, null))
                .setPositiveButton("OK", null)
                .create();
        // The divider is customised before the dialog is shown.
        utils.customizeDialogDivider(alert).show();
    }


    /**
     * Opens GUIDE_URL in whichever app handles ACTION_VIEW for web links.
     */
    private void openGuide() {
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse(GUIDE_URL));
        startActivity(intent);
    }

    /**
     * Used by the restart control, the ResetBt choices and SPINNERACTION_RESET_BT.
     */
    private void restartBluetooth() {
        BluetoothUtils.restart(null);
    }

    /**
     * Clears the service's last, previous and in-range dealers plus both local lists; it does not
     * notify adapters itself, so callers follow with UpdateSearchList.
     */
    private void clearAll() {
        m_SpinnerServiceCon.GetService().removeLastDealer();
        m_SpinnerServiceCon.GetService().clearPreviousDealers();
        m_SpinnerServiceCon.GetService().clearDealersInRange();

        // Local lists are cleared after the service's, so the next refresh does not show stale
        // entries.
        searchSpinners.clear();
        currentSpinners.clear();
    }


    /**
     * Tapping an entry in the last or previous dealers list opens the same countdown confirmation
     * as a dealer in range, tagged with its MAC.
     */
    @Override
    public void onClick(SpinnerInfoSimplified data) {
        SpinnerSelectedDialog
                .newInstance(
                        data.mac,
                        data.name
                )
                .show(getFragmentManager(), data.mac);
    }

    //endregion PrivateFunctions

    public List<SpinnerInfoSimplified> getPrevDealers() {
        // Read through SpinnerService's loader from the preferences PreferencesHelper writes them
        // to, so no bound service is needed.
        SharedPreferences keyValues = PreferenceManager.getDefaultSharedPreferences(this);

        return SpinnerService.loadPreviousDealers(keyValues);
    }


    /**
     * Grid with the given span count: 1 gives a single column for the dealer history lists, and
     * the in-range list uses 2.
     */
    public RecyclerView.LayoutManager getLayoutManager(int spanCount) {
        return new GridLayoutManager(this, spanCount);
    }

    /**
     * Reached only after the eject power password was typed correctly; asks the dealer for its
     * value and opens the picker 1000 ms later with whatever value the current spinner info then
     * holds.
     */
    private void showEjectPowerDialog() {
        getEjectPower();
        // Give the dealer time to report its eject power
        new Handler().postDelayed(() -> SpinnerEjectPowerDialog
                .newInstance(m_SpinnerServiceCon.GetService().GetCurrentSpinnerInfo().getEjectPower())
                .show(getFragmentManager(), "SpinnerNameDialog"), 1000);
    }

    /**
     * Shown by SPINNER_SEARCH_DONE when a user-started search found nothing; Yes searches again
     * but does not set searchStarted, so a second empty result raises no prompt.
     */
    public static class RestartSearchDialog extends DialogFragment {

        public static RestartSearchDialog newInstance() {
            RestartSearchDialog dialogFragment = new RestartSearchDialog();
            return dialogFragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Built through the support AlertDialog and returned after
            // utils.customizeDialogDivider, like the other dialogs here.
            AlertDialog alert = new AlertDialog.Builder(getActivity())
                    .setTitle("No dealers in range")
                    .setMessage("Search again?")
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            ((SetupDealerActivity) getActivity()).StartSpinnerSearch();
                        }
                    })
                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    })
                    .create();
            return utils.customizeDialogDivider(alert);
        }
    }


    /**
     * Connection confirmation with a countdown: the OK and Cancel buttons stay invisible until the
     * timer ends, so OK cannot be pressed within the first 3.5 s.
     */
    public static class SpinnerSelectedDialog extends DialogFragment {

        /**
         * The countdown is 3.5 s, with a tick every second from startCountDown.
         */
        private static final int COUNT_DOWN_MILLISECONDS = 3500;
        /**
         * 3500 ms truncates to 3, the number shown in the first message.
         */
        private static final long COUNT_DOWN_SECONDS = TimeUnit.MILLISECONDS.toSeconds(COUNT_DOWN_MILLISECONDS);

        private AlertDialog alert;
        private Button btPos;
        private Button btNeg;
        /**
         * Survives the fragment being resumed again, so onResume does not hide buttons a second
         * time once the countdown has ended.
         */
        private boolean countDownFinished;

        public static SpinnerSelectedDialog newInstance(String MAC, String Name) {

            SpinnerSelectedDialog dialogFragment = new SpinnerSelectedDialog();

            Bundle bundle = new Bundle();
            bundle.putString("BTMAC", MAC);
            bundle.putString("Name", Name);

            dialogFragment.setArguments(bundle);

            return dialogFragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // MAC and name come from the arguments set in newInstance and are captured for the OK
            // handler.
            final String MAC = getArguments().getString("BTMAC");
            final String Name = getArguments().getString("Name");
            Logger.info("SpinnerSelectedDialog onCreateDialog " + Name);

            // Set dialog widget
            String msg = StringUtils.format("Connect to %s?\n\nWait %d seconds", Name, COUNT_DOWN_SECONDS);

            alert = new AlertDialog.Builder(getActivity())
                    .setIcon(R.drawable.ic_launcher)
                    .setTitle(Name)
                    .setMessage(msg)
                    .setPositiveButton("OK", (dialog, id) ->
                            ((SetupDealerActivity) getActivity()).NewSpinnerConnection(MAC, Name))
                    .setNegativeButton("Cancel", (dialog, which) -> dialog.cancel())
                    .create();

            // The timer starts as the dialog is created; its callbacks update this alert's
            // message.
            startCountDown(Name);

            return utils.customizeDialogDivider(alert);
        }


        /**
         * onFinish uses btPos and btNeg, which are assigned in onResume, so it expects onResume to
         * have run by the time the countdown ends.
         */
        private void startCountDown(String name) {
            new CountDownTimer(COUNT_DOWN_MILLISECONDS, 1000) {

                @Override
                public void onTick(long millisUntilFinished) {
                    // Remaining time is truncated to whole seconds; for example 2400 ms left shows
                    // 2.
                    long secondsLeft = TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished);
                    String msg = StringUtils.format("Connect to %s?\n\nWait %d seconds", name, secondsLeft);
                    alert.setMessage(msg);
                }

                @Override
                public void onFinish() {
                    // The final message drops the wait line, and both buttons are revealed
                    // together.
                    String msg = StringUtils.format("Connect to %s?", name);
                    alert.setMessage(msg);
                    countDownFinished = true;
                    btPos.setVisibility(View.VISIBLE);
                    btNeg.setVisibility(View.VISIBLE);
                }
            }.start();
        }

        /**
         * The buttons exist only after the dialog has been shown, so they are fetched here and
         * hidden until the countdown has finished.
         */
        @Override
        public void onResume() {
            super.onResume();
            btPos = alert.getButton(Dialog.BUTTON_POSITIVE);
            btNeg = alert.getButton(Dialog.BUTTON_NEGATIVE);

            // After the countdown has ended, a later resume leaves the buttons visible.
            if (!countDownFinished) {
                btPos.setVisibility(View.INVISIBLE);
                btNeg.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * The current name is only a hint, so the field starts empty; OK with empty text cancels, and
     * any other text becomes the new name.
     */
    public static class SpinnerNameDialog extends DialogFragment {
        public static SpinnerNameDialog newInstance(String name) {
            SpinnerNameDialog dialogFragment = new SpinnerNameDialog();

            Bundle bundle = new Bundle();
            bundle.putString("Name", name);
            dialogFragment.setArguments(bundle);

            return dialogFragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final String name = getArguments().getString("Name");
            Logger.info("SpinnerNameDialog onCreateDialog " + name);

            // EditText with default value
            final EditText textinput = new EditText(getActivity());
            // The old name appears only as a hint, so pressing OK without typing keeps it.
            textinput.setHint(name);
            // Names are limited to 31 characters at input time.
            textinput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(31)});
            textinput.setSingleLine(true);
            textinput.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES |
                    InputType.TYPE_TEXT_VARIATION_PERSON_NAME |
                    InputType.TYPE_CLASS_TEXT);

            AlertDialog alert = new AlertDialog.Builder(getActivity())
                    .setTitle("Set dealer name")
                    .setView(textinput)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // Empty input cancels; otherwise the typed text is passed to the
                            // activity as the new name.
                            if (textinput.getText().toString().isEmpty())
                                dialog.cancel();
                            else
                                ((SetupDealerActivity) getActivity()).NewSpinnerName(textinput.getText().toString());
                        }
                    })
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    })
                    .create();

            return utils.customizeDialogDivider(alert);
        }
    }

    /**
     * Password gate: only a non-empty entry equal to the expected password runs the action for the
     * given code, and anything else just cancels the dialog.
     */
    public static class SpinnerPasswordDialog extends DialogFragment {
        public static final String MODE = "mode";

        public static SpinnerPasswordDialog newInstance(String name, int actionID) {
            SpinnerPasswordDialog dialogFragment = new SpinnerPasswordDialog();

            Bundle bundle = new Bundle();
            bundle.putString("initialPassword", name);
            bundle.putInt(MODE, actionID);
            dialogFragment.setArguments(bundle);

            return dialogFragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The expected password and the action code come from the fragment arguments.
            final String initialPassword = getArguments().getString("initialPassword");
            final int spinnerActionID = getArguments().getInt(MODE);
            Logger.info("SpinnerPasswordDialog onCreateDialog ");

            // EditText with default value
            final EditText textinput = new EditText(getActivity());
            textinput.setHint("Password");
            textinput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(31)});
            textinput.setSingleLine(true);
            textinput.setInputType(InputType.TYPE_TEXT_VARIATION_URI);

            AlertDialog alert = new AlertDialog.Builder(getActivity())
                    .setTitle("Enter password")
                    .setView(textinput)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            onPositiveClicked(dialog, textinput, initialPassword, spinnerActionID);
                        }
                    })
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    })
                    .create();

            return utils.customizeDialogDivider(alert);
        }

        /**
         * Compares the typed text with the expected password; on a match it hides the keyboard and
         * dispatches the action.
         */
        private void onPositiveClicked(DialogInterface dialog, EditText textinput, String initialPassword, int spinnerActionID) {
            final String typedPassword = textinput.getText().toString();

            // A match requires non-empty text equal to the expected password; any mismatch closes
            // the dialog silently.
            if (!TextUtils.isEmpty(typedPassword) && typedPassword.equals(initialPassword)) {
                if (typedPassword.equals(initialPassword)) {
                    // The keyboard is hidden before the next dialog opens.
                    KeyBoardUtils.hideKeyboard(getActivity());
                    SetupDealerActivity activity = ((SetupDealerActivity) getActivity());
                    // Handles eject power, erase log and calibration; any other code closes the
                    // dialog with no effect.
                    switch (spinnerActionID) {
                        case SPINNERACTION_EJECT_POWER:
                            activity.showEjectPowerDialog();
                            break;
                        case SPINNERACTION_ERASE_LOG:
                            activity.eraseLog();
                            break;
                        case SPINNERACTION_CALIB:
                            activity.calib((byte) 1);
                            break;
                        default:
                    }
                }
            } else {
                dialog.cancel();
            }
        }

    }

    /**
     * Brightness picker from 0 to 8 that starts at its minimum; every wheel change is sent to the
     * dealer at once, and OK sends the final value again.
     */
    public static class SpinnerLEDDialog extends DialogFragment {
        public static SpinnerLEDDialog newInstance() {
            SpinnerLEDDialog dialogFragment = new SpinnerLEDDialog();

            return dialogFragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Logger.info("SpinnerLEDDialog onCreateDialog");

            // Create a Numberpicker for selecting the LED brightness
            final NumberPicker myNum = new NumberPicker(getActivity());
            // Brightness range 0 to 8.
            myNum.setMaxValue(8);
            myNum.setMinValue(0);
            myNum.setWrapSelectorWheel(false);
            // Blocking descendant focus keeps the picker's text field from taking focus and
            // opening the keyboard, so values change only by scrolling.
            myNum.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
            // Each step of the wheel is sent to the dealer immediately.
            myNum.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker spinner, int oldVal, int newVal) {
                    Logger.dev("onValueChange " + oldVal + " -> " + newVal);

                    ((SetupDealerActivity) getActivity()).NewLEDBrightness(newVal);
                }
            });

            AlertDialog alert = new AlertDialog.Builder(getActivity())
                    .setTitle("LED Brightness")
                    .setView(myNum)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            ((SetupDealerActivity) getActivity()).NewLEDBrightness(myNum.getValue());
                            // OK sends the current value once more before closing, covering a
                            // value that was never scrolled.
                            dialog.cancel();
                        }
                    })
                    .create();

            return utils.customizeDialogDivider(alert);
        }
    }

    /**
     * Rebuilds the action list from its arguments; picking a leaf runs SpinnerAction on the host
     * activity and closes the dialog.
     */
    public static class SpinnerActionDialog extends DialogFragment {
        public static SpinnerActionDialog newInstance(ArrayList<DealerActionItem> items) {
            Logger.info("SpinnerActionDialog newInstance");
            SpinnerActionDialog dialogFragment = new SpinnerActionDialog();

            Bundle bundle = new Bundle();
            bundle.putParcelableArrayList("Actions", items);
            dialogFragment.setArguments(bundle);

            return dialogFragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Logger.info("SpinnerActionDialog onCreateDialog");

            // The list comes from the arguments set in newInstance.
            ArrayList<DealerActionItem> items = getArguments().getParcelableArrayList("Actions");
            // Missing arguments yield an empty menu instead of a null list.
            if (items == null) items = new ArrayList<DealerActionItem>();

            View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_dealer_menu, null, false);

            RecyclerView rvActions = (RecyclerView) view.findViewById(R.id.rvActions);

            rvActions.setLayoutManager(new LinearLayoutManager(getActivity()));
            // Picking an action runs SpinnerAction on the host activity and then closes the menu.
            rvActions.setAdapter(new DealerActionsAdapter(items, actionId -> {
                ((SetupDealerActivity) getActivity()).SpinnerAction(actionId);

                dismiss();
            }));

            return new CustomDialogBuilder(getActivity())
                    .setIcon(R.drawable.ic_launcher_dark)
                    .setTitle("Select dealer action")
                    .setView(view)
                    .setNegativeButton("Cancel", (dialog, which) -> {
                        dialog.cancel();
                    })
                    .create();
        }
    }

    /**
     * Picker positions 1 to 5 are labelled 100, 125, 150, 175 and 200; for example position 3
     * shows 150 and sends 3 to the dealer.
     */
    public static class SpinnerEjectPowerDialog extends DialogFragment {
        public static SpinnerEjectPowerDialog newInstance(short value) {
            SpinnerEjectPowerDialog dialogFragment = new SpinnerEjectPowerDialog();
            Bundle bundle = new Bundle();
            bundle.putShort("power", value);
            dialogFragment.setArguments(bundle);

            return dialogFragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The value is read from the arguments set in newInstance.
            final Short power = getArguments().getShort("power");
            Logger.info("SpinnerEjectPowerDialog onCreateDialog");

            // Create a Numberpicker for select Ejectpower
            final NumberPicker myNum = new NumberPicker(getActivity());
            // The labels are set before the range; positions 1 to 5 then map onto these five
            // labels in order.
            myNum.setDisplayedValues(new String[]{"100", "125", "150", "175", "200"});
            myNum.setMinValue(1);
            myNum.setMaxValue(5);
            // The reported eject power is used directly as the picker position.
            myNum.setValue(power);
            myNum.setWrapSelectorWheel(false);
            myNum.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
            // Each change is sent to the dealer as it happens, and OK sends the final position
            // again.
            myNum.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker spinner, int oldVal, int newVal) {
                    Logger.dev("onValueChange " + oldVal + " -> " + newVal);

                    ((SetupDealerActivity) getActivity()).newEjectPower((short) newVal);
                }
            });

            AlertDialog alert = new AlertDialog.Builder(getActivity())
                    .setTitle("Eject Power")
                    .setView(myNum)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            ((SetupDealerActivity) getActivity()).newEjectPower((short) myNum.getValue());
                            dialog.cancel();
                        }
                    })
                    .create();

            return utils.customizeDialogDivider(alert);
        }
    }

    /**
     * Starts a calibration: resets the deck latch, sends the command, then opens a progress dialog
     * whose OK button stays hidden until UpdateCurrentSpinner detects completion.
     */
    private void calib(byte param) {
        mParam = param;
        // Reset so UpdateCurrentSpinner latches the first deck number of this calibration anew.
        oldDeckNumber = 0;
        SpinnerInfo cs = m_SpinnerServiceCon.GetService().GetCurrentSpinnerInfo();
        // The command goes out before the dialog exists, so the dialog appears after the dealer
        // was already told to start.
        m_SpinnerServiceCon.GetService().Calib((byte) mParam);

        DealProgressDialog = new ProgressDialog(this);

        String msg = getCalibMessage(mParam);
        int maxVal = getCalibMax(mParam);

        DealProgressDialog.setMessage(msg);
        DealProgressDialog.setIndeterminate(false);
        DealProgressDialog.setMax(maxVal);
        DealProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        DealProgressDialog.setCancelable(true);
        DealProgressDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Ok", (dialog, which) -> {
            ((ProgressDialog) dialog).dismiss();
        });
        DealProgressDialog.show();

        // The button exists only after show(), which is why it is hidden after the dialog is
        // shown.
        Button okButton = DealProgressDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        okButton.setVisibility(View.GONE);
        DealProgressStartTime = SystemClock.elapsedRealtime(); // Dont count init time
    }

    private void eraseLog() {
        m_SpinnerServiceCon.GetService().eraseLog();
    }

    /**
     * Dialog maximum: 52 for param 2 and 4 for any other value, for example 1.
     */
    private int getCalibMax(short param) {
        return param == 2 ? 52 : 4;
    }

    /**
     * First deck number, different from the earlier value, seen during a calibration; calib resets
     * it to 0 and UpdateCurrentSpinner latches it.
     */
    int oldDeckNumber = 0;

    /**
     * Prompt chosen by the calibration parameter: param 2 asks for the sorted deck, any other
     * value for the four cards.
     */
    private String getCalibMessage(short param) {
        return param == 2 ? "Insert a deck sorted in specific order (wait until N indicator is blinking)" :
                "Insert four special cards in next order: Five of Hearts, Seven of Hearts, Jack of Hearts, Queen of Hearts";
    }

    /**
     * The preferred label is shown only when a preferred MAC is stored, then the current row is
     * redrawn; this needs a bound service.
     */
    private void updatePreferredInfo() {
        tvPreferred.setVisibility(TextUtils.isEmpty(m_SpinnerServiceCon.GetService().getPreferredSpinnerInfo().mac) ? View.GONE : View.VISIBLE);
        UpdateCurrentSpinner();
    }

    /**
     * Long press on the preferred label asks before unsetting the preferred dealer; returning true
     * consumes the long press, so the normal click does not also fire.
     */
    @Override
    public boolean onLongClick(View v) {

        // Runs only on the positive button; it unsets the preferred dealer and refreshes the
        // label, which then hides.
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                m_SpinnerServiceCon.GetService().unsetCurrentAsPreferred();
                updatePreferredInfo();
            }
        };

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setIcon(R.drawable.ic_launcher_dark)
                .setTitle(R.string.msg_remove_pref_title)
                .setMessage(R.string.msg_remove_pref_dealer)
                .setPositiveButton(android.R.string.yes, listener)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        utils.customizeDialogDivider(dialog).show();
        return true;
    }

}
