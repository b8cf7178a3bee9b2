package com.caltalor.SpinnerApp;
import android.app.Service;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import com.google.gson.Gson;
import com.caltalor.SpinnerApp.dealer_settings.DealerManager;
import com.caltalor.SpinnerApp.dealer_settings.SpinnerInfoSimplified;
import com.caltalor.SpinnerApp.entities.AppConfig;
import com.caltalor.SpinnerApp.entities.AppStatus;
import com.caltalor.SpinnerApp.entities.Game;
import com.caltalor.SpinnerApp.feature_controller.FeatureControllerHolder;
import com.caltalor.SpinnerApp.game_screen.DealerBatteryManager;
import com.caltalor.SpinnerApp.game_screen.Event;
import com.caltalor.logging.Logger;
import com.caltalor.utilities.BluetoothUtils;
import com.caltalor.utilities.BoardSyncFactory;
import com.caltalor.utilities.FileUtils;
import com.caltalor.utilities.PreferencesHelper;
import com.caltalor.utilities.ToastHelper;
import java.io.File;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;

public class SpinnerService extends Service implements Runnable {

    Handler m_Handler = new Handler();

    public interface EventCallback {
        public void OnNewEvent(Event i_Event);
    }

    public Spinner m_Spinner = new Spinner(GetNewTargetCom(""));
    private ControlServer m_ControlServer = new MasterControlServer(this, "");

    private ArrayList<String> m_SearchResults = new ArrayList<String>();

    private BluetoothGatt m_BluetoothGatt;
    private ArrayList<SpinnerInfo> m_SpinnersInRangeList = new ArrayList<SpinnerInfo>();

    /**
     * Fields initialize in declaration order, so m_Spinner is already set when it is passed here.
     */
    private GameController m_GameController = new GameController(m_Spinner, m_GameServer, this);

    private AppStatus m_AppStatus = null;

    private PreferencesHelper prefs;
    private SpinnerInfoSimplified lastDealer;
    public AppConfig m_AppConfig = new AppConfig();

    private long mLastTimeIssue = 0;
    private boolean mLastProblemState = false;
    private boolean m_GetMachineStatOnConnectionDone = false;

    private Spinner.EventCallback m_SpinnerEventCallback = new Spinner.EventCallback() {

        @Override
        public void OnInfoChanged(SpinnerInfo i_Info) {
            if (!(m_Spinner instanceof VirtualSpinner)) {
                batteryManager.processDealerInfoChanged(m_AppStatus, m_Spinner.GetInfo());
                SendEvent(Event.CURRENT_SPINNER_INFO_CHANGED);
                getAppStatus().setEjectPower(i_Info.getEjectPower());
            }
        }

        @Override
        public void logReceivingStarted() {
            SendEvent(Event.LOG_DOWNLOADING_STARTED);
        }

        @Override
        public void logReceivingFinished() {
            SendEvent(Event.LOG_DOWNLOADING_FINISHED);
        }

        @Override
        public void logReceivingStopped() { SendEvent(Event.LOG_DOWNLOADING_FINISHED); }

        @Override
        public void chunkOfLogReceived() {
            SendEvent(Event.LOG_CHUNK_RECEIVED);
        }

        @Override
        public void logErased() {
            SendEvent(Event.LOG_ERASED);
        }

        @Override
        public void logSuspend() {
            SendEvent(Event.LOG_SUSPEND);
        }

        @Override
        public void OnStartConnectionDone(boolean i_Success, String i_Message) {
            if (m_Spinner != null) {
                if (m_Spinner.GetInfo().IsConnected()) {
                    // The machine-stat request is one-shot: the flag is cleared once the request
                    // has been made on a connected start.
                    if (m_GetMachineStatOnConnectionDone) {
                        m_Spinner.GetMachineStat();
                        m_GetMachineStatOnConnectionDone = false;
                    }

                    // The time is set only once a server timestamp is known, that is, when it is
                    // non-zero.
                    if (m_AppConfig.getServerTimestamp() != 0)
                        m_Spinner.SetTime();
                } else {
                    // A failed connection resets the dealer feature setting to 0.
                    FeatureControllerHolder.INSTANCE.getFeatureConfig().setFeatureOfDealer(0);
                }
            }

            SendEvent(Event.CURRENT_SPINNER_STARTCONNECT_DONE);
        }

        @Override
        public void OnSpinnerStateChanged(int i_State) {
            DealerProtocol.t_SpinnerStatus status = m_Spinner.Info.m_Status;

            boolean wt          = m_Spinner.getPrevSpinnerState() == 257;
            boolean currentOrder     = status.SpinnerState.get() == 1032;
            boolean isErrorMissCard = status.SpinnerState.get() == 514;
            // Only the step from 257 to 1032 reports an error to board sync. Staying in 1032, or
            // reaching it from any other state, does not.
            if(wt && currentOrder) {
                Game game = m_GameController.getCurrentGame();
                short errorType = status.Errorcode.get();
                String tableId = game.GetTableID();
                String curBoardId = game.GetCurrentBoard().GetBoardID();
                String currentBoardStr = String.valueOf(game.GetCurrentBoard().GetBoardNum());

                BoardSyncFactory.getInstance().setError(errorType, tableId, curBoardId, currentBoardStr);
            }

            boolean isSessionWrong = status.Errorcode.get() == 99;

            // && binds tighter than ||, so this is state 514 alone, or state 1032 together with
            // error code 99.
            if (isErrorMissCard || currentOrder && isSessionWrong) {
                SendEvent(Event.SHOW_INSTRUCTIONS);
            }
            boolean isPrevStateEJP = m_Spinner.getPrevSpinnerState() == 514;
            boolean isEJP = status.SpinnerState.get() == 515;

            // Ejection is reported on the step from 514 to 515 and taking the cards on the step
            // from 515 to 263, so each is sent once per transition rather than on every report of
            // the state.
            if (isPrevStateEJP && isEJP) {
                Game game = m_GameController.getCurrentGame();

                int boardNum = game.GetCurrentBoard().GetBoardNum();

                Log.d("DealerEvent", "Cards for the board " + boardNum + " have ejected");

                String boardUniqueId = game.getUniqueBoardId();
                String like4Id = game.GetTableID();
                BoardSyncFactory.getInstance().cardsHaveEjected(like4Id, boardUniqueId, String.valueOf(boardNum));

            }

            boolean isPrevStateEjecting = m_Spinner.getPrevSpinnerState() == 515;
            boolean isEjectTaken = status.SpinnerState.get() == 263;

            if (isPrevStateEjecting && isEjectTaken) {
                Game game = m_GameController.getCurrentGame();

                String like4Id = game.GetTableID();
                int boardNum = game.GetCurrentBoard().GetBoardNum();
                String boardUniqueId = game.getUniqueBoardId();

                Log.d("DealerEvent", "Cards for the board " + boardNum + " have taken");

                BoardSyncFactory.getInstance().cardsHaveTaken(like4Id, boardUniqueId, String.valueOf(boardNum));
            }

            // Report the error only when the dealer has just entered state 1032
            if (m_Spinner.getPrevSpinnerState() != 1032 && currentOrder) {
                sendDealerErrorInfo(status);
            }

            // Every state change is pushed to the server, whether or not any transition above
            // matched.
            SendStatusToServer();
        }

        @Override
        public void OnMachineStat(SpinnerTypes.t_DeviceStats device) {
            m_ControlServer.SendSpinnerMachineStat(device, m_Spinner.GetInfo().GetSpinnerID(), null);
        }

        @Override
        public void OnConnectionStateChanged(SpinnerInfo.ConnectionState i_State) {
            // Tray builds return here, before the server status and the connection event are sent.
            if (AppConfig.Companion.isTrayVersion())
                return;
            switch (i_State) {
                case CONNECTED:
                    if (AppConfig.Companion.isDealerVersion()) {
                        InfoToUser("Dealer connected");
                        // The dealer is stored as previous and as last dealer before
                        // SetApplicationSettings runs.
                        if (dealerManager != null) {
                            dealerManager.putPrevDealer(GetCurrentSpinnerInfo());
                            saveLastDealer();
                            SetApplicationSettings();
                        }
                        OnSpinnerConnected();
                    }
                    break;
                case HARD_REBOOT:
                    if (AppConfig.Companion.isDealerVersion())
                        InfoToUser("Waiting for dealer to reconnect hard reboot");
                    break;

                case CONNECTION_LOST:
                case OUT_OF_RANGE:
                    // Only dealer builds restart Bluetooth on a lost or out-of-range connection.
                    if (AppConfig.Companion.isDealerVersion()) {
                        BluetoothUtils.restart(null);
                    }
                    break;

                case FWUPDATE_START:
                    if (AppConfig.Companion.isDealerVersion())
                        InfoToUser("Updating dealer firmware");
                    break;
                case FWUPDATE_BOOTWAIT:
                    if (AppConfig.Companion.isDealerVersion())
                        InfoToUser("Waiting for dealer to reconnect");
                    break;
            }

            SendStatusToServer();
            SendEvent(Event.CURRENT_SPINNER_CONNECTION_CHANGED);
        }

        @Override
        public void repeat(long time) {
            // The repeat time is kept as the deal ID.
            dealId = time;
            SendEvent(Event.REDEALING);
        }

        @Override
        public void distributionHasSet() {
            // The first notification only sets the flag and is not recorded. Later ones store the
            // deal ID in preferences and send it to board sync.
            if (!m_GameController.hasDistributionSet()) {
                m_GameController.setHasDistributionSet(true);
                return;
            }

            dealId = m_GameController.getLastDistribution().DealID.get();
            Game game = m_GameController.getCurrentGame();
            String tableId = game.GetTableID();
            String boardId = game.GetCurrentBoard().GetBoardID();
            String number = String.valueOf(game.GetCurrentBoard().GetBoardNum());

            prefs.addDistribution(dealId);
            BoardSyncFactory.getInstance().setDistribution(dealId, tableId, boardId, number);
        }

        @Override
        public void onDealerInfoChanged(short errorCode, short progressValue, int maxValue) {
            String tableId = m_GameController.getCurrentGame().GetTableID();
            // Info arriving without a table ID is neither synced nor announced.
            if (!tableId.isEmpty()) {
                BoardSyncFactory.getInstance().setDealerInfo(tableId, errorCode, maxValue);
                SendEvent(Event.DEALING_PROGRESS_CHANGED);
            }
        }

        @Override
        public void onInsertDeckEvent() {
            if (m_GameController != null) {
                m_GameController.onInsertNewDeck();
            }
        }

        @Override
        public void onSensorsChecked(boolean isDirty) {
            SendEvent(isDirty ? Event.UV_SENSORS_DIRTY : Event.UV_SENSORS_CLEAN);
        }
    };

    private boolean mProblem = false;

    private GameController.EventCallback m_GameEventCallback = new GameController.EventCallback() {
        @Override
        public void OnStateChange(GameController.GameState i_NewState) {
            Logger.dev("(GP) New Game state: " + i_NewState);

            switch (i_NewState) {
                // GS_READY and GS_NO_GAME both ask a connected dealer for machine stats.
                case GS_READY:
                case GS_NO_GAME:

                    if (m_Spinner != null) {
                        if (m_Spinner.GetInfo().IsConnected()) {
                            m_Spinner.GetMachineStat();
                        }
                    }
            }

            SendEvent(Event.GAME_STATE_CHANGED);
            SendStatusToServer();
        }

        @Override
        public void onPageChanged() {
            SendEvent(Event.UPDATE_GAME_UI);
        }

        @Override
        public void OnConnectionStateChange(boolean i_Problem) {
            // Ignore a recovery reported less than a minute after the last problem
            if (mLastProblemState && !i_Problem && (mLastTimeIssue - System.currentTimeMillis()) > 0) return;
            mLastProblemState = i_Problem;
            // Each accepted call, problem or not, moves the deadline to a minute from now.
            // Example: a problem at 0 s sets it to 60 s, a recovery at 30 s is dropped and one at
            // 70 s goes through, while a second problem report at 50 s pushes the deadline to 110
            // s.
            mLastTimeIssue = System.currentTimeMillis() + (60 * 1000);

            Logger.dev("OnConnectionStateChange: " + i_Problem);
            // In online-only mode only a change of mProblem notifies, so repeated reports of the
            // same state stay silent. Otherwise a problem starts offline mode unless it is already
            // on or batch mode is enabled, and a recovery does nothing here.
            if (isUseOnlyOnline()) {
                if (mProblem != i_Problem) {
                    mProblem = i_Problem;
                    if (i_Problem) {
                        notifyAboutConnectionIssues();
                    } else {
                        SendEvent(Event.GAME_CON_PROBLEM_RESOLVED);
                    }
                }
            } else if (i_Problem && !isOfflineMode() && !isBatchModeEnabled()) {
                startOfflineMode(null);
            }
        }

        @Override
        public void OnPlayerUpdateDone(boolean i_Success) {
            if (i_Success) {
                SendEvent(Event.GAME_PLAYER_UPDATE_DONE);
            } else {
                SendEvent(Event.GAME_PLAYER_UPDATE_FAILED);
            }
        }

        @Override
        public void OnGameUpdated() {
            SendStatusToServer();
        }

        @Override
        public void onBoardDone() {
            Game game = m_GameController.getCurrentGame();
            String previousUniqueBoardId = game.getPreviousUniqueId();
            String tableId = game.GetTableID();
            String previousBoardNumber = String.valueOf(game.getPreviousBoard());

            BoardSyncFactory.getInstance().trackReceivedBoardDone(tableId, previousUniqueBoardId, previousBoardNumber);
        }

        @Override
        public void onBidUpdated() {
            SendEvent(Event.BID_UPDATED);
        }

        @Override
        public void onBoardStarted() {
            if (m_GameController.getPlayedBoard() == 0) {
                SendEvent(Event.SHOW_BEFORE_BOARD_COMMENTS);
            }

            SendEvent(Event.TEACHING_BOARD_STARTED);
            loadGameInfoIntoLoggers();

        }

        @Override
        public void onWaitForEject() {
            SendEvent(Event.TEACHING_EJECT_ONLY);
        }

        @Override
        public void onNewOpeningLead(String newOpening) {
            SendEvent(Event.LEAD_CONFIRM);
        }

        @Override
        public void onLeadSelectedButNotAcceptedYet() {
        }

        @Override
        public void onBidDoneButNotAcceptedYet() {
            SendEvent(Event.BID_SELECTED_NOT_ACCEPTED);
        }

        @Override
        public void onBidDoneButCanBeOverridden() {
            SendEvent(Event.BID_SELECTED_CAN_BE_OVER);
        }

        @Override
        public void onShowFinalResults() {
            SendEvent(Event.SHOW_FINAL_RESULTS);
        }

        @Override
        public void onLeadTeachCommentsNotShown() {
            SendEvent(Event.LEAD_SELECTED_NOT_ACCEPTED);
        }
        @Override
        public void onNeedSyncBoards() {
            SendEvent(Event.BATCH_NEED_SYNC_BOARDS);
        }

        @Override
        public void onRequestShowFinalResults() {
            SendEvent(Event.REQUEST_SHOW_FINAL_RESULTS);
        }

        @Override
        public void onBoardSync() {
            SendEvent(Event.BOARD_SYNC);
        }
        @Override
        public void onDealError(int errorCode) {
            SendEvent(Event.DEAL_ERROR_SHOW);
        }

        @Override
        public void onDealErrorHide() {
            SendEvent(Event.DEAL_ERROR_HIDE);
        }

        @Override
        public void onDealErrorReset(int errorCode) {
            SendEvent(Event.DEAL_ERROR_USER_CALL);
        }

        @Override
        public void onBoardAccepted() {
            SendEvent(Event.BOARD_ACCEPTED);
        }

        @Override
        public void onSetBoard() {
            SendEvent(Event.BOARD_SET);
        }

        @Override
        public void onPlayersUpdated() {
            SendEvent(Event.PLAYERS_UPDATED);
        }

        @Override
        public void onGetFinalResults() {
            SendEvent(Event.GET_FINAL_RESULTS);
        }
    };

    private List<String> tableIDs = new ArrayList<>();
    private long dealId;
    private final String NotSelectedTableText = "Not selected";
    private boolean mWaitDesc = false;
    private boolean mbRemoved = true;

    public boolean isShowSyncDialog = false;
    private boolean mIsSyncLater = false;

    private int mOfflineSensitive = 200;
    private Thread mRemoveThread = new Thread();
    private boolean mbOfflineMode = false;
    private boolean mbOfflineModeStop = false;
    private boolean mNotNeededOfflineMode = false;
    private int mRetryOfflineCount = 0;
    private int mRetryOfflineOldCount = 0;
    private final Runnable mStopOfflineModeByTime;
    private final Runnable mStopOfflineMode;

    /**
     * The callback shows two long toasts for a low battery and returns Unit.INSTANCE, as the
     * Kotlin function type requires.
     */
    private DealerBatteryManager batteryManager = new DealerBatteryManager((batteryPercent) -> {
        ToastHelper.showLong(SpinnerService.this, "Please add battery charger \nOnly " + batteryPercent + "% battery left");
        ToastHelper.showLong(SpinnerService.this, "Please add battery charger now");
        return Unit.INSTANCE;
    });

    private DealerManager dealerManager = new DealerManager();

    public SpinnerService() {
        // Assigned here because both fields are final. One stops offline mode with true, the other
        // with false.
        mStopOfflineModeByTime = () -> stopOfflineModeByTime(true);
        mStopOfflineMode = () -> stopOfflineModeByTime(false);
    }

    /**
     * Returns false with no controller or no current game. Team games never allow offline control.
     */
    public boolean isAllowedOfflineControl() {
        if (m_GameController == null) return false;
        if (m_GameController.getCurrentGame() == null) return false;
        return !m_GameController.getCurrentGame().isTeam();
    }

    /**
     * Returns an empty list when the key is missing or parsing throws.
     */
    public static List<SpinnerInfoSimplified> loadPreviousDealers(SharedPreferences m_SavePrefs) {
        String dealersStrJson = null;
        try {
            dealersStrJson = m_SavePrefs.getString("prev-dealers", null);
            if (dealersStrJson != null) {
                Gson gson = new Gson();
                return gson.fromJson(dealersStrJson, DealerManager.type);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }

    public static String getManufacturerSerialNumber() {
        String serial = "";
        try {
            // android.os.SystemProperties is a hidden class, reached by reflection. The result is
            // "" if the lookup throws and "unknown" if the property is unset.
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class, String.class);
            serial = (String) get.invoke(c, "ril.serialnumber", "unknown");
        } catch (Exception e) {
        }
        return serial;
    }

    public void saveCrash() {
        if (m_ControlServer != null) {
            File destination = new File(Environment.getExternalStorageDirectory(), "BridgeCrash");
            if (!destination.exists()) {
                return;
            }
            File[] list = destination.listFiles();
            if (list == null) return;
            if (list.length == 0) return;
            String lastCrash = "";
            DateFormat dateFormat = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");

            // lastCrash ends as the last name, in listFiles order, that matches the timestamp
            // pattern. Other files are skipped.
            for (File file : list) {
                String nameCrash = file.getName().replace(".log", "");
                if (nameCrash.matches("[0-9]{4}_[0-9]{2}_[0-9]{2}_[0-9]{2}_[0-9]{2}_[0-9]{2}")) {
                    lastCrash = file.getName();
                }
            }
            Logger.info("Sending " + lastCrash);
            final String finalLast = lastCrash;
            final File finalDestination = destination;

            m_ControlServer.saveCrash(finalLast, getVersionName(this), new SpinnerServer.CommandCallback() {
                @Override
                public void Succeeded(byte[] i_Data, int i_Id) {
                    // After a successful upload the file is deleted, with up to 10 attempts, and
                    // the method calls itself to send the next one. The recursion ends when the
                    // folder is empty or missing.
                    FileUtils.deleteFileWithAttempts(new File(finalDestination.getAbsolutePath() + "/" + finalLast), 10);
                    saveCrash();
                }

                @Override
                public boolean Failed(String exceptionText, String stackTrace) {
                    // A failure is only logged; no further upload is tried from here.
                    Logger.crit("Failed to send crash");
                    return false;
                }
            });
        }
    }

    public static String getVersionName(Context context) {
        String versionName = "";
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            // Drops one leading zero of a three-digit minor part: "1.023" becomes "1.23", while
            // "1.123" and "1.0.23" stay as they are. The result is "" if the package is not found.
            String[] szSplit = versionName.split("\\.");
            if (szSplit.length == 2 && szSplit[1].length() == 3 && szSplit[1].substring(0, 1).equals("0")) {
                versionName = szSplit[0] + "." + szSplit[1].substring(1);
            }
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return versionName;
    }

    public String prevDealersJson() {
        return prefs.getPreviousDealersStrJson();
    }

    public void saveLastDealer() {
        String currentDealer = GetCurrentSpinnerInfo().GetName();
        // Placeholder names are not kept as the last dealer.
        if (!currentDealer.equals("No current dealer") && !currentDealer.equals("VIRTUAL DEALER")) {
            lastDealer = new SpinnerInfoSimplified(GetCurrentSpinnerInfo());
            lastDealer.details = GetCurrentSpinnerInfo().getInfoForLastLeader();
        }
    }

    public void clearPreviousDealers() {
        dealerManager.emptyRecent();
        SetApplicationSettings();
    }

    public void removeLastDealer() {
        lastDealer = null;
        SetApplicationSettings();
    }

    public void clearDealersInRange() {
        m_SearchResults.clear();
        m_SpinnersInRangeList.clear();
        SendEvent(Event.SPINNERS_IN_RANGE_CHANGED);
    }


    @Override
    public void run() {
        // Clears any pending post of this runnable, so a later post leaves at most one queued.
        m_Handler.removeCallbacks(this);

        // readRemoteRssi needs API 18, JELLY_BEAN_MR2.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2)
            m_BluetoothGatt.readRemoteRssi();
    }
}
