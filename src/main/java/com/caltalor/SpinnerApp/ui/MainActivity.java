/*
 * Runs the main screen of the dealer or tray build. It starts and binds SpinnerService, then shows
 * club, tournament, dealer, server, Wi-Fi, latency, log-size and version status drawn from that
 * service, and refreshes them as service events arrive. Setup begins in onCreate, which builds the
 * layout and binds the service. OnSpinnerServiceConChange then connects a dealer and fills the
 * status views, and OnSpinnerServiceEvent keeps them current. Play goes through OnButtonPlay's
 * checks, then finishOnPlay, then a GAME_STATE_CHANGED event that opens GameActivity; two request
 * flags carry the user's intent across those asynchronous steps. A cache panel pushes
 * offline-played boards to the server one tour at a time.
 */
package com.caltalor.SpinnerApp.ui;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.caltalor.AppPage;
import com.caltalor.AppPageInstance;
import com.caltalor.LauncherScope;
import com.caltalor.SpinnerApp.DownloadAPK;
import com.caltalor.SpinnerApp.GameController;
import com.caltalor.SpinnerApp.R;
import com.caltalor.SpinnerApp.Spinner;
import com.caltalor.SpinnerApp.SpinnerApp;
import com.caltalor.SpinnerApp.SpinnerInfo;
import com.caltalor.SpinnerApp.SpinnerService;
import com.caltalor.SpinnerApp.SpinnerServiceConnection;
import com.caltalor.SpinnerApp.batch.OfflineGameServer;
import com.caltalor.SpinnerApp.batch.Synchronization;
import com.caltalor.SpinnerApp.batch.WifiController;
import com.caltalor.SpinnerApp.cache.CacheCodes;
import com.caltalor.SpinnerApp.cache.CacheController;
import com.caltalor.SpinnerApp.dialog.CustomDialogBuilder;
import com.caltalor.SpinnerApp.dialog.ErrorDialog;
import com.caltalor.SpinnerApp.dialog.WaitDialog;
import com.caltalor.SpinnerApp.entities.AppConfig;
import com.caltalor.SpinnerApp.entities.AppStatus;
import com.caltalor.SpinnerApp.entities.Board;
import com.caltalor.SpinnerApp.entities.Game;
import com.caltalor.SpinnerApp.game_screen.Event;
import com.caltalor.SpinnerApp.settings.GameServerInfo;
import com.caltalor.SpinnerApp.settings.GameServerInfoHolder;
import com.caltalor.SpinnerApp.setup_table.DealerActionItem;
import com.caltalor.SpinnerApp.setup_table.DealerActionsAdapter;
import com.caltalor.SpinnerApp.setup_table.SetupDealerActivity;
import com.caltalor.core.AppConstants;
import com.caltalor.db.DbSchemeChecker;
import com.caltalor.logging.Logger;
import com.caltalor.receivers.PowerButtonClickReceiver;
import com.caltalor.utilities.BluetoothUtils;
import com.caltalor.utilities.BoardSyncFactory;
import com.caltalor.utilities.DeviceId;
import com.caltalor.utilities.FileUtils;
import com.caltalor.utilities.KeyBoardUtils;
import com.caltalor.utilities.PreferencesHelper;
import com.caltalor.utilities.RepeatableTimer;
import com.caltalor.utilities.RuntimePermissionChecker;
import com.caltalor.utilities.SettingsProvider;
import com.caltalor.utilities.utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Objects;

import kotlin.collections.ArrayDeque;

import org.json.JSONObject;

/**
 * The activity is its own click, long-click and popup-menu listener, so onClick, onLongClick and
 * onMenuItemClick each dispatch on the view or menu item id. The ErrorDialog.Callback methods it
 * implements are empty.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener, ErrorDialog.Callback, View.OnLongClickListener, PopupMenu.OnMenuItemClickListener {

    /**
     * Request codes passed to startActivityForResult; onActivityResult switches on them. The
     * write-settings request started in onResume uses a literal code of its own, which falls into
     * that switch's default branch.
     */
    private final static int REQUEST_SETUP_SPINNER_CON = 42;
    private final static int REQUEST_GAME_START = 43;
    private final static int REQUEST_BLUETOOTH_ENABLE = 84;

    private final static int REQUEST_SETTINGS = 101;
    private final static int REQUEST_SETUPTABLE = 102;
    public final static int REQUEST_INSTALLING = 103;
    private final static int REQUEST_URL = 104;

    /**
     * Holds at most one error dialog and one wait dialog. showErrorDialog and showWaitDialog
     * dismiss the previous one before storing the new one, and WaitStop dismisses and clears the
     * wait dialog.
     */
    private ErrorDialog CurrentErrorDialog = null;
    private WaitDialog CurrentWaitDialog = null;
    /**
     * True from onResume until onPause. The DoAppUpdate calls in onCreate,
     * OnSpinnerServiceConChange and the APPUPDATE_CHANGE event run only while it is set, so the
     * install prompt is not raised over another screen.
     */
    private boolean ActivityRunning = false;

    // Spinner service connection.
    private SpinnerServiceConnection m_SpinnerServiceCon = new SpinnerServiceConnection();

    private TextView tvLatency;
    private TextView tvMainTourInfoText;

    /**
     * Runs measureConnection to refresh the Wi-Fi, latency and log-size lines. onCreate starts it
     * once the layout exists, and onDestroy cancels it so it stops touching the views.
     */
    private RepeatableTimer measureConnectionTimer = new RepeatableTimer(15000, 1000, this::measureConnection);
    private TextView tvVersionName;
    /**
     * Is 0 while the logo is not being touched. The logo's touch listener sets it to 1 on
     * touch-down, and OnVersionClick counts it up from there.
     */
    private int DevClickCounter = 0;

    private TextView tvMainClub;
    private Button btDealerCon;
    private TextView tvMainDealerInfo;
    private TextView tvMainServer;
    private TextView tvMainId;

    /**
     * Non-cancelable dialog shown while the app config reports the app as blocked.
     * onBlockedChanged keeps it here so that it can dismiss it once the block is lifted.
     */
    private AlertDialog blockDialog;
    private TextView tvLogSize;
    private PreferencesHelper prefsHelper;
    /**
     * Built on the first DoAppUpdate call and reused after that. The isShowing() check there keeps
     * repeated update events from stacking a second copy of the prompt.
     */
    private AlertDialog dialogInstallNewVersion;
    /**
     * Reused by DoAppUpdate to compare the current time with the stored postpone date.
     */
    private Calendar currentDateCalendar;
    /**
     * Registered in startReceivers and unregistered by unregisterSafely from onDestroy.
     */
    private PowerButtonClickReceiver powerButtonPressReceiver;

    /**
     * Set by OnButtonPlay when it first has to open the dealer connection. The
     * CURRENT_SPINNER_STARTCONNECT_DONE event resumes play only while this is set, so connection
     * events not started by the play button are ignored.
     */
    private boolean SpinnerConnectRequest = false;
    /**
     * Set by finishOnPlay before StartNewGame. Outside the error states, GAME_STATE_CHANGED reacts
     * to a game state only while this request is pending.
     */
    private boolean StartNewGameRequest = false;
    /**
     * Set by startGame when the start-game button is pressed. While the tablet controls ejecting,
     * OnButtonPlay shows the eject instruction instead of starting until this is true.
     */
    private boolean startGamePressed;

    /**
     * Board count shown in the sync panel. showNotSyncBoards resets it and seeds it with a total,
     * and updateNotSyncBoards subtracts each tour as it is synchronised.
     */
    private int mNotSyncBoardsCount = 0;

    /**
     * Panel for boards that are cached but not yet synchronised. showNotSyncBoards fills it, and
     * startBatchCacheSync writes its progress text into it.
     */
    View mSyncInfo;
    /**
     * Created with the no-argument Handler constructor while the activity is built on the main
     * thread, so the runnables it posts run on the main looper. It polls the sync state and steps
     * the batch sync one tour at a time.
     */
    Handler mHandler = new Handler();

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // An ACTION_GET_CONTENT launch only answers with the device id and closes. This happens
        // before the page state, the service or the layout are touched.
        final Intent intent = getIntent();
        if (intent != null) {
            if (handleGetIdIntent(intent)) {
                finish();
                return;
            }
        }

        // Records Main as the current page before the task-root check, so the page is set even
        // when this instance is about to finish.
        AppPageInstance.INSTANCE.setPage(AppPage.Main);

        prefsHelper = PreferencesHelper.get(this);
        // If this activity is not at the root of its task, the existing task stays as it is and
        // this extra instance closes without starting the service or registering receivers.
        if (!isTaskRoot()) {
            com.caltalor.logging.Logger.dev("NOT TASK ROOT");
            finish();
            return;
        }

        Logger.setAndroidLogTag(getApplicationContext().getPackageName());
        Logger.dev("onCreate Thread ID: " + Thread.currentThread().getId());

        // The rest of the setup runs inside LauncherScope.launch and then through
        // checkAndShowFlutterApp, which posts it with runOnUiThread. The layout and every view
        // lookup below happen there, on the UI thread.
        LauncherScope.INSTANCE.launch(() -> {
            checkAndShowFlutterApp(buttons -> {
                Intent serverIntent = new Intent(this, SpinnerService.class);
                // From Android O, starting a service while the app may be in the background needs
                // startForegroundService. A null ComponentName means that no matching service was
                // found; that case is only logged, and binding is still tried.
                if (((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        ? self().startForegroundService(serverIntent)
                        : self().startService(serverIntent)
                ) == null)) {
                    Logger.crit("startService failed!");
                }

                // Both callbacks are set before BindService, so the connection-change callback is
                // already in place when binding completes and OnSpinnerServiceConChange fills the
                // screen.
                m_SpinnerServiceCon.SetEventCallBack(this::OnSpinnerServiceEvent);
                m_SpinnerServiceCon.SetChangeCallBack(this::OnSpinnerServiceConChange);
                m_SpinnerServiceCon.BindService(self());

                // Must come before the findViewById calls below, because they look up views in
                // this layout.
                setContentView(R.layout.main);

                findViewById(R.id.bt_locate_dealer).setOnClickListener(this);
                findViewById(R.id.bt_eject).setOnClickListener(this);
                findViewById(R.id.bt_turn_off).setOnClickListener(this);
                findViewById(R.id.bt_turn_off).setOnLongClickListener(this);
                findViewById(R.id.bt_start_game).setOnClickListener(this);
                tvLatency = (TextView) findViewById(R.id.tv_internet_latency);

                tvVersionName = findViewById(R.id.main_version_name);

                // Runs right after setContentView, so the dealer-only buttons are hidden in the
                // tray build before the screen is first drawn.
                hideAllForTray();

                DisplayMetrics metrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(metrics);

                mSyncInfo = findViewById(R.id.sync_info_1);

                // Hide the action bar.
                final ActionBar actionBar = getActionBar();
                if (actionBar != null) {
                    actionBar.hide();
                }

                // Version-text taps make no click sound unless the logo is held down; the logo's
                // touch listener turns the sound on and off.
                if (tvVersionName != null) {
                    tvVersionName.setSoundEffectsEnabled(false);
                }

                // Add dev clicker.
                View view = findViewById(R.id.main_img_logo);
                if (view != null) {
                    // While a finger is on the logo, DevClickCounter is armed at 1 so that taps on
                    // the version text count toward developer mode. Lifting or cancelling the
                    // touch resets the count.
                    view.setOnTouchListener((v, event) -> {
                        if (event.getAction() == MotionEvent.ACTION_UP
                                || event.getAction() == MotionEvent.ACTION_CANCEL) {
                            DevClickCounter = 0;
                            if (tvVersionName != null) {
                                tvVersionName.setSoundEffectsEnabled(false);
                            }
                            return true;
                        }
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            DevClickCounter = 1;
                            if (tvVersionName != null) {
                                tvVersionName.setSoundEffectsEnabled(true);
                            }
                            return true;
                        }
                        // Other motion events, such as moves, go to the view's own touch handling.
                        return view.onTouchEvent(event);
                    });
                    // The dealer and tray builds each get their own logo image; the dealer check
                    // runs first and the tray check second.
                    if (AppConfig.Companion.isDealerVersion()) {
                        ((ImageView) view).setImageResource(R.drawable.logo);
                    }
                    if (AppConfig.Companion.isTrayVersion()) {
                        ((ImageView) view).setImageResource(R.drawable.logo_minus);
                    }
                    // tvLogSize is assigned only when the logo view exists, inside this same
                    // branch.
                    tvLogSize = findViewById(R.id.tv_log_available_size);
                }

                // Call DoAppUpdate if it's a new update
                if (ActivityRunning && m_SpinnerServiceCon.IsServiceConnected() && m_SpinnerServiceCon
                        .GetService()
                        .AppUpdateReady()) {
                    DoAppUpdate();
                }

                // If the service is already bound from an earlier run, its server URL is refreshed
                // at once; otherwise OnSpinnerServiceConChange does this after binding.
                if (m_SpinnerServiceCon.GetService() != null) {
                    m_SpinnerServiceCon.GetService()
                            .updateServerURL();
                }

                findViewById(R.id.bt_stop_receiving_log).setOnClickListener(self());
                findViewById(R.id.dot_progress_bar).setOnClickListener(self());

                tvMainClub = findViewById(R.id.main_club);
                tvMainTourInfoText = findViewById(R.id.main_tour_info_text);
                tvMainDealerInfo = findViewById(R.id.main_dealer_info);
                btDealerCon = findViewById(R.id.bt_dealer_con);
                tvMainServer = findViewById(R.id.main_server);
                tvMainId = findViewById(R.id.main_id);

                // Paired with unregisterSafely in onDestroy.
                startReceivers();

                measureConnectionTimer.start();

                // Runs the database scheme check through LauncherScope. If the scheme is outdated,
                // a dialog is shown on the main thread, and its Recreate button calls
                // DbSchemeChecker.recreate.
                LauncherScope.INSTANCE.launch(() -> DbSchemeChecker.check(isOutdated -> {
                    if (isOutdated) {
                        LauncherScope.INSTANCE.launchOnMain(() -> new CustomDialogBuilder(this)
                                .setTitle("It seems the DB is outdated")
                                .setMessage("DB versions are different. To prevent issues you should recreate DB")
                                .setPositiveButton("Recreate", (didalog, i) -> DbSchemeChecker.recreate(this))
                                .show());
                    }
                }));
            });
        });
    }

    /**
     * A GET_CONTENT intent delivered to a running instance gets the same device-id reply, but the
     * activity stays open because the return value is ignored here.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null) {
            handleGetIdIntent(intent);
        }
    }

    /**
     * Handle intent with action ACTION_GET_CONTENT.
     * @param intent Intent to handle.
     * @return true if intent has such action.
     */
    private boolean handleGetIdIntent(Intent intent) {
        // Any ACTION_GET_CONTENT intent makes this return true, and onCreate then finishes. Only
        // on API 22 and later, and only when the caller's package is one of the two accepted
        // names, is RESULT_OK set with DeviceId in EXTRA_TEXT; other callers get the default
        // canceled result. getCallingPackage is null unless the activity was started with
        // startActivityForResult.
        if (Objects.equals(intent.getAction(), Intent.ACTION_GET_CONTENT)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                String callingPackage = getCallingPackage();
                if (Objects.equals(callingPackage, "com.example.app.dealer")
                        || Objects.equals(callingPackage, "com.example.app.tray")) {
                    Intent data = new Intent();
                    data.putExtra(Intent.EXTRA_TEXT, DeviceId.get(this));
                    setResult(RESULT_OK, data);
                }
            }
            return true;
        }
        return false;
    }

    private void checkAndShowFlutterApp(com.caltalor.SpinnerApp.dialog.Callback callback) {
        // Runs the callback on the UI thread with a null argument; the setup lambda in onCreate
        // does not read that argument.
        runOnUiThread(() -> callback.buttonClicked(null));
    }


    private void hideAllForTray() {
        // Dealer-only controls are VISIBLE in the dealer build and GONE in any other build, so the
        // tray build shows no dealer buttons and no dealer info line.
        int visibility = AppConfig.Companion.isDealerVersion() ? View.VISIBLE : View.GONE;
        findViewById(R.id.bt_turn_off).setVisibility(visibility);
        findViewById(R.id.bt_dealer_con).setVisibility(visibility);
        findViewById(R.id.bt_main_help).setVisibility(visibility);
        findViewById(R.id.bt_locate_dealer).setVisibility(visibility);
        findViewById(R.id.bt_eject).setVisibility(visibility);
        findViewById(R.id.bt_turn_off).setVisibility(visibility);
        findViewById(R.id.bt_fast_easy).setVisibility(visibility);
        findViewById(R.id.main_dealer_info).setVisibility(visibility);
    }

    private void startReceivers() {
        // The receiver watches SCREEN_ON and SCREEN_OFF. Android delivers these only to receivers
        // registered from code, not to receivers declared in the manifest.
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        powerButtonPressReceiver = new PowerButtonClickReceiver();
        registerReceiver(powerButtonPressReceiver, filter);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        com.caltalor.logging.Logger.dev("onOptionsItemSelected" + item.getItemId());
        int itemId = item.getItemId();
        
        // The Home item is consumed with a log entry only, and the setup-spinner item opens
        // SetupDealerActivity. Other items go to the superclass.
        if (itemId == android.R.id.home) {
            Logger.info("Home");
            return true;
        } else if (itemId == R.id.action_setupspinner) {
            DoSetupSpinner();
            return true;
        }
        
        return super.onOptionsItemSelected(item);
    }

    protected void DoSetupSpinner() {
        Logger.info("DoSetupSpinner");

        Intent spinner_con_intent = new Intent(this, SetupDealerActivity.class);
        // The REQUEST_SETUP_SPINNER_CON result has an empty case in onActivityResult, so coming
        // back from dealer setup changes nothing here.
        startActivityForResult(spinner_con_intent, REQUEST_SETUP_SPINNER_CON);
    }

    /**
     * Shows the new version dialog if an app update is ready and installing is not postponed.
     */
    protected void DoAppUpdate() {
        // Returns quietly when the service is not bound or has no update ready, so callers can
        // call this at any time.
        if (!m_SpinnerServiceCon.IsServiceConnected()) {
            return;
        }
        if (!m_SpinnerServiceCon.GetService().AppUpdateReady()) {
            return;
        }

        if (dialogInstallNewVersion == null) {
            // Negative means postpone by eight hours and positive means start the installer; no
            // other button is wired to this listener.
            DialogInterface.OnClickListener onNewVersionDialogButtonClickListener = (dialog, which) -> {
                if (which == DialogInterface.BUTTON_NEGATIVE) {
                    delayInstalling();
                } else if (which == DialogInterface.BUTTON_POSITIVE) {
                    prepareInstallingIntent();
                }
            };

            // The prompt can be dismissed only when postponing is enabled. Otherwise it has just
            // the Install button and a message saying a delay is not available.
            AlertDialog.Builder dialogBuilder = new CustomDialogBuilder(self())
                    .setPositiveButton(R.string.caption_install, onNewVersionDialogButtonClickListener)
                    .setCancelable(AppConstants.POSTPONE_INSTALLING_ENABLED);

            dialogBuilder.setTitle(R.string.title_new_version_available);

            if (AppConstants.POSTPONE_INSTALLING_ENABLED) {
                dialogBuilder.setNegativeButton(R.string.caption_wait_few_hours, onNewVersionDialogButtonClickListener);
            } else {
                dialogBuilder.setMessage(R.string.title_delay_isnt_available);
            }

            dialogInstallNewVersion = dialogBuilder.create();
        }

        if (currentDateCalendar == null) {
            currentDateCalendar = Calendar.getInstance();
        }
        // showDialogAnyway is true while the current time is not yet past the stored postpone date
        // and postponing is enabled, and the prompt shows only when it is false. Example: choosing
        // wait at 10:00 stores 18:00; a call at 12:00 gives true and stays silent, while a call at
        // 18:01 gives false and shows the dialog.
        currentDateCalendar.setTimeInMillis(System.currentTimeMillis());
        Date upgradingDate = prefsHelper.getUpgradingDate();
        boolean showDialogAnyway = !currentDateCalendar.getTime().after(upgradingDate) && AppConstants.POSTPONE_INSTALLING_ENABLED;

        if (!showDialogAnyway && !dialogInstallNewVersion.isShowing()) {
            dialogInstallNewVersion.show();
        }
    }

    private void prepareInstallingIntent() {
        // The service supplies the installer intent. A null intent means nothing is started and no
        // prompt is re-shown.
        Intent installingIntent = m_SpinnerServiceCon.GetService()
                .GetAppUpdateIntent(this);

        if (installingIntent != null) {
            try {
                Logger.info("App update activity start");
                startActivityForResult(installingIntent, REQUEST_INSTALLING);
            } catch (Exception e) {
                e.printStackTrace();
                // If the installer cannot be started, the error is reported and the prompt is
                // offered again, still subject to the postpone date.
                showErrorDialog("Failed to start app update");
                DoAppUpdate();
            }
        }
    }

    private void delayInstalling() {
        // prepare time for next upgrade notice. Now shift it for 8 hours
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.HOUR, 8);
        // Adds eight hours to the current time. DoAppUpdate reads this date back through
        // prefsHelper.getUpgradingDate.
        prefsHelper.setUpgradingDate(calendar.getTime());
    }

    protected void DoPlayGame() {
        Logger.info("(GP) DoPlayGame");

        Intent game_intent = new Intent(this, GameActivity.class);
        // Whatever result GameActivity returns, the REQUEST_GAME_START branch of onActivityResult
        // ends the game.
        startActivityForResult(game_intent, REQUEST_GAME_START);
    }

    protected void EnableBluetooth() {
        Logger.info("EnableBluetooth");

        // Turns Bluetooth on through BluetoothUtils directly; CheckBTState calls this when the
        // adapter reports BT_DISABLED.
        BluetoothUtils.enableBluetooth();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        com.caltalor.logging.Logger.dev("onActivityResult " + requestCode);
        // Read once for all branches. Branches that need the service check IsServiceConnected()
        // first.
        final SpinnerService service = m_SpinnerServiceCon.GetService();
        switch (requestCode) {
            case REQUEST_SETUP_SPINNER_CON:
                break;

            case REQUEST_GAME_START:
                // Coming back from GameActivity in any way stops board sync for the current game
                // first, and then the service's game.
                if (m_SpinnerServiceCon.IsServiceConnected()) {
                    GameController gc = service.GetGameController();
                    Game game = gc.getCurrentGame();
                    BoardSyncFactory.getInstance().stopGame(game);
                    service.StopGame();
                }
                break;

            case REQUEST_BLUETOOTH_ENABLE:
                // The app is closed if the user refuses to turn Bluetooth on.
                if (resultCode == RESULT_CANCELED) {
                    toast("Bluetooth must be enabled!");
                    finish();
                }
                break;

            case REQUEST_SETUPTABLE:
                if (m_SpinnerServiceCon.IsServiceConnected()) {
                    // Tells the service that table setup finished so that it can reload the table
                    // state.
                    service.SetupTableDone();
                }
                break;

            case REQUEST_INSTALLING:
                // A canceled install brings the update prompt back, and the server URL is
                // refreshed in either case.
                if (resultCode == RESULT_CANCELED) {
                    DoAppUpdate();
                }
                service.updateServerURL();
                break;
            default:
        }
    }

    @Override
    public void onResume() {
        com.caltalor.logging.Logger.dev("Main screen is being shown");
        super.onResume();
        // Binding again restores the connection after the service was lost. When already bound,
        // the sync panel is refreshed instead, because OnSpinnerServiceConChange does that after a
        // new bind.
        if (!m_SpinnerServiceCon.IsServiceConnected()) {
            m_SpinnerServiceCon.BindService(this); // reconnect
        } else {
            showNotSyncBoards();
        }

        // Makes this activity the one that SpinnerApp addresses while the main screen is shown.
        SpinnerApp.get().activity = this;

        ActivityRunning = true;

        // Check for Runtime permissions.
        if (!RuntimePermissionChecker.arePermissionsGranted(this)) {
            // Without the runtime permissions the request dialog is shown, and the communication
            // log and settings checks wait for a later onResume.
            RuntimePermissionChecker.requestPermissions(this);
        } else {
            Logger.initCommunicationLog();
            // WRITE_SETTINGS is a special permission on API 23 and later. It can only be granted
            // on the system settings screen for this package, so that screen is opened when the
            // permission is missing.
            if (!RuntimePermissionChecker.canWriteSettings(this) && android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:" + getPackageName()));
                startActivityForResult(intent, 5456);
            }
        }

        updateLogReceivingInfo();

        // Hides the soft keyboard after a delay of 1000 ms.
        KeyBoardUtils.hideKeyboardDelay(this, 1000);
    }

    @Override
    public void onPause() {
        super.onPause();
        ActivityRunning = false;
    }

    @Override
    public void onDestroy() {
        if (measureConnectionTimer != null) {
            // The timer is cancelled first so that measureConnection no longer touches views while
            // the activity is being torn down.
            measureConnectionTimer.cancel();
        }
        if (m_SpinnerServiceCon.IsServiceConnected()) {
            // A service that is both started and bound stops only when it has been stopped and
            // unbound, so stopSelf is paired with the UnbindService call below.
            m_SpinnerServiceCon.GetService().stopSelf();
        }
        m_SpinnerServiceCon.UnbindService(this);
        unregisterSafely();

        // Restarts Bluetooth through BluetoothUtils with a null argument as the screen closes.
        BluetoothUtils.restart(null);
        super.onDestroy();
    }

    private void unregisterSafely() {
        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that was never
            // registered. That happens when onCreate finished early, on the GET_CONTENT or
            // not-task-root path, yet onDestroy still runs.
            unregisterReceiver(powerButtonPressReceiver);
        } catch (IllegalArgumentException ignored) {
        }
    }

    /**
     * Called on each change of the service connection. Every step sits inside the connected
     * branch, so a disconnect leaves the screen's text unchanged.
     */
    private void OnSpinnerServiceConChange() {
        // We get a new spinner Service object pointer
        // Set call back for events
        if (m_SpinnerServiceCon.IsServiceConnected()) {
            SpinnerService service = m_SpinnerServiceCon.GetService();
            // Publishes the service to SpinnerApp and registers the app-wide event listener
            // alongside this activity's own callback.
            SpinnerApp.get().setSpinnerService(service);
            service.RegisterEventCallback(SpinnerApp.get().getServiceEventListener());

            // Dealer build: a tablet not linked as master connects as slave; a master connects a
            // virtual spinner in trial mode, or else reconnects the last known spinner. Any other
            // build drops the dealer.
            if (AppConfig.Companion.isDealerVersion()) {
                if (!service.isLinkedAsMaster()) {
                    service.connectSlaveSpinner();
                } else {
                if (PreferencesHelper.get(this).useTrialMode()) {
                    m_SpinnerServiceCon.GetService().NewVirtualSpinner();
                } else {
                    m_SpinnerServiceCon.GetService().connectToLastSpinner();
                }
                }
            } else {
                service.removeDealer();
            }

            // Refreshes the status views in turn. updateServerInfo also redraws the tour line and
            // applies the screen settings.
            updateStartGameButton();

            updateTourText(); // Show correct tour text on connect.

            SetClub();

            if (AppConfig.Companion.isDealerVersion()) {
                SetSpinnerInfo(); // Show correct spinner connect info on connect.
            }

            updateServerInfo(); // Show correct server info on connect.

            measureConnection(); // Show internet latency.

            if (AppConfig.Companion.isDealerVersion()) {
                CheckBTState(); // Check the BT state.
            }

            SetVersionInfo();

            if (tvMainId != null) {
                // The tablet id comes from the service, not from DeviceId.
                String id = "Tablet Device ID: " + m_SpinnerServiceCon.GetService().GetAppUidStr();
                tvMainId.setText(id);
            }

            AppStatus appStatus = service.getAppStatus();
            // Records device manufacturer, model, product and SDK level in the service's
            // AppStatus.
            appStatus.setManufacturer(android.os.Build.MANUFACTURER);
            appStatus.setModel(android.os.Build.MODEL);
            appStatus.setProduct(android.os.Build.PRODUCT);
            appStatus.setOsVersion(android.os.Build.VERSION.SDK_INT);
            // Call DoAppUpdate if it's a new update
            if (ActivityRunning && m_SpinnerServiceCon.GetService().AppUpdateReady()) {
                DoAppUpdate();
            }
            service.updateServerURL();
            showNotSyncBoards();
            service.resetGameState();

            // Resets the service's game state and switches it to online use after each connect.
            service.useOnline(true);
        }
    }

    /**
     * Only one game lookup runs at a time: SpinnerApp's flag is set before the lookup and cleared
     * in both success and error.
     */
    private void updateStartGameButton() {
        if (SpinnerApp.get().isUpdatingStartGame()) return;

        if (!m_SpinnerServiceCon.IsServiceConnected()) return;

        SpinnerService service = m_SpinnerServiceCon.GetService();
        String tournamentStatus = service.GetInfoString();
        // Stops early when no tournament is linked; this test matches the exact text Not selected,
        // with that case.
        if (tournamentStatus.equals("Not selected")) return;

        boolean isTableSetupDone = service.IsTournamentTableSetupDone();
        if (!isTableSetupDone) return;

        // Without the ejecting preference, the current game is fetched and the service decides the
        // button's state from it. With the preference, visibility follows isTabletControlsEjecting
        // directly.
        if (!service.hasPrefTabletControlsEjecting()) {
            String sessionSelection = service.GetTableSelection();
            GameController.Callback getGameCallback = new GameController.Callback() {
                @Override
                public void success(Game game) {
                    if (service != null) {
                        service.updateStartButton(game);
                    }

                    SpinnerApp.get().setUpdatingStartGame(false);
                }

                @Override
                public void error(String s) {
                    SpinnerApp.get().setUpdatingStartGame(false);
                }
            };

            // The flag is raised before the launch, so a second call made during the fetch returns
            // at the first line.
            SpinnerApp.get().setUpdatingStartGame(true);
            LauncherScope.INSTANCE.launch(() -> service.getGame(sessionSelection, getGameCallback));
        } else {
            updateVisibilityStartGame(service.isTabletControlsEjecting());
        }
    }

    private void updateVisibilityStartGame(boolean isTabletControlsEjecting) {
        // The start-game button is shown only while the tablet controls ejecting.
        int visibility = isTabletControlsEjecting ? View.VISIBLE : View.GONE;
        findViewById(R.id.bt_start_game).setVisibility(visibility);
    }

    private void SetClub() {
        // The line is black when the service reports a non-empty club and red otherwise. When the
        // service is not bound, the empty string clears the view.
        String clubStr = "";
        String strConnected = "<font color=#000000>";
        String strDisconnected = "<font color=#FF0000>";

        if (m_SpinnerServiceCon.IsServiceConnected()) {
            if (m_SpinnerServiceCon.GetService().GetClub() != null // After SetupTable, wait for the server to update GetClub()
                    && !m_SpinnerServiceCon.GetService().GetClub().isEmpty()) {
                clubStr += strConnected;
            } else {
                clubStr += strDisconnected;
            }

            clubStr += "Club: " + m_SpinnerServiceCon.GetService().GetClub();
            // If the saved server address matches a known GameServerInfo, its short name is
            // appended, for example Club: name (short).
            String currentServerUrl = PreferencesHelper.get(this).getServerAddress();
            GameServerInfo gameServerInfo = GameServerInfoHolder.get(this).getByServerUrl(currentServerUrl);
            if (gameServerInfo != null) {
                clubStr += " (" + gameServerInfo.getShortName() + ")";
            }
            clubStr += "</font>";
        }

        if (tvMainClub != null) {
            tvMainClub.setText(Html.fromHtml(clubStr));
        }
    }

    /**
     * Update the tour text.
     */
    private void updateTourText() {

        // Builds one HTML line. The tournament part is black when a tournament is linked and red
        // when not; the mode status and the sync tally follow it.
        String tourStr = "";
        String statusStr = "";
        String strConnected = "<font color=#000000>";
        String strDisconnected = "<font color=#FF0000>";
        String strOnView = "<font color=#FF7F00>";

        if (m_SpinnerServiceCon.IsServiceConnected()) {
            SpinnerService service = m_SpinnerServiceCon.GetService();

            // The match is case-insensitive, so any text containing not selected counts as
            // unlinked.
            if (!service.GetInfoString().toLowerCase().contains("not selected")) {
                tourStr += strConnected;
                // Online-only without trial shows black Online, and online-only in trial shows
                // orange Online trial. Mixed mode shows green On/Off-line when both server and
                // internet are OK, and red otherwise.
                if (service.isUseOnlyOnline() && !service.isTrialMode()) {
                    statusStr = "<font color=#000000>Online</font>";
                }

                if (service.isUseOnlyOnline() && service.isTrialMode()) {
                    statusStr = strOnView + "Online trial</font>";
                }

                if (!service.isUseOnlyOnline()) {
                    statusStr = (service.IsServerConnectionOk() && service.isInternetConnectionOk() ? "<font color=#" + "00FF00" : "<font color=#" + "FF0000") + ">On/Off-line</font>";
                }

                // Counts come from the cache for this server, session and table. Example: 3 not
                // synced and 5 played online append green 3, a dash, red 5, then /8. The tally is
                // skipped when nothing is unsynced or the played count is -1.
                int notSyncedBoards = CacheController.INSTANCE.getNotSyncedBoards(service.getServerName(), service.GetSessionSelection(), service.GetTableSelection());
                int onlinePlayedBoards = CacheController.INSTANCE.getOnlinePlayedBoards(service.getServerName(), service.GetSessionSelection(), service.GetTableSelection());
                if (notSyncedBoards != 0 && onlinePlayedBoards != -1) {
                    statusStr += " <font color=#00FF00>" + notSyncedBoards + "</font>-" + strDisconnected + onlinePlayedBoards + "</font>/" + (onlinePlayedBoards + notSyncedBoards);
                }
            } else {
                tourStr += strDisconnected;
            }

            tourStr += "Tournament: " + service.getSelectedTournamentName() + service.GetInfoString();
            tourStr += "</font>";

            if (!statusStr.isEmpty()) {
                tourStr = tourStr + " " + statusStr;
            }
        }

        if (tvMainTourInfoText != null) {
            tvMainTourInfoText.setText(Html.fromHtml(tourStr));
        }
    }

    /**
     * Set the dealer info text and the dealer connection button text depending on connect status
     */
    private void SetSpinnerInfo() {
        String spinStr = "";
        String strConnected = "<font color=#000000>";
        String strDisconnected = "<font color=#FF0000>";

        if (m_SpinnerServiceCon.IsServiceConnected()) {
            // Builds the dealer line and the dealer button caption from the current SpinnerInfo.
            SpinnerInfo info = m_SpinnerServiceCon.GetService().GetCurrentSpinnerInfo();
            String connectionStatus = info.GetConnectionStatus();
            // The code treats status error code 83 as low battery.
            boolean batteryIsLow = info.m_Status.Errorcode.get() == 83 ? true : false;

            // Black only for the text Connected with no low-battery state. Empty, null, any other
            // text, the firmware-update low-battery text, or low battery all give red.
            if (connectionStatus != null && !connectionStatus.isEmpty()
                    && !connectionStatus.equals(SpinnerInfo.FWUPDATE_BATTERY_IS_LOW_STR) && !batteryIsLow) {
                if (connectionStatus.equals("Connected")) {
                    spinStr += strConnected;
                } else {
                    spinStr += strDisconnected;
                }
            } else {
                spinStr += strDisconnected;
            }

            // Low battery replaces the connection text with the low-battery warning and its
            // dealer-action hint.
            spinStr += "Dealer: " + (batteryIsLow ? SpinnerInfo.BATTERY_IS_LOW_STR + " " + SpinnerInfo.BATTERY_IS_LOW_DEALER_ACTIONS_STR : connectionStatus);

            // With a known Bluetooth MAC the dealer name is appended, plus the battery level while
            // CONNECTED, for example Dealer: Connected (name, 80%).
            if (!info.m_BTMAC.isEmpty()) {
                spinStr += " (";
                spinStr += info.GetName();
                if (info.m_ConnectionState == SpinnerInfo.ConnectionState.CONNECTED) {
                    spinStr += ", ";
                    spinStr += info.getBatteryLevel();
                    spinStr += "%";
                }
                spinStr += ")";
            }
            spinStr += "</font>";

            // The dealer button shows a red TRIAL MODE suffix in trial mode; TRIAL_MODE_CHANGED
            // sets the same captions.
            if (m_SpinnerServiceCon.GetService().isTrialMode()) {
                btDealerCon.setText(Html.fromHtml("DEALER CONNECTION <font color=#FF0000>TRIAL MODE</font>"));
            } else {
                btDealerCon.setText("DEALER CONNECTION");
            }
        }
        if (tvMainDealerInfo != null) {
            tvMainDealerInfo.setText(Html.fromHtml(spinStr));
        }
    }

    private void updateServerInfo() {
        // Called before the connection check, so changeScreenSettings may run with no service; it
        // catches the resulting NullPointerException.
        changeScreenSettings();
        updateTourText(); // Show correct tour text on connect.
        if (m_SpinnerServiceCon.IsServiceConnected()) {
            StringBuilder serverStr = new StringBuilder();

            // Black when the server connection is OK, red otherwise.
            if (m_SpinnerServiceCon.GetService().IsServerConnectionOk()) {
                serverStr.append("<font color=#000000>");
            } else {
                serverStr.append("<font color=#FF0000>");
            }
            serverStr.append("Server connection: <br />");

            if (!m_SpinnerServiceCon.GetService().IsServerConnectionOk()) {
                serverStr.append("No connection");
            } else {
                // An OK line reads, for example, OK, status (120), with - TEST ACTIVE appended
                // while a test interval runs.
                serverStr.append("OK, ")
                        .append(m_SpinnerServiceCon.GetService().GetServerStatusString())
                        .append(" (")
                        .append(m_SpinnerServiceCon.GetService().GetServerConnectionRanking())
                        .append(")");

                if (m_SpinnerServiceCon.GetService().TestIntervalActive()) {
                    serverStr.append(" - TEST ACTIVE");
                }
            }
            serverStr.append("</font>");

            if (tvMainServer != null) {
                tvMainServer.setText(Html.fromHtml(serverStr.toString()));
            }
        } else {
            if (tvMainServer != null) {
                tvMainServer.setText("");
            }
        }
    }

    private void SetVersionInfo() {
        // Callers reach this with a service present: OnSpinnerServiceConChange calls it inside its
        // connected branch, and OnSpinnerServiceEvent returns when GetService() is null.
        if (tvVersionName == null) {
            return;
        }

        StringBuilder versionInfo = new StringBuilder();
        String normalVersionInfoFormat = "Version: ";
        String devVersionInfoFormat = "<font color=#FF0000><b>";

        versionInfo.append(normalVersionInfoFormat);
        versionInfo.append(SpinnerService.getVersionName(getApplicationContext()));

        // Developer mode appends a bold red suffix after the version name.
        if (m_SpinnerServiceCon.GetService().isDeveloperEnabled()) {
            versionInfo.append(devVersionInfoFormat);
            versionInfo.append(" - DEVELOPER MODE");
            versionInfo.append("</font></b>");
        }
        tvVersionName.setText(Html.fromHtml(versionInfo.toString()));
    }

    private void OnSpinnerServiceEvent(Event spinnerEvent) {
        // Events that arrive while no service object exists are dropped.
        if (m_SpinnerServiceCon.GetService() == null) {
            return;
        }

        switch (spinnerEvent) {
            case BT_STATE_CHANGED:
                CheckBTState();
                break;
            case CURRENT_SPINNER_STARTCONNECT_DONE:
                // Acts only when OnButtonPlay asked for the connection. It clears the request and
                // closes the wait dialog, and on success calls OnButtonPlay again so the remaining
                // checks run with the dealer now open.
                if (SpinnerConnectRequest) {
                    SpinnerConnectRequest = false;
                    WaitStop();
                    if (m_SpinnerServiceCon.IsServiceConnected()) {
                        if (!m_SpinnerServiceCon.GetService().GetCurrentSpinnerInfo().IsReadyToPlay()) {
                            showErrorDialog(("Failed to connect to dealer!"));
                        } else {
                            OnButtonPlay(null);
                        }
                    }
                }
                break;
            case GAME_STATE_CHANGED:
                if (!m_SpinnerServiceCon.IsServiceConnected()) {
                    return;
                }

                GameController.GameState gameState = m_SpinnerServiceCon.GetService().GetGameState();

                // Reacts when a start is pending or the state is an error, but never while
                // GS_CONNECTING, so the wait dialog and the pending flag survive until connecting
                // ends.
                if ((StartNewGameRequest || gameState.equals(GameController.GameState.GS_ERROR) || gameState.equals(GameController.GameState.GS_SIMPLE_ERROR))
                        && gameState != GameController.GameState.GS_CONNECTING) {

                    if (StartNewGameRequest) {
                        StartNewGameRequest = false;
                    }

                    // The wait dialog closes before any dialog or alert is shown; the WaitStop
                    // after the switch also closes it for GS_READY.
                    if (gameState != GameController.GameState.GS_READY) {
                        WaitStop();
                    }

                    switch (gameState) {
                        case GS_READY:
                            // Resets board sync for the current game's table and board when
                            // needed, then opens GameActivity.
                            GameController gameController = m_SpinnerServiceCon.GetService().GetGameController();
                            Game game = gameController.getCurrentGame();
                            String currentBoardId = game.getUniqueBoardId();
                            String tableId = game.GetTableID();
                            String boardId = game.GetCurrentBoard().GetBoardID();
                            BoardSyncFactory.getInstance().resetIfNeeded(gameController, tableId, boardId, currentBoardId);
                            DoPlayGame();
                            break;
                        case GS_BOARDS_DONE:
                            // With no boards left to play, an alert is shown and the game
                            // controller is stopped.
                            showNoBoardsAlert();
                            m_SpinnerServiceCon.GetService().GetGameController().StopGame();
                            break;
                        case GS_TABLES_DONE:
                            showNoTabletsAlert();
                            break;
                        case GS_NO_GAME:
                        // Both states are unexpected right after a start request and are shown as
                        // one generic error.
                        case GS_FINISHED:
                            showErrorDialog("Game state error");
                            break;
                        case GS_ERROR: {
                            // The service's error text, when present, goes in parentheses under
                            // the fixed heading.
                            String gameStateErrorText = m_SpinnerServiceCon.GetService().getGameErrorMessage();

                            if (!gameStateErrorText.isEmpty()) {
                                gameStateErrorText = "Error connecting to game\n(" + gameStateErrorText + ")";
                            } else {
                                gameStateErrorText = "Error connecting to game";
                            }
                            showErrorDialog(gameStateErrorText);
                            break;
                        }
                        case GS_SIMPLE_ERROR:
                            WaitStop();
                            showErrorDialog(m_SpinnerServiceCon.GetService()
                                    .getGameErrorMessage());
                            break;
                        default:
                            break;
                    }

                    WaitStop();
                }
                break;
            case APPUPDATE_CHANGE:
                // Shows the install prompt when an update becomes ready while this screen is in
                // front.
                com.caltalor.logging.Logger.dev("APPUPDATE_CHANGE");
                // Call DoAppUpdate if it's a new update
                if (ActivityRunning && m_SpinnerServiceCon.IsServiceConnected() && m_SpinnerServiceCon
                        .GetService()
                        .AppUpdateReady()) {
                    DoAppUpdate();
                }
                break;
            case UPDATE_VISIBILITY_START_GAME:
                if (m_SpinnerServiceCon.IsServiceConnected()) {
                    updateVisibilityStartGame(m_SpinnerServiceCon.GetService().isTabletControlsEjecting());
                }
                break;
            case INFOSTRING_CHANGE:
                // A change to the info text may change both the tour line and the club colour.
                updateTourText();
                SetClub();
                break;
            case CURRENT_SPINNER_INFO_CHANGED:
            case CURRENT_SPINNER_CONNECTION_CHANGED:
                // These two events update views through runOnUiThread. When the dealer is no
                // longer CONNECTED, the log-download indicators are hidden as well.
                runOnUiThread(() -> {
                    if (!m_SpinnerServiceCon.IsServiceConnected()) {
                        return;
                    }

                    SetSpinnerInfo();
                    if (m_SpinnerServiceCon.GetService()
                            .GetCurrentSpinnerInfo()
                            .getState() != SpinnerInfo.ConnectionState.CONNECTED) {
                        hideDots();
                    }
                });
                break;

            case SERVER_INFO_CHANGED:
                updateServerInfo();
                break;
            case SERVER_CON_CHANGE: // When server connection state changes
                // A server connection change also refreshes the Wi-Fi and latency lines at once
                // instead of waiting for the timer.
                updateServerInfo();
                measureConnection();
                break;

            case DEVELOPER_EVENT:
                SetVersionInfo();
                break;
            case LOG_DOWNLOADING_STARTED:
                // Shows the progress dots and the log-size text while a dealer log downloads;
                // hideDots hides them again.
                findViewById(R.id.dot_progress_bar).setVisibility(View.VISIBLE);
                findViewById(R.id.tv_log_available_size).setVisibility(View.VISIBLE);
                break;
            case LOG_DOWNLOADING_FINISHED:
                hideDots();
                break;

            case LOW_WIFI_SIGNAL:
                SpinnerApp.get().showLowWifiDialog(this);
                break;

            case HIGH_LATENCY:
                SpinnerApp.get().showHighLatencyDialog(this);
                break;

            case BlockedChanged:
                // Shows or dismisses the blocking dialog from the app config's blocked state.
                onBlockedChanged();

                break;

            case LOG_CHUNK_RECEIVED:
                updateLogReceivingInfo();
                break;
            case LOG_ERASED:
                toast("Log successfully erased");
                hideDots();
                break;
            case TRIAL_MODE_CHANGED:
                // Keeps the dealer button caption in step with trial mode, using the same text as
                // SetSpinnerInfo.
                if (m_SpinnerServiceCon.GetService().isTrialMode()) {
                    btDealerCon.setText(Html.fromHtml("DEALER CONNECTION <font color=#FF0000>TRIAL MODE</font>"));
                } else {
                    btDealerCon.setText("DEALER CONNECTION");
                }
                break;
            default:
                break;
        }
    }

    private void onBlockedChanged() {
        // A blocked config shows a non-cancelable dialog with the config's HTML block text; an
        // unblocked config dismisses and forgets the stored dialog.
        runOnUiThread(() -> {
            boolean blocked = m_SpinnerServiceCon.GetService().m_AppConfig.getBlocked();
            String text = m_SpinnerServiceCon.GetService().m_AppConfig.getBlockText();
            if (blocked) {
                blockDialog = new CustomDialogBuilder(this)
                        .setTitle("Information")
                        .setMessage(Html.fromHtml(text))
                        .setCancelable(false)
                        .show();
            } else {
                if (blockDialog != null) {
                    blockDialog.dismiss();
                    blockDialog = null;
                }
            }
        });
    }

    /**
     * Called by the timer, after a service connect and on SERVER_CON_CHANGE.
     */
    private void measureConnection() {
        measureWifiSignal();
        measureLatency();
        updateLogReceivingInfo();
    }

    /**
     * A count of 0 takes the given number as the new total, and any other count subtracts it.
     * Example: showNotSyncBoards resets to 0 and passes 12, giving 12; a synced tour of 4 boards
     * then gives 8.
     */
    final void updateNotSyncBoards(TextView tvSyncInfo, int notSyncBoards) {
        if (mNotSyncBoardsCount == 0) {
            mNotSyncBoardsCount = notSyncBoards;
        } else {
            mNotSyncBoardsCount -= notSyncBoards;
        }

        tvSyncInfo.setText(Html.fromHtml("Not synchronised boards: <b><font color=#FF0000>" + mNotSyncBoardsCount + "</font>"));
    }


    /**
     * Strings longer than count - 3 are cut to count - 3 characters plus three dots. With 33, a
     * 31-character name becomes 30 characters and the dots, while a 30-character name is kept.
     * count must be at least 3 for substring.
     */
    private String cutString(String s, int count) {
        int length = s.length();
        String res = s;

        if (length > count - 3) {
            res = s.substring(0, count - 3) + "...";
        }

        return res;
    }

    final void showNotSyncBoards() {
        // Without a service the panel is left as it is.
        SpinnerService service = m_SpinnerServiceCon.GetService();
        if (service == null) {
            return;
        }

        // An empty cache hides the panel at once, without loading anything.
        if (!CacheController.INSTANCE.hasObjects()) {
            mSyncInfo.setVisibility(View.GONE);
            return;
        }

        // While isVisible() reports false, the method retries itself on the main thread after 1000
        // ms.
        if (isVisible()) {
            CacheController.INSTANCE.loadAll(service.getServerName(), result -> {

                // The load callback may run after the view is gone or with no result; both cases
                // end here.
                if (mSyncInfo == null || result == null) {
                    return;
                }

                // Sums the Boards field across the cached tours, with a missing field counted as
                // 0.
                mNotSyncBoardsCount = 0;
                int boardsCount = 0;
                for (JSONObject tour : result) {
                    try {
                        boardsCount += tour.optInt("Boards", 0);
                    } catch (NullPointerException ignored) {
                    }
                }
                // A positive total means the deque has at least one entry, so last() below has an
                // element.
                if (boardsCount > 0) {

                    mSyncInfo.setVisibility(View.VISIBLE);
                    ProgressBar pb = mSyncInfo.findViewById(R.id.bt_sync_start_busy_1);
                    TextView syncInfo = mSyncInfo.findViewById(R.id.tv_sync_info_1);
                    TextView addSyncInfo = mSyncInfo.findViewById(R.id.tv_sync_info_add_1);
                    Button btSyncStart = mSyncInfo.findViewById(R.id.bt_sync_start_1);

                    String info = "";

                    // The second line shows the last cached tour, for example name, table,
                    // modified time, with the name cut to 33 characters. Any failure is logged and
                    // leaves the text partly built.
                    try {
                        JSONObject tour = result.last();
                        if (tour != null) {
                            info += cutString(tour.optString("Name", ""), 33) + ", ";
                            info += tour.optString("Table") + ", ";
                            info += tour.optString("LastModified");
                        }
                    } catch (Throwable e) {
                        Logger.crash(e);
                    }

                    addSyncInfo.setText(info);
                    pb.setVisibility(View.GONE);
                    btSyncStart.setVisibility(View.VISIBLE);

                    // While the service is still syncing, the sync button is replaced by a
                    // progress bar sized to the text height, and the panel reloads itself every
                    // 2000 ms until syncing ends.
                    if (service.isSyncingBoards()) {
                        pb.setLayoutParams(new LinearLayout.LayoutParams(syncInfo.getHeight(), syncInfo.getHeight()));
                        btSyncStart.setVisibility(View.GONE);
                        pb.setVisibility(View.VISIBLE);

                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mHandler.removeCallbacks(this);
                                showNotSyncBoards();
                            }
                        }, 2000);
                    }

                    // The sync button hands the loaded deque to startBatchCacheSync, which removes
                    // entries as it goes. Success hides the panel; failure reloads it from the
                    // cache.
                    btSyncStart.setOnClickListener(view -> {
                        pb.setLayoutParams(new LinearLayout.LayoutParams(syncInfo.getHeight(), syncInfo.getHeight()));
                        btSyncStart.setVisibility(View.GONE);
                        pb.setVisibility(View.VISIBLE);

                        startBatchCacheSync(result, new StartBatchCacheSyncCallback() {
                            @Override
                            public void onDone(boolean success) {
                                if (success) {
                                    mSyncInfo.setVisibility(View.GONE);
                                    toast("All boards are synchronised");
                                } else {
                                    pb.setVisibility(View.GONE);
                                    showNotSyncBoards();
                                }
                            }

                            @Override
                            public void onChanged(int notSyncBoards) {
                                updateNotSyncBoards(syncInfo, notSyncBoards);
                            }
                        });
                    });
                    syncInfo.setVisibility(View.VISIBLE);

                    // mNotSyncBoardsCount was reset to 0 above, so this call sets the total
                    // instead of subtracting.
                    updateNotSyncBoards(syncInfo, boardsCount);
                } else {
                    mSyncInfo.setVisibility(View.GONE);
                }
            });
        } else {
            LauncherScope.INSTANCE.delayThenRunOnMain(1000, this::showNotSyncBoards);
        }
    }

    public void showIosPopup(View v) {
        // Shows the iOS share menu, whose items are handled in onMenuItemClick.
        PopupMenu popup = new PopupMenu(this, v);

        MenuInflater menuInflater = popup.getMenuInflater();
        popup.setOnMenuItemClickListener(this);
        menuInflater.inflate(R.menu.ios_menu, popup.getMenu());
        popup.show();
    }

    public void showAndroidPopup(View v) {
        PopupMenu popup = new PopupMenu(this, v);

        MenuInflater menuInflater = popup.getMenuInflater();
        popup.setOnMenuItemClickListener(this);
        menuInflater.inflate(R.menu.android_menu, popup.getMenu());

        // The menu must have at least three items; the one at index 2 is renamed for Google Play
        // when it is installed, or else for AppGallery.
        MenuItem downloadMenuItem = popup.getMenu()
                .getItem(2);
        if (isGooglePlayInstalled()) {
            downloadMenuItem.setTitle("Download on Google Play");
        } else if (isAppGalleryInstalled()) {
            downloadMenuItem.setTitle("Download on AppGallery");
        }

        popup.show();
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        // Maps each copy, share, APK-download and store item to its action. Unknown ids return
        // false so other handling can run.
        int itemId = menuItem.getItemId();
        if (itemId == R.id.ios_menu_copy) {
            copyLink("App Store Link copied", getString(R.string.app_store_link));
            return true;
        } else if (itemId == R.id.copy_google_play) {
            copyLink("Google Play Link copied", getString(R.string.google_play_link));
            return true;
        } else if (itemId == R.id.copy_app_gallery) {
            copyLink("App Gallery Link copied", getString(R.string.app_gallery_link));
            return true;
        } else if (itemId == R.id.ios_menu_share) {
            shareLink(getString(R.string.app_store_link));
            return true;
        } else if (itemId == R.id.share_google_play) {
            shareLink(getString(R.string.google_play_link));
            return true;
        } else if (itemId == R.id.share_app_gallery) {
            shareLink(getString(R.string.app_gallery_link));
            return true;
        } else if (itemId == R.id.android_download_apk) {
            downloadApk();
            return true;
        } else if (itemId == R.id.android_store) {
            openGoogleOrHuaweiStore();
            return true;
        }
        return false;
    }

    /**
     * Check if package installed on device.
     *
     * @param packageName Name of the package.
     * @return is package installed.
     */
    private boolean isPackageInstalled(String packageName) {
        // getPackageInfo throws NameNotFoundException for a package that is not installed; any
        // throwable is read as not installed.
        try {
            getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    private boolean isGooglePlayInstalled() {
        return isPackageInstalled("com.android.vending");
    }

    private boolean isAppGalleryInstalled() {
        return isPackageInstalled("com.huawei.appmarket");
    }

    private void openGoogleOrHuaweiStore() {
        // Google Play is preferred. Otherwise AppGallery is opened with an explicit package and
        // the appId extra. With neither store installed, nothing happens.
        if (isGooglePlayInstalled()) {
            // Opens Google Play to the specified app
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.google_play_link))));
        } else if (isAppGalleryInstalled()) {
            // Opens App Gallery to the specified app
            @SuppressLint("QueryPermissionsNeeded")
            Intent huaweiIntent = new Intent("com.huawei.appmarket.appmarket.intent.action.AppDetail.withid");
            huaweiIntent.setPackage("com.huawei.appmarket");
            huaweiIntent.putExtra("appId", getString(R.string.app_gallery_id));
            startActivity(huaweiIntent);
        }
    }

    private void shareLink(String link) {
        // Sends the link as plain text through the system chooser, with no chooser title.
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, link);
        sendIntent.setType("text/plain");

        Intent shareIntent = Intent.createChooser(sendIntent, null);
        startActivity(shareIntent);
    }

    private void copyLink(String text, String link) {
        // The toast text doubles as the clip label.
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        ClipData clipData = ClipData.newPlainText(text, link);
        clipboard.setPrimaryClip(clipData);
        toast(text);
    }

    private void downloadApk() {
        // Downloads the APK from the address returned by getApkAddress, which receives the
        // direct-link string resource.
        DownloadAPK downloadAPK = new DownloadAPK(this);
        downloadAPK.execute(PreferencesHelper.get(this).getApkAddress(getString(R.string.direct_apk_link)));
    }

    private void openAppStoreLink() {
        // These three helpers open store pages inside WebActivity instead of an external app.
        Intent intent = new Intent(this, WebActivity.class);
        intent.setData(Uri.parse(getString(R.string.app_store_link)));
        startActivity(intent);
    }

    private void openGooglePlayLink() {
        Intent intent = new Intent(this, WebActivity.class);
        intent.setData(Uri.parse(getString(R.string.google_play_link)));
        startActivity(intent);
    }

    private void openAppGalleryLink() {
        Intent intent = new Intent(this, WebActivity.class);
        intent.setData(Uri.parse(getString(R.string.app_gallery_link)));
        startActivity(intent);
    }

    /**
     * onDone reports the end of a batch sync, true only when the deque was worked through without
     * failure; onChanged passes the board count of one tour just synchronised.
     */
    interface StartBatchCacheSyncCallback {
        void onDone(boolean status);

        void onChanged(int notSyncBoards);
    }

    /**
     * Works through the deque one tour at a time, removing each entry. After a tour syncs, it
     * calls itself for the rest, and an empty deque ends with onDone(true). A missing service or
     * any failure ends with onDone(false).
     */
    private void startBatchCacheSync(ArrayDeque<JSONObject> cacheObjects, StartBatchCacheSyncCallback callback) {
        SpinnerService service = m_SpinnerServiceCon.GetService();

        if (service == null) {
            showErrorDialog("Failed to start synchronization");
            if (callback != null) {
                callback.onDone(false);
            }
            return;
        }

        if (cacheObjects.isEmpty()) {
            if (callback != null) {
                callback.onDone(true);
            }
            return;
        }

        // Each step is posted to the main handler, so every tour starts from a fresh main-thread
        // turn rather than inside the previous tour's callback.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mHandler.removeCallbacks(this);

                // Entries are removed as they are taken, so the caller's deque is drained by the
                // sync.
                JSONObject o = cacheObjects.removeFirstOrNull();

                if (o != null) {
                    // Entries default to Checked, and unchecked entries are skipped without
                    // syncing.
                    boolean checked = o.optBoolean("Checked", true);
                    int notSyncBoards = o.optInt("Boards", 0);
                    if (checked) {
                        GameController gameController = service.getGameController();

                        // The Game field names the tour's cache directory. The cached game JSON is
                        // loaded into the current game, the previous board is restored from the PB
                        // object and the game is set again.
                        String tourCacheDir = o.optString("Game");
                        JSONObject tourJson = CacheController.INSTANCE.get(o.optString("Game"), CacheCodes.Game).get();
                        gameController.getCurrentGame().SetGame(tourJson.toString(), AppConfig.Companion.isDealerVersion());
                        Board previousBoard = new Board();
                        JSONObject pb = tourJson.optJSONObject("PB");
                        previousBoard.FromJSON(pb, false, false); // From cache
                        gameController.getCurrentGame().setPreviousBoardStruct(previousBoard);
                        gameController
                                .getCurrentGame()
                                .SetGame(tourJson.toString(), AppConfig.Companion.isDealerVersion());

                        // The cast that follows requires getGameServer() to return an
                        // OfflineGameServer by that point; the game is handed to it as JSON
                        // indented by 4.
                        if (!(service.getGameServer() instanceof OfflineGameServer)) {
                            service.setBatchModeActivated(true);
                        }

                        ((OfflineGameServer) service.getGameServer()).setGame(gameController.getCurrentGame().toJson(4));

                        // Session and table ids are captured before the asynchronous Wi-Fi and
                        // sync calls that use them.
                        final String sessionId = gameController.getCurrentGame().GetSessionID();
                        final String tableId = gameController.getCurrentGame().GetTableID();

                        // Wi-Fi must be on before boards are sent; if it cannot be turned on, the
                        // batch ends with onDone(false).
                        WifiController.INSTANCE.setWifiEnabled(self(), true, service.getGameServer(), success -> {
                            if (success) {
                                Synchronization.INSTANCE.synchronizeBoardsWithProgress(null, service, sessionId, tableId, result -> {
                                    if (result != null && result) {
                                        // After a successful tour, the panel count drops by that
                                        // tour's boards, its cache directory is deleted and the
                                        // next tour starts.
                                        if (callback != null) callback.onChanged(notSyncBoards);
                                        FileUtils.deleteDirectory(new File(tourCacheDir));
                                        startBatchCacheSync(cacheObjects, callback);
                                    } else {
                                        showErrorDialog("Failed to synchronise boards. Please try later.");
                                        if (callback != null) {
                                            callback.onDone(false);
                                        }
                                    }
                                    // When batch mode is not enabled in the service, activation is
                                    // undone after each tour.
                                    if (!service.isBatchModeEnabled()) {
                                        service.setBatchModeActivated(false);
                                    }
                                }, true, true, info -> {
                                    // Progress updates run on the main thread and rewrite the
                                    // panel text, for example Synchronising board 7 (3/12).
                                    LauncherScope.INSTANCE.launchOnMain(() -> {
                                        LauncherScope.INSTANCE.launchOnMain(() -> {
                                            String message = "<b>Synchronising board " + info.board + "</b> (" + info.progress + "/" + info.total + ")";

                                            TextView tvUnSyncedBoards = mSyncInfo.findViewById(R.id.tv_sync_info_1);
                                            if (tvUnSyncedBoards != null) {
                                                tvUnSyncedBoards.setText(Html.fromHtml(message));
                                            }
                                        });
                                    });
                                });
                            } else {
                                if (callback != null) callback.onDone(false);
                                showErrorDialog("Failed to turn on WiFi");
                            }
                        });
                    } else {
                        // Unchecked entries move straight on to the next one.
                        startBatchCacheSync(cacheObjects, callback);
                    }
                }
            }
        });
    }

    private void measureLatency() {
        StringBuilder strLatency = new StringBuilder("Internet connection: <br />");
        if (m_SpinnerServiceCon.GetService() == null) {
            return;
        }
        AppStatus appStatus = m_SpinnerServiceCon.GetService().getAppStatus();
        if (appStatus == null) {
            return;
        }
        // A latency of 0 falls back to the server connection ranking, and if that is also 0 it
        // becomes -1. The value is stored back in AppStatus. Example: 0 with ranking 120 shows OK
        // (120 ms).
        if (appStatus.internetLatency == 0) {
            appStatus.internetLatency = m_SpinnerServiceCon.GetService().GetServerConnectionRanking();
        }
        if (appStatus.internetLatency == 0) {
            appStatus.internetLatency = -1;
        }

        // -1 means no connection
        if (appStatus.internetLatency != -1) {
            strLatency
                    .append("OK (")
                    .append(appStatus.internetLatency)
                    .append(" ms)");
            tvLatency.setText(Html.fromHtml("<font color=#000000>" + strLatency.toString() + "</font>"));
        } else {
            strLatency.append("No connection");
            tvLatency.setText(Html.fromHtml("<font color=#ff0000>" + strLatency.toString() + "</font>"));
        }
    }

    private void measureWifiSignal() {
        if (m_SpinnerServiceCon == null) {
            return;
        }

        if (!m_SpinnerServiceCon.IsServiceConnected()) {
            return;
        }

        SpinnerService service = m_SpinnerServiceCon.GetService();
        if (service == null) {
            return;
        }

        AppStatus appStatus = service.getAppStatus();
        if (appStatus == null) {
            return;
        }

        TextView tvWifi = findViewById(R.id.tv_wifi_level);
        // A strength of -1 means no Wi-Fi; any other value is shown as a percentage, for example
        // OK (72%) in black.
        int wifiStrength = appStatus.wifiStrength;
        StringBuilder strWifi = new StringBuilder("Wi-Fi connection");
        strWifi.append("<br />");
        boolean connected = wifiStrength != -1;

        if (connected) {
            Logger.info("Wi-Fi strength signal " + wifiStrength);
            strWifi.append("OK");
            strWifi.append(" (");
            strWifi.append(wifiStrength);
            strWifi.append("%)");
        } else {
            Logger.info("No Wi-Fi connection");
            strWifi.append("No connection");
        }

        if (connected) {
            tvWifi.setText(Html.fromHtml("<font color=#000000>" + strWifi.toString() + "</font>"));
        } else {
            tvWifi.setText(Html.fromHtml("<font color=#FF0000>" + strWifi.toString() + "</font>"));
        }
    }

    /**
     * Try to change screen sleep and brightness settings, if not playing a game.
     */
    private void changeScreenSettings() {
        try {
            // Brightness and the inactive screen timeout change only while no game is being
            // played. Without a service, the NullPointerException is caught and printed.
            if (!m_SpinnerServiceCon.GetService().isPlayingGame()) {
                m_SpinnerServiceCon.GetService().setupBrightness();
                int time = m_SpinnerServiceCon.GetService().getAppConfig().getInactiveTimeout();
                SettingsProvider.setInactiveScreenTimeout(this, time);
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    private void showNoTabletsAlert() {
        // Information dialogs whose OK button only closes them.
        new CustomDialogBuilder(this)
                .setTitle("Info")
                .setMessage("All tables have been played")
                .setPositiveButton("OK", (dialog, which) -> {
                })
                .show();
    }

    private void showNoBoardsAlert() {
        new CustomDialogBuilder(this)
                .setTitle("Info")
                .setMessage("All boards have been played")
                .setPositiveButton("OK", (dialog, which) -> {
                })
                .show();
    }

    private void CheckBTState() {
        if (!m_SpinnerServiceCon.IsServiceConnected()) {
            return;
        }

        // Missing Bluetooth or Bluetooth LE hardware closes the app after a long toast; a disabled
        // adapter is switched on.
        switch (m_SpinnerServiceCon.GetService().GetBTState()) {
            case NO_BT_ADAPTER:
                toastLong("No bluetooth on this device");
                finish();
                break;

            case NO_BTLE_ADAPTER:
                toastLong("No bluetooth LE on this device");
                finish();
                break;

            case BT_DISABLED:
                EnableBluetooth();
                break;

            default:
                break;
        }
    }

    /**
     * Play button handler.
     * Start new game, then wait for GAME_STATE_CHANGED event.
     */
    public void OnButtonPlay(View View) {
        // The checks run in order and the first one that fails stops the start. In the dealer
        // build, a closed dealer connection is opened first and play resumes from
        // CURRENT_SPINNER_STARTCONNECT_DONE.
        if (m_SpinnerServiceCon.IsServiceConnected()) {
            SpinnerService service = m_SpinnerServiceCon.GetService();
            if (AppConfig.Companion.isDealerVersion()) {
                if (service.GetCurrentSpinnerInfo().IsConnectionClosed()) {
                    SpinnerConnectRequest = true;
                    showWaitDialog("Connecting to dealer...");
                    service.ConnectSpinner();
                    return;
                }
                if (service.GetCurrentSpinnerInfo().IsOutOfRange()) {
                    showErrorDialog("Dealer is out of range");
                    return;
                }
                if (!service.GetCurrentSpinnerInfo().IsReadyToPlay()) {
                    showErrorDialog("Dealer not ready");
                    return;
                }
            }

            // A set-up table and a linked tournament are required in every build.
            if (!service.IsTournamentTableSetupDone()) {
                showErrorDialog("Please setup tournament table");
                return;
            }

            if (service.GetInfoString().toLowerCase().contains("not selected")) {
                showErrorDialog("Please link tournament");
                return;
            }

            // Without a server connection, online-only and Swiss play cannot start; other play
            // asks for an offline confirmation below.
            if (!service.IsServerConnectionOk() && (service.isUseOnlyOnline() || service.isSwiss())) {
                showErrorDialog("No server connection");
                return;
            }

            // When the tablet controls ejecting, the start-game button must have been pressed
            // before play can start.
            if (service.isTabletControlsEjecting() && !startGamePressed) {
                showInstructionForEject();
                return;
            }

            if (!service.IsServerConnectionOk()) {
                showAcceptOfflineStartDialog(service, this, (dialog, which) -> finishOnPlay(service));
            } else {
                finishOnPlay(service);
            }
        }
    }

    private void finishOnPlay(SpinnerService service) {
        service.getEjectPower();
        // The flag is set before StartNewGame so that a GAME_STATE_CHANGED event raised during
        // that call is recognised. The wait dialog appears only when StartNewGame returns true.
        StartNewGameRequest = true;
        service.resetGameState();
        if (service.StartNewGame(true, null, false)) {
            showWaitDialog("Connecting to game...");
        }
    }

    private void showInstructionForEject() {
        // Information dialog whose OK button has no listener.
        AlertDialog dialog = (new AlertDialog.Builder(this))
                .setIcon(R.drawable.ic_launcher_dark)
                .setMessage(R.string.msg_dialog_start_game_instruction)
                .setPositiveButton(R.string.ok, null)
                .create();

        utils.customizeDialogDivider(dialog).show();
    }

    /**
     * Set up spinner button handler.
     */
    public void OnButtonSetupSpinner(View View) {
        DoSetupSpinner();
    }

    /**
     * Settings button handler.
     */
    public void OnButtonSettings(View View) {
        Intent settings_intent = new Intent(this, SettingsActivity.class);
        startActivityForResult(settings_intent, REQUEST_SETTINGS);
    }

    /**
     * Set up table button handler
     */
    public void OnButtonSetupTable(View View) {
        // Table setup needs a bound service; the result comes back as REQUEST_SETUPTABLE.
        if (!m_SpinnerServiceCon.IsServiceConnected()) {
            return;
        }
        Intent setup_table_intent = new Intent(this, SetupTableActivity.class);
        startActivityForResult(setup_table_intent, REQUEST_SETUPTABLE);
    }

    /*
     * BC button handler
     */
    public void OnButtonBC(View View) {
        // These web buttons need a bound service and open their URL resource inside WebActivity.
        if (!m_SpinnerServiceCon.IsServiceConnected()) {
            return;
        }
        Intent url_intent = new Intent(this, WebActivity.class);
        url_intent.setData(Uri.parse(getString(R.string.bc_url)));
        startActivity(url_intent);
    }

    /*
     * FAQ button handler
     */
    public void OnButtonFAQ(View View) {
        if (!m_SpinnerServiceCon.IsServiceConnected()) {
            return;
        }
        Intent url_intent = new Intent(this, WebActivity.class);
        url_intent.setData(Uri.parse(getString(R.string.faq_url)));
        startActivity(url_intent);
    }

    /*
     * NEWS button handler
     */
    public void OnButtonNEWS(View View) {
        if (!m_SpinnerServiceCon.IsServiceConnected()) {
            return;
        }
        Intent url_intent = new Intent(this, WebActivity.class);
        url_intent.setData(Uri.parse(getString(R.string.news_url)));
        startActivity(url_intent);
    }

    public void onButtonFastAndEasy(View View) {
        if (!m_SpinnerServiceCon.IsServiceConnected()) {
            return;
        }
        // Fast and easy also needs a working server connection.
        if (!m_SpinnerServiceCon.GetService().IsServerConnectionOk()) {
            showErrorDialog("No server connection");
            return;
        }
        Intent fastAndEasyIntent = new Intent(this, FastAndEasyActivity.class);
        startActivity(fastAndEasyIntent);
    }

    /*
     * BPM button handler
     */
    public void OnButtonBPM(View View) {
        if (!m_SpinnerServiceCon.IsServiceConnected()) {
            return;
        }
        Intent url_intent = new Intent(this, WebActivity.class);
        url_intent.setData(Uri.parse(getString(R.string.bpm_url)));
        startActivity(url_intent);
    }

    private void showErrorDialog(String msg) {
        // Replaces any earlier error dialog. Any throwable from dismiss or show is swallowed, such
        // as showing after the state has been saved, so a failing dialog never crashes the caller.
        try {
            if (CurrentErrorDialog != null) {
                try {
                    CurrentErrorDialog.dismiss();
                } catch (Throwable t) {
                    ;
                } finally {
                    CurrentErrorDialog = null;
                }
            }
            CurrentErrorDialog = ErrorDialog.newInstance(msg);
            CurrentErrorDialog.show(getFragmentManager(), "CurrentErrorDialog");
            Logger.error(msg);
        } catch (Throwable th) {
            ;
        }
    }

    private void showWaitDialog(String msg) {
        try {
            if (CurrentWaitDialog != null) {
                try {
                    CurrentWaitDialog.dismiss();
                } catch (Throwable t) {
                    ;
                } finally {
                    CurrentWaitDialog = null;
                }
            }
            // The wait dialog has the title Play and the given message; showing it replaces any
            // earlier wait dialog, and failures are swallowed.
            CurrentWaitDialog = WaitDialog.newInstance("Play", msg, false);
            CurrentWaitDialog.show(getSupportFragmentManager(), "CurrentWaitDialog");
        } catch (Throwable th) {
            ;
        }
    }

    private void WaitStop() {
        // Safe to call when no wait dialog is open; dismiss errors are ignored and the field is
        // cleared.
        if (CurrentWaitDialog != null) {
            try {
                CurrentWaitDialog.dismiss();
            } catch (Throwable t) {
                ;
            } finally {
                CurrentWaitDialog = null;
            }
        }
    }

    /*
     * Help button handler
     */
    public void OnButtonHelp(View Button) {
        Logger.info("OnButtonHelp");

        Intent help_intent = new Intent(this, HelpActivity.class);
        startActivity(help_intent);
    }

    public void dealerFindMe(View view) {
        Logger.info("dealerFindMe");
        if (!isSpinnerConnected()) {
            return;
        }
        // The toast reports whether locateDealer accepted the request.
        toast(m_SpinnerServiceCon.GetService()
                .locateDealer() ? "Locate dealer..." : "Find me failed!");
    }

    private boolean isSpinnerConnected() {
        // Checks the service first and then the dealer connection, showing a toast that names the
        // first one missing.
        if (!m_SpinnerServiceCon.IsServiceConnected()) {
            toast("No service");
            return false;
        }

        if (!m_SpinnerServiceCon.GetService()
                .GetCurrentSpinnerInfo()
                .IsConnected()) {
            toast("No dealer connected");
            return false;
        }

        return true;
    }

    public void OnVersionClick(View view) {

        // Counts only while the logo is held, which set the counter to 1. Starting at 1, nine taps
        // bring it to 10, and the tenth tap toggles developer mode and resets the count.
        if (DevClickCounter == 0) {
            return;
        }

        com.caltalor.logging.Logger.dev("OnVersionClick " + DevClickCounter);
        if (DevClickCounter >= 10) {
            DevClickCounter = 0;
            if (m_SpinnerServiceCon.IsServiceConnected()) {
                m_SpinnerServiceCon.GetService()
                        .toggleDeveloperMode();
            }
        } else {
            DevClickCounter++;
        }
    }

    public void OnLogoClick(View view) {
    }

    @Override
    public void onClick(View view) {
        // The id checks are separate ifs; each view has one id, so at most one action runs.
        int id = view.getId();
        if (id == R.id.bt_locate_dealer) {
            dealerFindMe(view);
        }

        if (id == R.id.bt_eject) {
            ejectCards();
        }

        if (id == R.id.bt_turn_off) {
            turnTheDealerOff();
        }

        if (id == R.id.bt_start_game) {
            startGame();
        }
    }

    @Override
    public boolean onLongClick(View view) {
        // A long press on the turn-off button opens the dealer action menu instead of the turn-off
        // prompt.
        if (view.getId() == R.id.bt_turn_off) {
            ShowSpinnerActionDialog();
            return true;
        }
        return false;
    }

    /**
     * The action list is kept in the fragment arguments, so it is still there when the dialog is
     * rebuilt after recreation.
     */
    public static class SpinnerActionDialog extends DialogFragment {
        public static SpinnerActionDialog newInstance(ArrayList<DealerActionItem> actions) {
            Logger.info("SpinnerActionDialog newInstance");
            Bundle args = new Bundle();

            args.putParcelableArrayList("Actions", actions);

            SpinnerActionDialog fragment = new SpinnerActionDialog();
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Logger.info("SpinnerActionDialog onCreateDialog");
            // A missing list gives an empty menu. The host activity must be a MainActivity,
            // because the row handler casts it.
            ArrayList<DealerActionItem> actions = getArguments().getParcelableArrayList("Actions");

            if (actions == null) {
                actions = new ArrayList<>();
            }

            View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_dealer_menu_actions, null, false);

            MainActivity activity = (MainActivity) getActivity();

            RecyclerView recyclerView = view.findViewById(R.id.rvActions);
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
            // Choosing a row opens a confirmation and closes this menu; SpinnerAction runs only
            // after Yes.
            recyclerView.setAdapter(new DealerActionsAdapter(actions, (int action) -> {
                ((MainActivity) getActivity()).showConfirmationDialog(activity, action,
                        (DialogInterface dialog, int which) -> activity.SpinnerAction(action));
                dismiss();
            }));

            return new CustomDialogBuilder(getActivity())
                    .setIcon(R.drawable.ic_launcher_dark)
                    .setTitle("Select dealer action")
                    .setView(view)
                    .setNegativeButton("Cancel", (dialog, which) -> dialog.cancel())
                    .setNeutralButton("Help", (dialog, which) -> {
                        // Help opens a second dialog with fixed usage text; Cancel just cancels
                        // the menu.
                        new CustomDialogBuilder(getActivity())
                                .setTitle("Help")
                                .setCancelable(true)
                                .setMessage("Select item below (Equal to keep power button pressed on dealer until 00 is shown - then click to select menu items)\n" + "To leave menu item 5-8 keep power button pressed while counter show 5 to 0 and dealer restarts)")
                                .setPositiveButton("OK", (dialog1, which1) -> dialog1.cancel())
                                .show();
                    })
                    .create();
        }
    }

    /**
     * ErrorDialog.Callback methods; they do nothing on this screen.
     */
    @Override
    public void onOkPressed() {
    }

    @Override
    public void onSync() {
    }

    private void showConfirmationDialog(Context context, final int action, DialogInterface.OnClickListener dialogListener) {
        // Yes runs the given listener and No cancels. The dialog cannot be dismissed by tapping
        // outside it.
        AlertDialog.Builder confirmBuilder = new CustomDialogBuilder(context)
                .setIcon(R.drawable.ic_launcher_dark)
                .setTitle("Confirmation")
                .setMessage("Please confirm you have selected \"" + actionIDToString(action) + "\"")
                .setNegativeButton("No", (dialog, which) -> dialog.cancel())
                .setPositiveButton("Yes", dialogListener);

        // A neutral GUIDE button is added for the two test deals and the 4-card calibration. The
        // empty listener only makes the button exist so that getButton can find it.
        if (action == SPINNERACTION_4CARD_DEAL
                || action == SPINNERACTION_TEST_DEAL
                || action == SPINNERACTION_RANDOM_DEAL) {
            confirmBuilder.setNeutralButton("GUIDE", (dialog, which) -> {
            });
        }

        AlertDialog confirmDlg = confirmBuilder
                .setCancelable(false)
                .show();

        if (action == SPINNERACTION_4CARD_DEAL
                || action == SPINNERACTION_TEST_DEAL
                || action == SPINNERACTION_RANDOM_DEAL) {
            // Setting the button's own click listener after show keeps the confirmation open while
            // the guide opens, because builder button listeners close the dialog.
            confirmDlg.getButton(AlertDialog.BUTTON_NEUTRAL)
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            new CustomDialogBuilder(MainActivity.this)
                                    .setIcon(R.drawable.ic_launcher_dark)
                                    .setTitle("Guide")
                                    .setMessage(Html.fromHtml(getGuide(action)))
                                    .setPositiveButton("OK", (dialog, which) -> dialog.cancel())
                                    .setCancelable(false)
                                    .show();
                        }
                    });
        }
    }

    private String getGuide(int action) {
        // Returns HTML guide text for the 4-card calibration or the test deals, and an empty
        // string for any other action.
        String res = "";

        if (action == SPINNERACTION_4CARD_DEAL) {
            res = "Assuming you press Yes and have started the calibration<br><br>" + "<small>" + "Please find the following 4 cards: 5, 7, Jack, and Queen of Hearts." + " Insert these 4 cards and only those 4 cards into the dealer." + " Cards are to be Inserted in the mentioned order - with 5 of Hearts as the first card to be read.\n" + "Wait for N to blink" + " then open, insert " + " and close the lid start the calibration.<br>" + "After the dealer have calibrated it will show Info 57 (Calibration done)" + " or Info 56 (Please try again)" + "</small>";
        }

        if (action == SPINNERACTION_TEST_DEAL || action == SPINNERACTION_RANDOM_DEAL) {
            res = "Please after the test - Reset the dealer - Reset is option 3 in the menu shown when you hold the \"Power Off dealer\" button on the app\u2019s main menu";
        }

        return res;
    }

    /**
     * Shows the dealer action menu.
     */
    private void ShowSpinnerActionDialog() {
        // Needs a bound service and a connected dealer; otherwise the menu is not shown.
        if (!m_SpinnerServiceCon.IsServiceConnected()) {
            return;
        }

        SpinnerInfo currentSpinnerInfo = m_SpinnerServiceCon.GetService()
                .GetCurrentSpinnerInfo();
        if (!currentSpinnerInfo.IsConnected()) {
            toast("No dealer connected");
            return;
        }

        // Eight entries in ascending id order, matching the numbers in their labels.
        ArrayList<DealerActionItem> actions = new ArrayList<>();
        actions.add(new DealerActionItem(actionIDToString(SPINNERACTION_SHUTDOWN2), SPINNERACTION_SHUTDOWN2));
        actions.add(new DealerActionItem(actionIDToString(SPINNERACTION_TURNOFF), SPINNERACTION_TURNOFF));
        actions.add(new DealerActionItem(actionIDToString(SPINNERACTION_HARD_REBOOT), SPINNERACTION_HARD_REBOOT));
        actions.add(new DealerActionItem(actionIDToString(SPINNERACTION_BATERRY_PERCENTAGE), SPINNERACTION_BATERRY_PERCENTAGE));
        actions.add(new DealerActionItem(actionIDToString(SPINNERACTION_TEST_DEAL), SPINNERACTION_TEST_DEAL));
        actions.add(new DealerActionItem(actionIDToString(SPINNERACTION_RANDOM_DEAL), SPINNERACTION_RANDOM_DEAL));
        actions.add(new DealerActionItem(actionIDToString(SPINNERACTION_2DECK_DEAL), SPINNERACTION_2DECK_DEAL));
        actions.add(new DealerActionItem(actionIDToString(SPINNERACTION_4CARD_DEAL), SPINNERACTION_4CARD_DEAL));

        // The framework fragment manager is used because SpinnerActionDialog extends the framework
        // DialogFragment.
        DialogFragment dialog = SpinnerActionDialog.newInstance(actions);
        dialog.show(getFragmentManager(), "SpinnerActionDialog");
    }

    /**
     * Action ids sent to the dealer by SpinnerAction through runProgram. The labels in
     * actionIDToString carry the same numbers.
     */
    final static int SPINNERACTION_SHUTDOWN2 = 1;
    final static int SPINNERACTION_TURNOFF = 2;
    final static int SPINNERACTION_HARD_REBOOT = 3;
    final static int SPINNERACTION_BATERRY_PERCENTAGE = 4;
    final static int SPINNERACTION_TEST_DEAL = 5;
    final static int SPINNERACTION_RANDOM_DEAL = 6;
    final static int SPINNERACTION_2DECK_DEAL = 7;
    final static int SPINNERACTION_4CARD_DEAL = 8;

    private static String actionIDToString(int actionID) {
        // Ids outside 1 to 8 give Unknown action.
        switch (actionID) {
            case SPINNERACTION_SHUTDOWN2:
                return "1. Shut down";
            case SPINNERACTION_TURNOFF:
                return "2. Power off (Idle power mode)";
            case SPINNERACTION_HARD_REBOOT:
                return "3. Reset";
            case SPINNERACTION_BATERRY_PERCENTAGE:
                return "4. Show battery percentage";
            case SPINNERACTION_TEST_DEAL:
                return "5. Start test deal (count 1-52 cards)";
            case SPINNERACTION_RANDOM_DEAL:
                return "6. Start random deal (count boards dealer from 01)";
            case SPINNERACTION_2DECK_DEAL:
                return "7. Calibration - manual by 2 decks";
            case SPINNERACTION_4CARD_DEAL:
                return "8. Calibration - manual by 4 cards (Insert 5, 7, Jack and Queen of hearts as first cards in deck)";
            default:
                return "Unknown action";
        }
    }

    private void updateLogReceivingInfo() {
        if (!m_SpinnerServiceCon.IsServiceConnected()) {
            return;
        }

        // Shows the dealer's available log size once it is above 500. Smaller sizes leave the view
        // as it is rather than hiding it.
        Spinner dealer = m_SpinnerServiceCon.GetService()
                .GetGameController()
                .getDealer();
        if (dealer == null) {
            return;
        }

        long size = dealer.getAvailableLogSize();
        if (size <= 500) {
            return;
        }

        if (tvLogSize.getVisibility() == View.GONE) {
            tvLogSize.setVisibility(View.VISIBLE);
        }

        tvLogSize.setText(String.valueOf(size));
    }

    private void hideDots() {
        // Hides the log progress dots, the stop button and the log-size text together.
        findViewById(R.id.dot_progress_bar).setVisibility(View.GONE);
        findViewById(R.id.bt_stop_receiving_log).setVisibility(View.GONE);
        findViewById(R.id.tv_log_available_size).setVisibility(View.GONE);
    }

    private void startGame() {
        // Shows the start instructions and marks the button as pressed, so the next OnButtonPlay
        // skips the eject instruction.
        AlertDialog dialog = (new AlertDialog.Builder(this))
                .setMessage(R.string.msg_dialog_start_game)
                .setIcon(R.drawable.ic_launcher_dark)
                .setPositiveButton(R.string.ok, null)
                .create();

        utils.customizeDialogDivider(dialog).show();

        startGamePressed = true;
    }

    private void turnTheDealerOff() {
        // Needs a connected dealer and a confirmation before turnOff is sent.
        if (!isSpinnerConnected()) {
            return;
        }

        showTurnOffConfirm((dialog, which) -> {
            m_SpinnerServiceCon.GetService()
                    .turnOff();
            toast("Dealer is turned off");
        });
    }

    private static void showAcceptOfflineStartDialog(SpinnerService service, Context context, DialogInterface.OnClickListener listener) {
        // With no service nothing is shown. The prompt names the tournament and table, and Yes
        // runs the listener, here finishOnPlay.
        if (service == null) {
            return;
        }

        new CustomDialogBuilder(context).setIcon(R.drawable.ic_launcher_dark).setTitle("No server connection").setMessage("Would you like to start \"" + service.getSelectedTournamentNameNotInfo() + "\" Table " + service.getTableName() + " in Off-line mode?").setNegativeButton("No", (dialog, which) -> dialog.cancel()).setPositiveButton("Yes", listener).setCancelable(false).show();
    }

    private void showTurnOffConfirm(DialogInterface.OnClickListener listener) {
        // Confirmation for turning the dealer off; Cancel has no listener.
        AlertDialog dialog = (new CustomDialogBuilder(this)).setTitle("Turn off dealer").setIcon(R.drawable.ic_launcher_dark).setMessage("Are you sure?").setPositiveButton("OK", listener).setNegativeButton("Cancel", null).create();

        utils.customizeDialogDivider(dialog).show();
    }

    private void ejectCards() {
        // Ejects at once, without confirmation, when a dealer is connected.
        if (!isSpinnerConnected()) {
            return;
        }
        m_SpinnerServiceCon.GetService()
                .ejectCards();
        toast("Cards are ejected");
    }

    /**
     * Gives other classes this screen's service connection.
     */
    public SpinnerServiceConnection getSpinnerServiceCon() {
        return m_SpinnerServiceCon;
    }

    public void SpinnerAction(int actionID) {
        Logger.dev("SpinnerAction " + actionID);
        if (!m_SpinnerServiceCon.IsServiceConnected()) {
            Logger.warn("m_SpinnerServiceCon not connected");
            return;
        }

        // Action ids are small enough to fit in the short that runProgram takes.
        m_SpinnerServiceCon.GetService()
                .runProgram((short) actionID);
    }

    /**
     * Returns the activity where this would mean something else, such as inside the anonymous
     * Runnable in startBatchCacheSync.
     */
    private MainActivity self() {
        return this;
    }
}
