/*
 * The application object, which sets up crash handling and reporting at start and then publishes
 * itself as a static singleton. It holds the app-wide state that screens and the spinner service
 * share: the service reference, log-creation flags, an update flag and a UI-facing activity. It
 * lazily builds the boards repository and logger, and it shows the low-Wi-Fi and high-latency
 * dialogs on the UI thread. On terminate it disconnects the spinner if a service was set.
 */
package com.caltalor.SpinnerApp;

import android.app.Activity;
import android.content.pm.PackageManager;

import com.crashlytics.android.Crashlytics;
import com.orm.SugarApp;
import com.caltalor.SpinnerApp.board_results.ResultsRepository;
import com.caltalor.SpinnerApp.board_results.ResultsRepositoryImpl;
import com.caltalor.SpinnerApp.dialog.HighLatencyDialog;
import com.caltalor.SpinnerApp.dialog.LowWifiLevelDialog;
import com.caltalor.SpinnerApp.game_screen.Event;
import com.caltalor.SpinnerExceptionHandler;
import com.caltalor.db.BoardsRepository;
import com.caltalor.db.SugarBoardsRepository;
import com.caltalor.utilities.BoardSyncFactory;
import com.caltalor.utilities.ContextlessDialog;
import com.caltalor.utilities.RepeatableTimer;
import com.caltalor.utilities.UncaughtExceptionCatcher;
import com.splunk.mint.Mint;

import io.fabric.sdk.android.Fabric;

import java.util.logging.Logger;

public class SpinnerApp extends SugarApp {

    /**
     * Null until onCreate runs, so get() returns null before then.
     */
    private static SpinnerApp instance;

    private SpinnerService spinnerService;
    private BoardsRepository boardsRepo;
    private Logger logger;

    private boolean updating;

    private HighLatencyDialog highLatencyDialog;
    private RepeatableTimer mDismissTimer;
    private LowWifiLevelDialog lowWifiDialog;

    /**
     * Both log kinds are created unless a caller turns them off.
     */
    private boolean createDealerLogs = true;
    private boolean createTabletLogs = true;

    public Activity activity = null;

    public static synchronized SpinnerApp get() {
        return instance;
    }

    @Override
    public void onTerminate() {
        // setSpinnerService may never have been called.
        if (spinnerService != null) {
            spinnerService.DisconnectSpinner();
            com.caltalor.logging.Logger.warn("Spinner disconnected in app");
        }
        super.onTerminate();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Stays empty if the package lookup fails, and is still passed to the exception handler.
        String versionName = "";
        try {
            versionName = getPackageManager()
                    .getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException ignore) {
        }

        // Installed before the crash-reporting libraries start, replacing any default handler set
        // earlier in the process.
        Thread.setDefaultUncaughtExceptionHandler(new SpinnerExceptionHandler(versionName));

        Fabric.with(this, new Crashlytics());
        Mint.initAndStartSession(this, "MINT_API_KEY");

        // The singleton is published only after the handler and crash reporting are set up.
        instance = this;

        lowWifiDialog = new LowWifiLevelDialog();
        highLatencyDialog = new HighLatencyDialog();

        com.caltalor.logging.Logger.info("App is started");

        BoardSyncFactory.getInstance().load();
    }

    private void setupHandlerForUncaughtExceptions() {
        UncaughtExceptionCatcher.setup();
    }

    public void setSpinnerService(SpinnerService spinnerService) {
        this.spinnerService = spinnerService;
    }

    public SpinnerService getSpinnerService() {
        return spinnerService;
    }

    public boolean isUpdatingStartGame() {
        return updating;
    }

    public void setUpdatingStartGame(boolean updating) {
        this.updating = updating;
    }

    public void showLowWifiDialog(Activity activity) {
        activity.runOnUiThread(() -> {
            // Runs on the UI thread, where isShowing is checked, so a second request while the
            // dialog is up does nothing.
            if (!lowWifiDialog.isShowing()) {
                lowWifiDialog.show(activity);
            }
        });
    }

    public void showHighLatencyDialog(Activity activity) {
        activity.runOnUiThread(() -> {
            // Any Throwable from setting up or showing the dialog is swallowed, so this UI-thread
            // task cannot throw.
            try {
                if (!highLatencyDialog.isShowing()) {
                    // The listener is set before the timer exists. Whenever the dialog is
                    // dismissed, by the timer or otherwise, it cancels the timer and clears the
                    // field, so the next show starts a new one.
                    highLatencyDialog.setOnDismissListener(dialogInterface -> {
                        if (mDismissTimer != null) {
                            mDismissTimer.cancel();
                            mDismissTimer = null;
                        }
                    });

                    // Built with 30 * 1000 = 30000 and 1000 and the dialog's dismiss as its
                    // action; the values read as milliseconds.
                    mDismissTimer = new RepeatableTimer(30 * 1000, 1000, highLatencyDialog::dismiss);
                    mDismissTimer.start();

                    highLatencyDialog.show(activity);
                }
            } catch (Throwable ignore) {/* Intended fall through*/ }
        });
    }

    public void setCreateDealerLogsEnabled(boolean createDealerLogs) {
        this.createDealerLogs = createDealerLogs;
    }

    public void setCreateTabletLogsEnabled(boolean createTabletLogs) {
        this.createTabletLogs = createTabletLogs;
    }

    public boolean shouldCreateDealerLogs() {
        return createDealerLogs;
    }

    public boolean shouldCreateTabletLogs() {
        return createTabletLogs;
    }

    public BoardsRepository boardsRepo() {
        // Created on first use and reused afterwards.
        if (boardsRepo == null)
            boardsRepo = new SugarBoardsRepository();
        return boardsRepo;
    }

    /**
     * This is the java.util.logging global logger, separate from com.caltalor.logging.Logger used
     * elsewhere in this class.
     */
    public Logger logger() {
        // Looked up by the name "global" on first call and cached.
        if (logger == null)
            logger = Logger.getLogger("global");
        return logger;
    }

    public ResultsRepository boardResultsRepo(GameServer gameServer) {
        // Delegates to ResultsRepositoryImpl.get for the given server; nothing is cached in this
        // class.
        return ResultsRepositoryImpl.get(gameServer);
    }

    private SpinnerService.EventCallback serviceEventListener = event -> {
        // Only MESSAGE events are handled. The text is read from spinnerService's app config, so
        // the service must have been set before such an event arrives.
        if (event == Event.MESSAGE) {
            ContextlessDialog.show(activity, spinnerService.getAppConfig().getMessage());
        }
    };

    public SpinnerService.EventCallback getServiceEventListener() {
        return serviceEventListener;
    }
}
