package com.caltalor.SpinnerApp;
import android.app.FragmentManager;
import android.app.Service;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import com.caltalor.LauncherScope;
import com.caltalor.SpinnerApp.batch.OfflineGameServer;
import com.caltalor.SpinnerApp.batch.Synchronization;
import com.caltalor.SpinnerApp.batch.WifiController;
import com.caltalor.SpinnerApp.entities.AppConfig;
import com.caltalor.SpinnerApp.entities.AppStatus;
import com.caltalor.SpinnerApp.entities.Game;
import com.caltalor.SpinnerApp.entities.TournamentType;
import com.caltalor.SpinnerApp.feature_controller.FeatureControllerHolder;
import com.caltalor.SpinnerApp.game_screen.Event;
import com.caltalor.SpinnerApp.setup_table.SimpleTournamentInfo;
import com.caltalor.SpinnerApp.ui.GameActivity;
import com.caltalor.bt_scanner.BTDeviceScanner;
import com.caltalor.common_callbacks.SuccessCallback;
import com.caltalor.logging.Logger;
import com.caltalor.utilities.PreferencesHelper;
import com.caltalor.utilities.SettingsProvider;
import com.caltalor.utilities.utils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import kotlin.Unit;
import org.json.JSONException;
import org.json.JSONObject;

public class SpinnerService extends Service implements Runnable
{
	Handler m_Handler = new Handler();
	public Spinner m_Spinner = new Spinner(GetNewTargetCom(""));
    private boolean mIsPlayingGame;

    private String mGameToastMessage = "";
    private String mGamePopUpMessage = "";
    private String mGamePopUpTitle = "";
    private long mGamePopUpTime = 0;
    private GameActivity.PopupCallback mGamePopUpCallback = null;

    private ControlServer m_ControlServer = new MasterControlServer( this, "");
	private GameServer m_GameServer = new MasterGameServer( this, "");
	private BTDeviceScanner m_SpinnerScanner = GetNewDeviceScanner();
    private long m_SpinnerSearchCount = 0L;
	/**
	 * Field initializers run in textual order, so m_Spinner and m_GameServer must be declared
	 * above this line.
	 */
	private GameController m_GameController = new GameController(m_Spinner, m_GameServer, this);

    private File m_LogFilePath = null;

    private File DEALER_LOG_PATH = null;

    private PreferencesHelper prefs;

    private AppStatus m_AppStatus = null;

	public AppConfig m_AppConfig = new AppConfig();
    public boolean reconnectRequested = false;
    private long mLastTimeIssue = 0;
	private boolean m_ServerConnectionProblem = true;
    private boolean shouldSendLog = true;

	private String m_SelectedTournamentID = "";
	private List<SimpleTournamentInfo> m_TournamentsList = null;

	private long m_ServerTimestamp = 0L;
	private long m_ServerTimestampUpdateTime = 0L;

    private boolean mbRemoved;
    private Thread mRemoveThread;
    public boolean isShowSyncDialog;
    private boolean mIsSyncLater;
    private int mOfflineSensitive;


    private interface RemoveCallback {
        void onSuccess();
    }


    public void syncNow(boolean isShowConfirm, FragmentManager fragmentManager, SuccessCallback<String> callback) {
        if (isShowSyncDialog) return;
        // The quiet flag is forced on during synchronization and restored in the synchronization
        // callback.
        boolean useQuiet = useQuiet();
        if (!useQuiet) {
            setUseQuiet(true);
        }
        // && binds tighter than ||. The method reports "synchronised" when no boards are pending.
        // It also does so when not offline, not in batch mode, not on an OfflineGameServer and no
        // confirmation was requested.
        if (!(isBatchModeEnabled()
                || isOfflineMode()
                || m_GameServer instanceof OfflineGameServer)
                && !isShowConfirm
                || !m_GameServer.hasBoards())
        {
            if (callback != null) {
                callback.success("Boards are synchronised");
            }
            return;
        }
        if (callback != null) {
            callback.success("Starting synchronizing");
        }
        // WiFi is switched on before boards are synchronized, and synchronization starts from its
        // callback.
        WifiController.INSTANCE.setWifiEnabled(this, true, m_GameServer, wifiOn -> {
            Synchronization.INSTANCE.synchronizeBoards(fragmentManager, this, isSync -> {
                setUseQuiet(useQuiet);
                if (isSync != null && isSync) {
                    if (callback != null) {
                        callback.success("Synchronization are finished");
                        useOnline(true);
                    }
                    if (isOfflineMode()) {
                        stopOfflineModeBackground();
                    }
                } else {
                    if (callback != null) {
                        callback.success("Failed to synchronise boards. Please try later");
                    }
                }
                return Unit.INSTANCE;
            }, isShowConfirm, false);
            return Unit.INSTANCE;
        });
    }

    public String getDealerLogEnableStatus() {
        // Returns the label of the next action, so "Stop" means sending is currently on.
        return shouldSendLog ? "Stop" : "Start";
    }

    public boolean isSendLogEnabled() {
        return shouldSendLog;
    }

    public String syncStatus() {
        if (isOfflineMode() || isBatchModeEnabled()
                || m_GameServer instanceof OfflineGameServer) {
            if (((OfflineGameServer)m_GameServer).isSyncProcess()) {
                return "Synchronization is in process. Remaining " + ((OfflineGameServer) m_GameServer).countBoards()  + " boards";
            }
            if (m_GameServer.hasBoards()) {
                return ((OfflineGameServer)m_GameServer).countBoards() + " boards are not synchronised";
            }
        }
        return "Boards are synchronised";
    }

    public boolean isVirtualSpinner() {
        return m_Spinner instanceof VirtualSpinner;
    }

    public boolean isNotUseServerBrightness() {
        return prefs.isNotUseServerBrightness();
    }

    public void setNotUseServerBrightness(boolean use) {
        prefs.setNotUseServerBrightness(use);
    }

    public String getToastMessage() {
        return mGameToastMessage;
    }

    public String getGamePopUpMessage() {
        return mGamePopUpMessage;
    }

    public String getGamePopUpTitle() {
        return mGamePopUpTitle;
    }
    public long getGamePopUpTime() {
        return mGamePopUpTime;
    }
    public GameActivity.PopupCallback getGamePopUpCallback() {
        return mGamePopUpCallback;
    }

    public void showAreYouSureGamePopUp(String message, final GameActivity.PopupCallback callback) {
        // A time of 0 is passed for the confirmation pop-up.
        showGamePopUp("Are you sure?", message, 0, callback);
    }

    /**
     * Fields are set before the event is sent, so listeners read the new values through the
     * getters.
     */
    public void showGamePopUp(String title, String message, long time, GameActivity.PopupCallback callback) {
        mGamePopUpMessage = message;
        mGamePopUpCallback = callback;
        mGamePopUpTitle = title;
        mGamePopUpTime = time;
        SendEvent(Event.GAME_SHOW_GAME_POP_UP);
    }

    public void showToast(String message) {
        mGameToastMessage = message;
        SendEvent(Event.GAME_SHOW_TOAST);
    }

    public void useGameFromCache(boolean use) {
	    if (m_GameServer != null) {
	        m_GameServer.useGameFromCache(use);
        }
        if (m_ControlServer != null) {
            m_ControlServer.useGameFromCache(use);
        }
    }

    /**
     * Dealer state sending follows the requested value before the only-online preference can
     * override it.
     */
    public void useOnline(boolean online) {
        if (online) {
            m_Spinner.turnOnSendingDealerState();
        } else {
            m_Spinner.disableSendingDealerState();
        }
        if (isUseOnlyOnline()) {
            online = true;
        }
        if (online) {
            mLastTimeIssue = 0;
        }
	    // The servers are not switched to online while a game with played boards is in progress.
	    // Switching offline always applies.
	    if (!(online && hasPlayedBoards() && mIsPlayingGame)) {
	        if (m_GameServer != null) {
                m_GameServer.setUseOnline(online);
            }
	        if (m_ControlServer != null) {
                m_ControlServer.setUseOnline(online);
            }
        }
    }

    public boolean isGameServerOnline() {
	    return m_GameServer != null && m_GameServer.isOnline();
    }

    public void activeCardEjectOption() {
        SendEvent(Event.ACTIVE_CARD_EJECT_OPTION);
        try {
            // Any failure in this chain, such as no current game or board, is logged as a crash
            // and not passed on.
            m_GameController.getCurrentGame().GetCurrentBoard().GetWait().startWait(1);
        } catch (Throwable ex) {
            Logger.crash(ex);
        }
    }

    public void updateStartButton() {
        updateStartButton(m_GameController.getCurrentGame());

    }

    public void updateStartButton(Game game) {
        if (game != null) {
            setTabletControlsEjecting(game.isEjectControlledByTablet());
            SendEvent(Event.UPDATE_VISIBILITY_START_GAME);
        }
    }

    public void setTabletControlsEjecting(boolean use) {
        prefs.setTabletControlsEjecting(use);
    }

    public boolean isTabletControlsEjecting() {
        return prefs.isTabletControlsEjecting();
    }

    public boolean hasPrefTabletControlsEjecting() {
        return prefs.hasPrefTabletControlsEjecting();
    }

    public void resetGameState() {
        m_GameController.resetState();
    }

    public void setUseOnlyOnline(boolean use) {
        prefs.setUseOnline(use);
    }

    public boolean isUseOnlyOnline() {
        return prefs.isUseOnline();
    }

    public void startReconnectingToDealer() {
        if (m_Spinner.isLostConnection()) {
            NewSpinnerConnection(m_Spinner.GetBTMAC(), m_Spinner.getName());
        }
    }

    public boolean isOfflineServer() {
        return m_GameServer != null && m_GameServer instanceof OfflineGameServer;
    }

    public void doTeahSync() {
        SendEvent(Event.TEACH_NEED_SYNC_BOARDS);
    }

    public boolean isSyncLater() {
        return mIsSyncLater;
    }

    public void syncLater(boolean use) {
        mIsSyncLater = use;
    }

    /**
     * The bad connection count is reset so counting starts over under the new value.
     */
    public void setOfflineSensitive(int value) {
        mOfflineSensitive = value;
        m_GameController.resetBadConnectionCount();
    }

    public int getOfflineSensitive() {
        return mOfflineSensitive;
    }

    public boolean isSyncingBoards() {
        return m_GameServer instanceof OfflineGameServer
                && ((OfflineGameServer) m_GameServer).isSyncProcess();
    }

    /**
     * The first tournament whose ID matches the selection decides. No match returns false.
     */
    public boolean isSwiss() {
        for (SimpleTournamentInfo tour : m_TournamentsList) {
            if (tour.getId().equals(m_SelectedTournamentID)) {
                TournamentType tourType = tour.getTourType();
                return tourType == TournamentType.SWISS_PAIRS
                        || tourType == TournamentType.SWISS_TEAMS;
            }
        }
        return false;
    }

    public String getAppID()
    {
        return m_AppStatus.GetAppUidStr();
    }

    /**
     * The dealer is stopped both synchronously and asynchronously. It is then replaced by a Tray,
     * so m_Spinner never becomes null. The controller must get the same instance.
     */
    public void removeDealer() {
        m_Spinner.stop();
        m_Spinner.stopAsync();
        m_Spinner = new Tray();
        m_GameController.setDealer(m_Spinner);
    }

    public String getServerName() {
        return m_GameServer.getName();
    }

	public void updateServerURL() {
	    SetServerUrl();
	    SendStatusToServer();
	}

	public void onShowEjectOfflineAgain() {
	    SendEvent(Event.SHOW_EJECT_OFFLINE_AGAIN);
    }

    public JSONObject generatePlayerList() {
        return m_GameController.generatePlayerList();
    }

    public String playedBoardCount() {
        return m_GameController.playedBoardCount();
    }

    public void takeDumpLogs() {
        // Runs on LauncherScope and copies every file beside the current log into BPM_LOGS. Files
        // with the same name are overwritten. Any failure silently ends the copy.
        LauncherScope.INSTANCE.launch(() -> {
            File file = Logger.getLogFile();
            if (file != null) {
                try {
                    File[] files = file.getParentFile().listFiles();
                    if (files != null) {
                        String dirName = Environment.getExternalStorageDirectory().getAbsolutePath() + "/BPM_LOGS/";
                        utils.CheckAndCreateDir(new File(dirName));
                        for (File f: files) {
                            File dist = new File(dirName + f.getName());
                            FileChannel src = null;
                            FileChannel dest = null;
                            try {
                                src = new FileInputStream(f).getChannel();
                                dest = new FileOutputStream(dist).getChannel();
                                dest.transferFrom(src, 0, src.size());
                            } finally {
                                src.close();
                                dest.close();
                            }
                        }
                    }
                } catch (Throwable ex) {
                    // do nothing
                }
            }
        });
    }

    public void resetProblems()
    {
        m_ServerConnectionProblem = false;
        m_GameController.resetProblems();
    }

    /**
     * Unlike resetProblems, this marks a reconnect as requested and sends the status right away.
     */
    public void reconnectToServer() {
        reconnectRequested = true;
        m_ServerConnectionProblem = false;
        m_GameController.resetProblems();
        SendStatusToServer();
    }

    public void setupBrightness() {
        if (prefs.isDefaultBrihtness()) {
            SettingsProvider.setDefaultBrightness(this);
        }
        else {
            SettingsProvider.setBrightness(this, 200);
        }
    }

    public void useDefBrightness(boolean defBrightness) {
        prefs.useDefaultBrihtness(defBrightness);
        setupBrightness();
    }

    public boolean isDefBrightness() {
        return prefs.isDefaultBrihtness();
    }

    public int getPowerMode() {
        return prefs.getPowerMode();
    }

    public void setPowerMode(int mode) {
        prefs.setPowerMode(mode);
    }

    public boolean isAllowedUploadLogs() {
        return FeatureControllerHolder.INSTANCE.getFeatureConfig().isFastLogEnabled();
    }

    /**
     * Tries up to 10 times, pausing 10 ms before each delete. It stops when the file no longer
     * exists, a delete succeeds, or the tenth try fails, which is logged. The callback runs even
     * if deletion failed. mbRemoved is set after it, which is before the callback's 5 s delayed
     * post can fire.
     */
    private void removeFileInBackground(final File file, RemoveCallback callback) throws InterruptedException {
        int numTry = 0;
        while (file.exists() && numTry < 11) {
            numTry++;
            Thread.sleep(10);
            boolean rem = file.delete();
            if (!rem && numTry < 10 ) {
                continue;
            }
            if (numTry >= 10) {
                Logger.warn("Failed to delete file: " + file.toString());
                break;
            } else if (rem == true) {
                break;
            }
        }
        if (callback != null) {
            callback.onSuccess();
        }
        mbRemoved = true;
    }

    /**
     * Runs on a new thread, so the callback is not on the main thread and should post any UI or
     * upload work. On interruption the callback still runs.
     */
    private void startRemoveFileInBackground(final File file, final RemoveCallback callback) {
        mbRemoved = false;
        mRemoveThread = new Thread(() -> {
            try {
                removeFileInBackground(file, callback);
            } catch (InterruptedException e) {
                if (callback != null) {
                    callback.onSuccess();
                }
                e.printStackTrace();
            }
        });
        mRemoveThread.start();
    }


    /**
     * Sends at most one log file per call. The next call is posted after a file is removed, or 30
     * s later while offline, in batch mode or syncing boards. Dealer logs take priority over the
     * communication log. An app log that can be uploaded replaces either choice, and the other
     * file waits for a later call.
     */
    private void SendLogFileToServer()
    {

        File logToSend = null;
        File uploadLog = null;

        if (isOfflineMode() || isBatchModeEnabled() || isSyncingBoards()) {
            m_Handler.postDelayed(LogAction, 30000);
            return;
        }
        // mbRemoved is false while a background deletion runs. This stops a second upload from
        // starting before the previous file is gone.
        if (!mbRemoved) {
            return;
        }
        if (isPlayingGame() && !shouldSendLog) {
            return;
        }

        SimpleFileInfo sfi = null;

        // First send Dealer logs
        if (isAbleToSendDealerLogs(logToSend)) {
            try {
                // List all directories in DEALER_LOG_PATH
                File[] listDir = DEALER_LOG_PATH.listFiles((File dir, String name) ->
                        new File(dir, name).isDirectory());
                String id = "";
                File[] list = null;
                for (File dir : listDir) {
                    list = dir.listFiles();
                    if (list == null || list.length == 0) {
                        continue;
                    }
                    id = dir.getName();
                    break;
                }
                // Try to find the oldest log file
                if (list != null && list.length != 0) {
                    Arrays.sort(list, (file1, file2) -> {
                        long lm1 = file1.lastModified();
                        long lm2 = file2.lastModified();
                        if (lm1 < lm2) {
                            return -1;
                        } else if (lm1 == lm2) {
                            return 0;
                        }
                        return 1;
                    });
                    // The oldest file is chosen. It is skipped when LogFileCompare says the
                    // spinner still uses it.
                    File dlfile = list[0];
                    if (m_Spinner != null) {
                        if (m_Spinner.LogFileCompare(dlfile)) {
                            dlfile = null;
                        }
                    }
                    if (dlfile != null) {
                        logToSend = dlfile;
                        sfi = new SimpleFileInfo(dlfile);
                        if (dlfile.getName().contains("calib")) {
                            sfi.SetType("CALIB");
                        } else {
                            sfi.SetType("SPINNERLOG");
                        }
                        sfi.SetID(id);
                    }
                }
            } catch (Exception e) {
                Logger.exception(e);
                logToSend = null;
            }
        }
        else {
            // Otherwise check for communication Log
            if (isAbleToSendCommLogs(logToSend)) {
                // First check if we can and should send log
                if (Logger.isCommunicationFileReadyToBeUploaded()) {
                    logToSend = Logger.getCommunicationLogFile();
                    sfi = new SimpleFileInfo(logToSend);
                    sfi.SetType("COMMUNICATION");
                }
            }
        }
        // Then check the oldest app log file
        if (isAbleToSendAppLogs()) {
            try {
                File flist[] = m_LogFilePath.listFiles();
                getAppStatus().AppLogFiles = flist.length;
                if (flist.length != 0) {
                    // Sort files by time
                    Arrays.sort(flist, new Comparator<File>() {
                        @Override
                        public int compare(File f1, File f2) {
                            return Long.valueOf(f1.lastModified()).compareTo(f2.lastModified());
                        }
                    });
                    // Check if we can upload oldest log file
                    if (!Logger.isLogFileCurrent(flist[0])) {
                        uploadLog = flist[0];
                        sfi = new SimpleFileInfo(uploadLog);
                        sfi.SetType("APPLOG");
                        sfi.SetID(m_AppStatus != null ? getAppStatus().GetAppUidStr() : "");
                    } else {
                        uploadLog = logToSend;
                    }
                } else {
                    uploadLog = logToSend;
                }
            } catch (Exception e) {
                Logger.crit("Exception: " + e.toString());
            }
        } else {
            uploadLog = logToSend;
        }

        if (uploadLog == null) {
            return;
        }

        // Empty files are deleted without an upload, and no next upload is scheduled for them.
        if (uploadLog.length() == 0) {
            uploadLog.delete();
            return;
        }

        final File logFile = uploadLog;

        // The reply counts as success only when it holds "Success": true. A missing "LastBatch" is
        // read as the last batch. An empty or unparsable reply leaves ok false, so the file is
        // kept.
        SpinnerServer.CommandCallback cb = new SpinnerServer.CommandCallback()
        {
            @Override
            public void Succeeded(byte[] result, int command)
            {
                boolean ok = false;
                boolean last = true;
                if (result.length > 0) {
                    try {
                        JSONObject json = new JSONObject (SpinnerServer.ByteArray2String(result));
                        ok = json.optBoolean("Success", false);
                        last = json.optBoolean("LastBatch", true);
                    } catch (JSONException e) {
                        // Do nothing
                    }
                }

                // Only a finished upload deletes the file and schedules the next upload 5 s later.
                // Success with LastBatch false does neither and logs nothing.
                if (ok && last) {
                    Logger.info("(UPLOADING) successfully sent " + logFile.getName());
                    // delete the original file
                    startRemoveFileInBackground(logFile, new RemoveCallback() {
                        @Override
                        public void onSuccess() {
                            m_Handler.postDelayed(() -> SendLogFileToServer(), 5000);
                        }
                    });
                } else {
                    if(!ok) {
                        Logger.info("(UPLOADING) Log file upload failed on server, keeping file: " + logFile.toString());
                    }
                }
            }

            @Override
            public boolean Failed(String why, String command)
            {
                // Failure messages are suppressed in offline and batch mode, where failed uploads
                // are expected.
                if (!isOfflineMode() && !isBatchModeEnabled()) {
                    Logger.warn("(UPLOADING) Log file upload failed, keeping file: " + logFile.toString());
                    InfoToUser("(UPLOADING) Uploading of logs is failed");
                }
                return false;
            }
        };
        if (uploadLog != null) {
            // Age is counted in whole days, truncated. Example: 5 days 23 h gives 5, so the file
            // is uploaded. Files 6 days old or older are deleted without being sent, and the next
            // upload is still scheduled.
            long diff = new Date().getTime() - uploadLog.lastModified();
            if (TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS) < 6) {
                m_ControlServer.UploadFile(uploadLog, sfi, cb, 20480);
            } else {
                startRemoveFileInBackground(uploadLog, new RemoveCallback() {
                    @Override
                    public void onSuccess() {
                        m_Handler.postDelayed(() -> SendLogFileToServer(), 5000);
                    }
                });
            }
        }
    }

    /**
     * Each check requires a working server connection. It also requires no active game, not
     * playing, or the fast-log feature. logToSend is always null when these are called.
     */
    private boolean isAbleToSendDealerLogs(File uploadLog) {
        return IsServerConnectionOk()
                && (!IsGameActive() || !mIsPlayingGame || isAllowedUploadLogs())
                && uploadLog == null
                && m_AppConfig.isSendDealerLog()
                && DEALER_LOG_PATH != null
                && SpinnerApp.get().shouldCreateDealerLogs();
    }

    private boolean isAbleToSendCommLogs(File uploadLog) {
        return IsServerConnectionOk()
                && (!IsGameActive() || !mIsPlayingGame || isAllowedUploadLogs())
                && uploadLog == null
                && m_AppConfig.getLogLevelComm().ordinal() != 0;
    }

    private boolean isAbleToSendAppLogs() {
        return IsServerConnectionOk()
                && (!IsGameActive() || !mIsPlayingGame || isAllowedUploadLogs())
                && m_AppConfig.isSendAppLog()
                && m_LogFilePath != null
                && SpinnerApp.get().shouldCreateTabletLogs();
    }

    private void copyingLogsToExtStorage(File logFile, StringBuilder text) throws IOException {
        // The millisecond suffix keeps repeated copies of the same log distinct.
        File copy = new File(Environment.getExternalStorageDirectory() + "/BRIDGE_LOGS/logs/" + logFile.getName() + "_" + System.currentTimeMillis() + ".txt");
        copy.getParentFile().mkdirs();
        copy.createNewFile();
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(copy)));
        writer.write(text.toString());
        writer.close();
    }

    public void toggleSpinnerScan()
    {
        if (m_SpinnerScanner.IsActive())
            m_SpinnerScanner.Stop();
        else {
            // The search count restarts on each new scan.
            m_SpinnerScanner.Start(m_BTDeviceScanCallback, 30000L);
            m_SpinnerSearchCount = 0;
        }
    }

    // Converts a percentage to the 0-255 brightness range
    private void SetDisplayBrightness(int percent) {
        // Integer division truncates. Example: 50 gives 50*255/100 = 127.
        SettingsProvider.setBrightness(this, percent * 255 / 100);
    }

	/**
	 * elapsedRealtime is monotonic and includes deep sleep, so the pair is unaffected by wall
	 * clock changes.
	 */
	private void SetServerTimeStamp(long time)
	{
		m_ServerTimestamp = time;
		m_ServerTimestampUpdateTime = SystemClock.elapsedRealtime();
	}
}
