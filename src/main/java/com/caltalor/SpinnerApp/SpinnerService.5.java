package com.caltalor.SpinnerApp;
import android.app.Service;
import android.bluetooth.BluetoothGatt;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import com.caltalor.SpinnerApp.dealer_settings.TableManager;
import com.caltalor.SpinnerApp.entities.AppConfig;
import com.caltalor.SpinnerApp.entities.AppStatus;
import com.caltalor.SpinnerApp.entities.StartupGameMode;
import com.caltalor.SpinnerApp.feature_controller.FeatureControllerHolder;
import com.caltalor.SpinnerApp.game_screen.BTState;
import com.caltalor.SpinnerApp.game_screen.Event;
import com.caltalor.bt_scanner.BTDeviceScanner;
import com.caltalor.connectiontest.LatencyMeasurer;
import com.caltalor.connectiontest.LatencyMeasurerProvider;
import com.caltalor.connectiontest.WifiSignalMeasurer;
import com.caltalor.logging.Logger;
import com.caltalor.utilities.FileUtils;
import com.caltalor.utilities.PreferencesHelper;
import com.caltalor.utilities.SettingsProvider;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SpinnerService extends Service implements Runnable {

    private BluetoothGatt m_BluetoothGatt;

    private void stopRSSIListening() {
        if (m_BluetoothGatt != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                m_BluetoothGatt.disconnect();
            }
        }
    }

    /******************************************************************************************/
    // CLASS VARIABLES
    /******************************************************************************************/

    private boolean mIsPlayingGame;

    // Common handler mainly to execute stuff in main thread
    Handler m_Handler = new Handler();

    // Spinner (dealer)
    public Spinner m_Spinner = new Spinner(GetNewTargetCom(""));

    // Control server connection
    private ControlServer m_ControlServer = new MasterControlServer(this, "");
    // Scanner to find spinners
    private BTDeviceScanner m_SpinnerScanner = GetNewDeviceScanner();

    // Holds the list of BT devices found
    private ArrayList<String> m_SearchResults =
            new ArrayList<String>();

    // Holds the list of found spinners and their signal strength
    private ArrayList<SpinnerInfo> m_SpinnersInRangeList =
            new ArrayList<SpinnerInfo>();

    // Number of dealer searches since search started
    private long m_SpinnerSearchCount = 0;

    // This object handles all the logic of the game including the state of the gambling table
    private GameController m_GameController = new GameController(m_Spinner, m_GameServer, this);

    // Current status from the server and the local spinner
    private AppStatus m_AppStatus = null;

    // Config settings from server.
    public AppConfig m_AppConfig = new AppConfig();

    // When set, a successful status reply reports the game connection problem as resolved
    public boolean reconnectRequested = false;
    // If we had trouble to reach the server
    private boolean m_ServerConnectionProblem = true;

    // Holds the name of the dealer. Updated when successful dealer connection.
    private String mDealerName = "";
    // Holds the last connected dealer bt address
    private String mDealerBT = "";

    // Use trial mode. Null means that it is not set.
    private Boolean mbUseTrialMode = null;
    // Counts how many times (when findme) to toggle display brightness
    private int m_StartAppFindMeFlashCounter = 0;

    private String m_SelectedSessionID = "";
    private String m_SelectedTableID = "";

    public int m_TablesAmount = 0;


    public void ConnectSpinner() {
        if (m_Spinner.GetInfo().IsConnected() || m_Spinner.GetInfo().IsConnecting()) {
            Logger.warn("Spinner connected or connecting");
            return;
        }

        if (mbUseTrialMode) {
            NewVirtualSpinner();
        } else {
            startDealerConnection(true);
        }
    }

    public void StopSpinnerSearch() {
        Logger.info("StopSpinnerSearch");

        if (m_SpinnerScanner.IsActive()) {
            m_SpinnerScanner.Stop();
        }
    }

    public boolean StartSpinnerSearch() {
        Logger.info("StartSpinnerSearch");

        if (GetBTState() != BTState.BT_ENABLED) {
            // not possible to start search when BT is not ready
            Logger.warn("BT not ready");
            return false;
        }

        if (GetSpinnerSearchInProgress()) {
            Logger.warn("Search already started");
            return false;
        }

        // Clear result list from any earlier search
        m_SearchResults.clear();
        m_SpinnersInRangeList.clear();
        SendEvent(Event.SPINNERS_IN_RANGE_CHANGED);
        if (m_SpinnerScanner.Start(m_BTDeviceScanCallback, 5 * 60 * 1000L)) {
            m_SpinnerSearchCount = 0;
            SendEvent(Event.SPINNER_SEARCH_STARTED);
        } else {
            Logger.warn("startDiscovery failed");
        }


        return GetSpinnerSearchInProgress();
    }

    public void NewSpinnerConnection(String MACAddress, String Name) {
        if (m_SpinnerScanner.IsActive()) {
            //Spinner is already chosen, so stop to scan
            m_SpinnerScanner.Stop();
        }

        for (SpinnerInfo mInfo : m_SpinnersInRangeList) {
            if (mInfo.m_BTMAC.compareToIgnoreCase(MACAddress) == 0) {
                m_SpinnersInRangeList.remove(mInfo);
                SendEvent(Event.SPINNERS_IN_RANGE_CHANGED);
                break;
            }

        }

        RemoveSpinner(true);
        m_Spinner.stop();
        m_Spinner = new Spinner(GetNewTargetCom(MACAddress), getDealerLogLevel());
        m_Spinner.SetEventCallBack(m_SpinnerEventCallback);
        m_Spinner.SetTempName(Name);

        startDealerConnection(true);
        mDealerName = m_Spinner.getName();
        mDealerBT = m_Spinner.GetBTMAC();
        SpinnerApp.get().setSpinnerService(this);
        PreferencesHelper.get(this).setTrialMode(false);

        Logger.info("NewSpinnerConnection");
        m_GameController.setDealer(m_Spinner);
        SetApplicationSettings();
    }

    public void NewVirtualSpinner() {
        if (m_SpinnerScanner.IsActive()) {
            m_SpinnerScanner.Stop();
        }

        RemoveSpinner(false);
        m_Spinner.stop();

        VirtualSpinner spinner = new VirtualSpinner(null);
        spinner.setControlServer(m_ControlServer);
        spinner.SetVirtualSpinnerCallback(new VirtualSpinner.VirtualSpinnerCallback() {
            @Override
            public void OnFindMe() {
                try {
                    Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
                    r.play();
                } catch (Exception e) {
                    Logger.exception(e);
                }
            }
        });

        PreferencesHelper.get(this).setTrialMode(true);
        m_Spinner = spinner;
        m_Spinner.SetEventCallBack(m_SpinnerEventCallback);
        m_Spinner.SetTempName("VIRTUAL DEALER");

        startDealerConnection(true);

        Logger.info("New virtual dealer");
        m_GameController.setDealer(m_Spinner);
        SetApplicationSettings();
        SendEvent(Event.CURRENT_SPINNER_CONNECTION_CHANGED);
    }

    public void connectSlaveSpinner() {
        if (m_SpinnerScanner.IsActive()) {
            m_SpinnerScanner.Stop();
        }

        SlaveSpinner spinner = new SlaveSpinner(null);
        spinner.setControlServer(m_ControlServer);
        spinner.setTableID(m_SelectedTableID);
        spinner.setGameController(m_GameController);
        m_Spinner.stop();

        m_Spinner = spinner;
        m_Spinner.SetEventCallBack(m_SpinnerEventCallback);
        m_Spinner.SetTempName("SlaveDealer");

        startDealerConnection(true);

        m_GameController.setDealer(m_Spinner);
        SetApplicationSettings();

    }

    public void NewSpinnerName(String newName) {
        if (m_Spinner.GetInfo().IsConnected()) {

            // change name in spinner
            m_Spinner.ChangeSpinnerName(newName);
        }
    }

    public GameController.JSInterface GetGameControllerJSIF() {
        return m_GameController.getJSInterface();
    }

    public GameController GetGameController() {
        return m_GameController;
    }


    public void FakeBoardPlayed() {
        SpinnerServer.CommandCallback CB = new SpinnerServer.CommandCallback()
        {
            @Override
            public void Succeeded(byte[] Reply, int NumArg)
            {
                String ResultMsg = "FakeBoardPlayed Succeeded";
                if (Reply.length > 0)
                    ResultMsg = SpinnerServer.ByteArray2String(Reply);

                InfoToUser(ResultMsg);
            }

            @Override
            public boolean Failed(String Reply, String ErrMsg) {
                String ResultMsg = "'FakeBoardPlayed' Failed: " + ErrMsg;
                InfoToUser(ResultMsg);

                return false;
            }
        };

        m_ControlServer.FakeBoardPlayed(m_SelectedTableID, CB);
    }

    private List<String> tableIDs = new ArrayList<>();
    private JSONArray m_SessionsList = null;

    public void clearUsedTables(){
        tableIDs.clear();
    }
    public boolean linkToFreeTable() {
        boolean result = false;

        try {
            buildterationCounter:
            for (int i = 0; i < m_SessionsList.length(); i++) {
                JSONObject session = m_SessionsList.getJSONObject(i);
                String id = session.optString("ID", "");

                if (id.equals(GetSessionSelection())) {
                    TableManager tableManager = TableManager.fromJson(session.toString());
                    tableIDs.add(GetTableSelection());
                    String freeTable = tableManager.getFreeTable(tableIDs);
                    if(!freeTable.isEmpty()){
                        SetTableSelection(freeTable);
                        result = true;
                    }
                    break buildterationCounter;
                }
            }

        } catch (JSONException e) {
            clearUsedTables();
            m_SessionsList = new JSONArray();
            Logger.crit("JSONException: " + e.toString());
        }
        return result;
    }
    public int getNumberOfTables() {
        int numberOfTables = 0;
            numberOfTables = m_TablesAmount;
        return numberOfTables;
    }



    public int GetServerConnectionRanking() {
        AppStatus mAppStatus = getAppStatus();
        return mAppStatus.LastStatusTime;
    }



    public String GetServerStatusString() {
        // Status text depends on the number of commands waiting in the queue
        String RetValue = "Busy";
        int CommandCount = m_ControlServer.CommandsInQueue();

        switch (CommandCount) {
            case 0:
                RetValue = "";
                break;
            case 1:
                RetValue = "Working.";
                break;
            case 2:
                RetValue = "Working..";
                break;
            case 3:
                RetValue = "Working...";
                break;
            case 4:
                RetValue = "Working....";
                break;
            case 5:
                RetValue = "Working.....";
                break;
        }


        return RetValue;
    }

    public String GetResultsUrl() {
        String base = "file:///android_asset/www/results.html";
        String full = base + "?SessionID=" + m_SelectedSessionID;
        full += "#page-board";

        Logger.dev("GetResultsUrl: " + full);

        return full;
    }

    private void NewAppConfig() {
        Logger.info("New config  " + m_AppConfig.getConfigID());

        if(m_AppConfig.isLogFlush()){
            ForceNewLogFile();

            if (m_Spinner != null) {
                m_Spinner.ForceNewLogFile();
            }

            m_AppConfig.setLogFlush(false);
        }

        getAppStatus().AppDownload = m_ControlServer.IsAppDownloadInQueue();
        checkIfThereIsNewVersion();

        if(m_AppConfig.isFindMe()) {
            StartAppFindMe();
            m_AppConfig.setFindMe(false);
        }

        if(m_AppConfig.getMachineStat()) {
            if (m_Spinner != null && m_Spinner.GetInfo().IsConnected()) {
                m_Spinner.GetMachineStat();
            }
            m_AppConfig.setMachineStat(false);
        }

        if(m_AppConfig.getTestInterval()>0) {
            if (!TestIntervalActive())
                StartTestInterval(m_AppConfig.getTestInterval());
        } else {
            if (TestIntervalActive())
                StopTestInterval();
        }
    }

    public void checkIfThereIsNewVersion() {
        if (m_AppConfig.isAppUpdate() && !getAppStatus().AppUpdateReady && !getAppStatus().AppDownload) {
            SpinnerServer.CommandCallback CB = new SpinnerServer.CommandCallback() {

                @Override
                public void Succeeded(byte[] Reply, int NumArg) {
                    getAppStatus().AppDownload = false;
                    if (Reply.length == 0) {
                        Logger.warn("No data in reply");
                    } else {
                        Logger.info("Got new app file, size: " + Reply.length);
                        try {
                            File apkFile = new File(FileUtils.DOWNLOADS_FOLDER, "DealerAndroidApp.apk");
                            FileOutputStream fos = new FileOutputStream(apkFile);
                            fos.write(Reply);
                            fos.close();
                            Logger.info("Apk file saved to " + apkFile.toString());

                            getAppStatus().AppUpdateReady = true;
                            SendEvent(Event.APPUPDATE_CHANGE);

                        } catch (IOException e) {
                            Logger.crit("ERROR: " + e);
                            getAppStatus().AppUpdateReady = false;
                            SendEvent(Event.APPUPDATE_CHANGE);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                }

                @Override
                public boolean Failed(String Reply, String ErrMsg) {
                    getAppStatus().AppDownload = false;
                    boolean Retry = false;
                    Logger.warn("AppDownload Failed: " + ErrMsg);
                    return Retry;
                }
            };

            Logger.dev("AppDownload START");
            m_ControlServer.AppDownload(CB);
            getAppStatus().AppDownload = true;
        }
    }


    private void StartAppFindMe() {
        // Locate the dealer and flash the display brightness

        locateDealer();

        if (m_StartAppFindMeFlashCounter != 0)
            return;

        Logger.info("StartAppFindMe");
        m_StartAppFindMeFlashCounter = 10;

        Runnable r = new Runnable() {
            @Override
            public void run() {
                m_Handler.removeCallbacks(this);

                try {
                    if (m_StartAppFindMeFlashCounter > 0) {
                        m_StartAppFindMeFlashCounter--;

                        // Toggle screen brightness
                        if (m_StartAppFindMeFlashCounter % 2 == 0)
                            SetDisplayBrightness(100);
                        else
                            SetDisplayBrightness(10);

                        if (!m_Handler.postAtTime(this, SystemClock.uptimeMillis() + 800)) {
                            Logger.warn("postAtTime failed");
                        }
                    } else {
                        setDefaultDisplayBrightness();

                        m_StartAppFindMeFlashCounter = 0;
                    }
                } catch (Exception e) {
                    Logger.dev("Exception " + e.getMessage());
                }

            }

        };

        m_Handler.post(r);
    }

    private void DoServerConnectionStats() {
        int Ms = (int) m_ControlServer.GetLastExecutionTime();

        getAppStatus().LastStatusTime = Ms;

        SendEvent(Event.SERVER_INFO_CHANGED);
    }

    public boolean IsServerConnectionOk() {
        return !m_ServerConnectionProblem;
    }

    public boolean isInternetConnectionOk() {
        return getAppStatus().internetLatency != -1;
    }


    LatencyMeasurer latencyMeasurer = LatencyMeasurerProvider.getGoogleMeasurer();
    WifiSignalMeasurer wifiMeasurer;

    private void SendStatusToServer() {
        if (latencyMeasurer != null) {
            latencyMeasurer.measure(new LatencyMeasurer.Callback() {
                @Override
                public void onMeasured(int latency, String host) {
                    if (latency != -1) {
                        Logger.info(host + " latency: " + latency);
                        SpinnerService.this.getAppStatus().internetLatency = latency;
                        m_GameController.updateUserInfo(m_AppStatus, true);
                        if (latency > AppConfig.Companion.getLATENCY()) {
                            SendEvent(Event.HIGH_LATENCY);
                        }
                    }
                }

                @Override
                public void onError(String error) {
                    getAppStatus().internetLatency = -1;
                    m_GameController.updateUserInfo(m_AppStatus, true);
                }

            });
        }

        if (isOfflineMode() && mIsPlayingGame) {
            return;
        }
        // Start update of status to server and get a config.

        SpinnerServer.CommandCallback CB = new SpinnerServer.CommandCallback() {
            @Override
            public void Succeeded(byte[] Reply, int NumArg) {
                DoServerConnectionStats();
                if (reconnectRequested) {
                    SendEvent(Event.GAME_CON_PROBLEM_RESOLVED);
                }

                if(m_ServerConnectionProblem) {
                    Logger.info("Server connection problem resolved");
                    m_ServerConnectionProblem = false;
                    SendEvent(Event.SERVER_CON_CHANGE);
                }
                // Read command content to a AppConfig class.
                if (Reply.length == 0) {
                    Logger.warn("No Config in reply");
                } else {
                    int featureOfDealer = FeatureControllerHolder.INSTANCE.getFeatureConfig().getFeatureOfDealer();
                    boolean blocked = m_AppConfig.getBlocked();
                    if (!m_AppConfig.fromString(SpinnerServer.ByteArray2String(Reply))) {
                        Logger.warn("Error reading App config");
                    } else {
                        if (FeatureControllerHolder.INSTANCE.getFeatureConfig().getFeatureOfDealer() != featureOfDealer) {
                            if (m_Spinner.isConnected()) {
                                m_Spinner.setFeaturesEnable(FeatureControllerHolder.INSTANCE);
                            }
                        }
                        initFastLogFeature();
                        initLatencyMeasurer();
                        initWifiMeasurer();
                        m_Spinner.setLogLevel(m_AppConfig.getLogLevelDealer());
                        Logger.initLogLevelsFrom(m_AppConfig);

                        // Show the server message if one is set
                        if (!TextUtils.isEmpty(m_AppConfig.getMessage()))
                            SendEvent(Event.MESSAGE);

                        long ServerTime = m_AppConfig.getServerTimestamp();
                        if (ServerTime != 0) {
                            long Tdiff = CurrentServerTimeStamp() - ServerTime;

                            // Resync server time when unset or drifted too far
                            if (CurrentServerTimeStamp() == 0 || Math.abs(Tdiff) > 300) {
                                Logger.info("SERVER TIME DIFF: " + Tdiff);

                                Logger.setTimezoneUTC();
                                SetServerTimeStamp(ServerTime);

                                Logger.info("NEW SERVER TIME " + CurrentServerTimeStamp());
                            }
                        }

                        SendEvent(Event.MASTER_UI_CHANGED);

                        if (getAppStatus().ConfigIDAck != m_AppConfig.getConfigID()) {
                            // New config ID from server: acknowledge it, apply it and report back
                            getAppStatus().ConfigIDAck = m_AppConfig.getConfigID();

                            NewAppConfig();

                            SendStatusToServer();

                        }

                        if (blocked != m_AppConfig.getBlocked()) {
                            SendEvent(Event.BlockedChanged);
                        }
                    }
                }
                SendEvent(Event.INFOSTRING_CHANGE);
            }

            @Override
            public boolean Failed(String Reply, String ErrMsg) {
                onFailed();


                if(mIsPlayingGame){
                    m_GameController.GameCommandFailed();
                }

                boolean Retry = true;

                if (m_ControlServer instanceof OfflineControlServer){
                    FeatureControllerHolder.INSTANCE.getFeatureConfig().setFeatureOfDealer(0);
                    m_Spinner.setFeaturesEnable(FeatureControllerHolder.INSTANCE);
                }

                return Retry;
            }
        };

        // When forever retry, we may have a "queue" of "SendStatus"
        // Try to make sure we bring the number of SendStatus command to the server down

        if (m_ControlServer.CountSendStatusInQueue() > 5) {
            Logger.warn("Skipping send status!");
            return;
        }

        boolean status = m_Spinner.IsStatusValid();
        getAppStatus().SpinnerStatusValid = status;
        getAppStatus().SpinnerConn = m_Spinner.GetInfo().GetConnectionStatus();

        ReadBatteryStatus();
        if (getAppStatus().AppVersion.isEmpty())
            getAppStatus().AppVersion = getVersionName(this);

        if (getAppStatus().AppVersionCode == 0)
            getAppStatus().AppVersionCode = this.getVersionCode();

        getAppStatus().brightness = SettingsProvider.getBrightness(this);
        getAppStatus().isAutoBrightness = SettingsProvider.isAutoBrightness(this);
        if(SettingsProvider.getInactiveScreenTimeout(this) != 0) {
            getAppStatus().inactiveTimeout = SettingsProvider.getInactiveScreenTimeout(this);
        }
        getAppStatus().ConInfo = m_ControlServer.GetConnectionInfo();

        if (isUseOnlyOnline())
            getAppStatus().startupGameMode = isTrialMode() ? StartupGameMode.TrialOnline : StartupGameMode.Online;
        else
            getAppStatus().startupGameMode = isTrialMode() ? StartupGameMode.TrialOnOffline : StartupGameMode.OnOffline;

        getAppStatus().SetGameStatus(BuildGameStatus());
        getAppStatus().setUIState(m_GameController.getUIState().getNum());
        try {
            JSONObject table = getLinkedTable();
            getAppStatus().setTableId(table.optString("ID"));
        } catch (Throwable t) {
        }

        m_ControlServer.SendStatus(m_Spinner.GetInfo().m_Status, m_AppStatus.ToJSON(), CB);
        getAppStatus().wifiStrength = wifiMeasurer.measure();


        m_GameController.updateUserInfo(m_AppStatus, false);


        // Restart the dealer connection if a timeout was detected
        if (m_Spinner.isTimeoutBySendStatus()) {
            m_Spinner.start();
        }

        if (getAppStatus().wifiStrength <= 50) {
            SendEvent(Event.LOW_WIFI_SIGNAL);
        }


        SendEvent(Event.SERVER_INFO_CHANGED);
    }


}
