package com.caltalor.SpinnerApp;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.RequiresApi;
import android.util.Log;
import com.caltalor.ServerTargetControllerAsync;
import com.caltalor.SpinnerApp.cache.CacheController;
import com.caltalor.SpinnerApp.dealer_settings.SpinnerInfoSimplified;
import com.caltalor.SpinnerApp.dealerinactivity.DealerInactivityDeterminer;
import com.caltalor.SpinnerApp.entities.AppConfig;
import com.caltalor.SpinnerApp.entities.AppStatus;
import com.caltalor.SpinnerApp.feature_controller.FeatureControllerHolder;
import com.caltalor.SpinnerApp.game_screen.BTState;
import com.caltalor.SpinnerApp.game_screen.Event;
import com.caltalor.WarningCallback;
import com.caltalor.bt_scanner.BTDeviceScanner;
import com.caltalor.connectiontest.LatencyMeasurer;
import com.caltalor.connectiontest.LatencyMeasurerProvider;
import com.caltalor.connectiontest.WifiMeasurerProvider;
import com.caltalor.connectiontest.WifiSignalMeasurer;
import com.caltalor.logging.Logger;
import com.caltalor.utilities.BoardSyncFactory;
import com.caltalor.utilities.DeviceId;
import com.caltalor.utilities.PreferencesHelper;
import com.caltalor.utilities.SettingsProvider;
import com.caltalor.utilities.utils;
import java.io.File;
import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;
import org.json.JSONObject;

/**
 * Bound service that owns the current dealer, the game controller, the device scanner and the
 * in-range list. The service itself is the Runnable posted 3 s after each RSSI read.
 */
public class SpinnerService extends Service implements Runnable {
    public static final String[] BT_MAC_PREFIX = {"00:1E:C0:","04:91:62","E8:EB:1B"};

    private static boolean abe = true;
    BluetoothAdapter m_BluetoothAdapter;
    private BluetoothGatt m_BluetoothGatt;
    private SpinnerInfoSimplified preferredSpinner;
    private PreferencesHelper prefs;
    private final IBinder mBinder = new LocalBinder();
    LatencyMeasurer latencyMeasurer = LatencyMeasurerProvider.getGoogleMeasurer();
    Handler m_Handler = new Handler();
    /**
     * Field initialisers run in textual order, so m_Spinner must stay above m_GameController and
     * m_GameController above m_VirtualPlayer, or they would receive null.
     */
    public Spinner m_Spinner = new Spinner(GetNewTargetCom(""));
    private BTDeviceScanner m_SpinnerScanner = GetNewDeviceScanner();
    private ArrayList<String> m_SearchResults = new ArrayList<>();
    private ArrayList<SpinnerInfo> m_SpinnersInRangeList = new ArrayList<>();
    private long m_SpinnerSearchCount = 0;
    private GameController m_GameController = new GameController(m_Spinner, m_GameServer, this);
    private File m_LogFilePath = null;
    private File DEALER_LOG_PATH = null;
    private AppStatus m_AppStatus = null;
    private String UidStr = "";
    private boolean m_ServerConnectionProblem = true;
    private VirtualPlayer m_VirtualPlayer = new VirtualPlayer(m_GameController);
    private String currentRSSI = "";
    private boolean isMasterSlave = false;
    private BTState m_BTState = BTState.INIT;
    private Spinner m_SpinnerToVerify = null;
    private ArrayList<EventCallback> m_EventCallbackList = new ArrayList<>();
    private String m_SelectedTableID = "";
    private DealerInactivityDeterminer inactivityDeterminer;

    private void updateGameController(){
        m_GameController.reset();
    }

    WifiSignalMeasurer wifiMeasurer;
    private void initWifiMeasurer() {
        wifiMeasurer = WifiMeasurerProvider.get(FeatureControllerHolder.INSTANCE.getFeatureConfig().isCommunicationQualityEnabled(), getApplication());
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void startRSSIListener() {
        if(m_BluetoothAdapter != null) {
            m_BluetoothGatt = m_BluetoothAdapter.getRemoteDevice(m_Spinner.GetBTMAC()).
                    connectGatt(getApplicationContext(), false, new BluetoothGattCallback() {
                        @Override
                        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                            super.onConnectionStateChange(gatt, status, newState);
                            // Any connection change cancels the pending poll; only a completed
                            // RSSI read schedules the next one.
                            m_Handler.removeCallbacks(SpinnerService.this);
                            if (newState == BluetoothProfile.STATE_CONNECTED) {
                                m_BluetoothGatt.readRemoteRssi();
                            }
                        }

                        @Override
                        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {

                            String deviceAddress = gatt.getDevice().getAddress();
                            // Readings from any other device are ignored; the MAC comparison
                            // ignores case.
                            if (m_Spinner != null && m_Spinner.GetBTMAC().compareToIgnoreCase(deviceAddress) == 0) {
                                getAppStatus().btRssi = rssi;
                                currentRSSI = String.valueOf(rssi);
                                Intent intent = new Intent("action-rssi-signal-receiving");
                                intent.putExtra("extra-rssi-signal-receiving", rssi);
                                sendBroadcast(intent);
                            }
                            // Rescheduled whatever the status or device, so polling continues
                            // every 3 s (3 * 1000 ms) until a connection state change removes it.
                            m_Handler.postDelayed(SpinnerService.this, 3 * 1000);
                        }
                    });
        }
    }

    @Override
    public void onCreate() {
        // From API 26 a started service must enter the foreground soon after starting;
        // onStartCommand repeats this.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startCustomForeground();
        }

        Logger.initCommunicationLog();

        initWifiMeasurer();

        inactivityDeterminer = new DealerInactivityDeterminer(
                m_Spinner,
                dealerIsInactivity -> {
                    setShouldSendLog(dealerIsInactivity);
                    setIsPlayingGame(!dealerIsInactivity);
                    Log.d(DealerInactivityDeterminer.class.getName(), "is inactivity: " + dealerIsInactivity);
                    return null;
                }
        );

        m_LogFilePath = utils.CheckAndCreateDir(new File(getFilesDir() + "/applog"));

        ServerTargetControllerAsync.Companion.setWarningCallback(new WarningCallback() {
            @Override
            public void run(int code, @NotNull byte[] data) {
                // Warnings are dropped unless a game is being played.
                if(SpinnerService.this.isPlayingGame()){
                    m_GameController.onWarning(code, data);
                }
            }
        });

        // The cache root is set before any game can read the batch cache.
        CacheController.INSTANCE.setRoot(utils.CheckAndCreateDir(new File(getFilesDir() + "/batch_cache")));
        CacheController.INSTANCE.setCurrentID("");

        DEALER_LOG_PATH = utils.CheckAndCreateDir(new File(getFilesDir() + "/spinnerlog"));

        // Runs after both log directories have been created.
        HandleLogFile();

        Logger.info("App version: " + getVersionName(this) + " Code: " + getVersionCode());

        prefs = PreferencesHelper.get(this);
        prefs.registerOnSharedPreferenceChangeListener(m_SharedPreferencesListener);

        // Stays null if no BluetoothManager is available; onStartCommand then reports
        // NO_BT_ADAPTER unless emulating.
        m_BluetoothAdapter = null;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
            BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (manager != null)
                m_BluetoothAdapter = manager.getAdapter();
        } else {
            m_BluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }

        m_ServerConnectionProblem = true;

        m_GameController.SetEventCallback(m_GameEventCallback);

        UidStr = DeviceId.get(this);
        Logger.setTabletId(UidStr);
        // m_AppStatus is null until here; the RSSI callback and onStartCommand rely on onCreate
        // having run.
        m_AppStatus = new AppStatus(UidStr);
        getAppStatus().SerialNumber = getManufacturerSerialNumber();

        m_Spinner.SetEventCallBack(m_SpinnerEventCallback);

        m_Handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Deferred 1 s after creation; removing itself leaves nothing queued.
                m_Handler.removeCallbacks(this);
                saveCrash();
            }
        }, 1000);

        m_VirtualPlayer.setPlayCallback(new Runnable() {
            @Override
            public void run() {
                SendEvent(Event.VIRTUAL_PLAYER_EVENT);
            }
        });

        registerReceiver(m_BroadcastReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));

        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

        registerReceiver(adapterStateChangeReceiver, filter);

        GetApplicationSettings();

        if (AppConfig.Companion.isDealerVersion()) ReadSpinnerFwImageCRC();

        m_Handler.post(initialAction);
        m_Handler.post(successOfDealing);

        m_Handler.post(LogAction);
        m_Handler.post(TickInterval);

        m_Handler.post(writeStat);

        setDefaultDisplayBrightness();
        SettingsProvider.registerBrightnessChangeObserver(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.dev("Starting the main SpinnerService");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startCustomForeground();
        }

        // Maps adapter presence, BLE support and the enabled state to a BTState; in emulate mode a
        // missing adapter leaves the state unchanged.
        if (m_BluetoothAdapter == null) {
            if (!getAppStatus().isEmulate()) {
                SetBTState(BTState.NO_BT_ADAPTER);
            }
        } else {
            if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                SetBTState(BTState.NO_BTLE_ADAPTER);
            } else {
                if (m_BluetoothAdapter.isEnabled()) {
                    SetBTState(BTState.BT_ENABLED);
                } else {
                    SetBTState(BTState.BT_DISABLED);
                }
            }
        }

        // The system does not recreate the service after killing it unless it is started again.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        Logger.dev("onBind");
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Logger.dev("onUnbind");

        // Returning false means onRebind is not called; later binds go through onBind.
        return false;
    }

    @Override
    public void onRebind(Intent intent) {
        Logger.dev("onRebind");
    }

    @Override
    public void onDestroy() {
        Logger.dev("onDestroy");
        Logger.closeOutputFiles();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            stopForeground(STOP_FOREGROUND_REMOVE | STOP_FOREGROUND_DETACH);
        }

        m_Handler.removeCallbacks(TestIntervalAction);
        m_Handler.removeCallbacks(initialAction);
        m_Handler.removeCallbacks(LogAction);
        m_Handler.removeCallbacks(TickInterval);
        m_Handler.removeCallbacks(writeStat);

        if (m_SpinnerScanner.IsActive())
            m_SpinnerScanner.Stop();

        // unregisterReceiver throws if the receiver was never registered, so this assumes onCreate
        // completed.
        unregisterReceiver(m_BroadcastReceiver);
        unregisterReceiver(adapterStateChangeReceiver);

        // Saved before the dealer is disconnected below.
        saveLastDealer();

        DisconnectSpinner();

        m_GameController.stopSync();

        // A virtual dealer is reset before its async work is stopped.
        if (m_Spinner instanceof VirtualSpinner) {
            m_Spinner.Reset();
        }

        m_Spinner.stopAsync();
        SetApplicationSettings();

        SettingsProvider.unregisterBrightnessChangeObserver(this);

        latencyMeasurer.stop();
        super.onDestroy();
        super.onDestroy();
    }

    private void StartSearchVerify() {
        if (m_SpinnerToVerify != null) return;

        Logger.dev("StartSearchVerify: " + m_SearchResults.size());
        // With nothing queued, the search is reported done only if the scanner has stopped;
        // otherwise new results will restart verification.
        if (m_SearchResults.size() == 0) {
            if (!m_SpinnerScanner.IsActive()) {
                SendEvent(Event.SPINNER_SEARCH_DONE);
            }
            return;
        }

        if (m_SpinnerToVerify != null) {
            m_SpinnerToVerify.stop();
        }
        // Takes the oldest queued MAC; results are verified one at a time, and the guard above
        // keeps a second verification from starting.
        m_SpinnerToVerify = new Spinner(GetNewTargetCom(m_SearchResults.get(0)), getDealerLogLevel());
        m_SearchResults.remove(0);

        m_SpinnerToVerify.SetEventCallBack(m_SpinnerToVerifyCallback);
        startDealerConnection(false);
        // If no verification result arrives within 15 s, SpinnerVerifyTimeoutAction runs.
        m_Handler.postDelayed((SpinnerVerifyTimeoutAction), 15000);
    }

    private void OnSearchVerifyDone(boolean bVerified) {
        if (m_SpinnerToVerify == null) {
            return;
        }

        m_Handler.removeCallbacks(SpinnerVerifyTimeoutAction);

        if (bVerified) {
            AddSpinnerInRange(m_SpinnerToVerify.GetInfo());
        }

        stopRSSIListening();
        m_SpinnerToVerify.stop();
        m_SpinnerToVerify.CloseConnection();
        m_SpinnerToVerify = null;
        // Waits 1 s before verifying the next queued device.
        m_Handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                m_Handler.removeCallbacks(this);
                StartSearchVerify();
            }
        }, 1000);
    }

    /**
     * Entries match on MAC ignoring case; a match replaces the stored info.
     */
    private synchronized void AddSpinnerInRange(SpinnerInfo newInfo) {
        boolean bMatchFound = false;
        for (int i = 0; i < m_SpinnersInRangeList.size(); i++) {
            if (m_SpinnersInRangeList.get(i).m_BTMAC.compareToIgnoreCase(newInfo.m_BTMAC) == 0) {
                m_SpinnersInRangeList.set(i, newInfo);
                // Counts only re-sightings of a known MAC; a first sighting is appended without
                // counting.
                m_SpinnerSearchCount++;
                bMatchFound = true;
                SendEvent(Event.SPINNERS_IN_RANGE_CHANGED);
                break;
            }
        }

        if (!bMatchFound) {
            m_SpinnersInRangeList.add(newInfo);
            SendEvent(Event.SPINNERS_IN_RANGE_CHANGED);
        }
    }

    private void SendEvent(Event event) {
        Event eventToSend = event;

        // Callbacks are invoked in registration order on the caller's thread.
        for (int i = 0; i < m_EventCallbackList.size(); i++) {
            m_EventCallbackList.get(i).OnNewEvent(eventToSend);
        }
    }

    private void OnNewDeviceScanned(String BTMAC, BTDeviceScanner.DeviceInfo info) {
        if (m_Spinner.GetBTMAC().compareToIgnoreCase(BTMAC) == 0) {
            Logger.dev("This is our current spinner");
        } else {
            // Do we already have this device
            if (m_SearchResults.indexOf(BTMAC) == -1) {
                Logger.dev("Added to search results " + BTMAC);
                m_SearchResults.add(BTMAC);

                String name = "";

                int data = info.GetData();

                if (data != -1) {
                    // Eight upper-case hex digits, e.g. 255 gives "Dealer 000000FF"; -1 means the
                    // advertisement carried no data.
                    name = "Dealer " + String.format("%08X", data);
                } else {
                    name = "Dealer (please update firmware)";
                }

                SpinnerInfo newInfo = new SpinnerInfo(m_Spinner, name);
                newInfo.m_BTMAC = BTMAC;
                // Listed in range right away, before verification replaces the entry.
                AddSpinnerInRange(newInfo);
            }
        }
    }

    public interface EventCallback {
        void OnNewEvent(Event eEvent);
    }

    public void UnregisterEventCallback(EventCallback EventCallback) {
        if (EventCallback == null) {
            Logger.warn("callback was null");
            return;
        }
        boolean removed = m_EventCallbackList.remove(EventCallback);
        if (!removed) {
            Logger.warn("Removed callback failed: "+EventCallback);
        }
        Logger.dev("UnregisterEventCallback ("+m_EventCallbackList.size()+"): "+EventCallback);
    }

    public void RegisterEventCallback(EventCallback EventCallback) {
        if (EventCallback == null) {
            Logger.warn("callback was null");
            return;
        }
        // Removing first keeps each callback in the list once and moves a re-registered one to the
        // end.
        m_EventCallbackList.remove(EventCallback);

        m_EventCallbackList.add(EventCallback);
        Logger.dev("Registered SpinnerService event callback");
    }

    public BTState GetBTState() {
        return m_BTState;
    }

    public boolean IsGameActive() {
        return m_GameController != null && m_GameController.GetGameState() != GameController.GameState.GS_NO_GAME;
    }

    public GameController getGameController() {
        return m_GameController;
    }

    public JSONObject BuildGameStatus() {
        if (m_GameController == null) {
            return null;
        }

        if (!IsGameActive())
            return null;

        return m_GameController.BuildGameStatusJSON();
    }

    public JSONObject buildDealingStatus() {
        return BoardSyncFactory.getInstance().buildDealingStatusJSON();
    }

    public GameController.GameState GetGameState() {
        return m_GameController.GetGameState();
    }

    public GameController.GameError GetGameError() {
        return m_GameController.GetGameError();
    }

    public String getGameErrorMessage() {
        return m_GameController.getGameErrorMessage();
    }

    public boolean IsTournamentTableSetupDone() {
        return !m_SelectedTableID.isEmpty();
    }

    private boolean mbOfflineMode;

    public boolean StartNewGame(boolean bFromUser,
                                GameController.IStartNewGameCallback callback,
                                boolean isSpecialGame) {
        // A non-user start on a master/slave setup skips game setup and reports success at once.
        if (!bFromUser && isMasterSlave) {
            if (callback != null) callback.onSuccess();
            return true;
        }

        // status flag 4: dealer is in test mode
        if (((m_Spinner.Info.m_Status.Flags.get() & 4L) != 0) && bFromUser) {
            m_Spinner.SetTestMode(false);
        }

        m_GameController.setHistoryBuilding(false);

        setDefaultDisplayBrightness();

        Logger.info("(GP) StartNewGame TableID: " + m_SelectedTableID);
        mbOfflineMode = false;

        if(SpinnerService.this.isBatchModeEnabled()) {
            SpinnerService.this.useOnline(false);
        }

        if(SpinnerService.this.isUseOnlyOnline()){
            SpinnerService.this.useOnline(true);
            SpinnerService.this.useGameFromCache(false);
        }else{
            if (SpinnerService.this.IsServerConnectionOk()) {
                SpinnerService.this.useOnline(true);
                // Only-online forces the server; otherwise the server is used when the connection
                // is OK, and the game cache when it is not.
                SpinnerService.this.useGameFromCache(false);
            } else {
                SpinnerService.this.useOnline(false);
                SpinnerService.this.useGameFromCache(true);
            }
        }


        return m_GameController.StartGameSetup(bFromUser, callback, m_SelectedTableID, false, isSpecialGame);
    }

    private void setDefaultDisplayBrightness() {
        this.setupBrightness();
    }

    public void StopGame() {
        m_GameController.StopGame();
    }

    private boolean isOurDevice(String mac){
        // Prefixes are compared against the upper-cased address with startsWith, so the table
        // entries must be upper case.
        mac = mac.toUpperCase();
        for(String pref : BT_MAC_PREFIX){
            if(mac.startsWith(pref)){
                return true;
            }
        }
        return false;
    }

    /**
     * Clears the caller's list, then copies only devices with a listed MAC prefix, keeping the
     * first entry for each MAC (ignoring case).
     */
    public void GetSpinnersInRangeList(ArrayList<SpinnerInfo> spinnerInfoArrayList) {
        spinnerInfoArrayList.clear();

        for (SpinnerInfo e : m_SpinnersInRangeList) {
            if (!isOurDevice(e.m_BTMAC.toUpperCase())){
                continue;
            }
            boolean exist = false;

            if (spinnerInfoArrayList.size() > 0) {
                for (SpinnerInfo counted : spinnerInfoArrayList) {
                    if (e.m_BTMAC.equalsIgnoreCase(counted.m_BTMAC)) {
                        exist = true;
                        break;
                    }
                }
                if (!exist) {
                    spinnerInfoArrayList.add(e);
                }
            } else {
                spinnerInfoArrayList.add(e);
            }
        }
    }

    public SpinnerInfo GetCurrentSpinnerInfo() {
        // The info is updated with connection time, RSSI and preferred flag before being returned.
        SpinnerInfo inf = m_Spinner.GetInfo();
        inf.trackConnectingTime(m_Spinner.getConnectedTime());
        inf.rssi = currentRSSI;


        SpinnerInfoSimplified preferred = this.preferredSpinner;
        // With no preferred dealer, or different IDs, the dealer is marked not preferred.
        inf.setPreferred(preferred != null && preferred.getId().equals(inf.GetSpinnerID()));

        return inf;
    }

    public long GetSpinnerSearchCount() {
        return m_SpinnerSearchCount;
    }

    public boolean GetSpinnerSearchInProgress() {
        return m_SpinnerScanner.IsActive();
    }

    public void Test() {
        // Each call alternates between passing true and false; the flag is static, so it is shared
        // across service instances.
        m_Spinner.SuspendLog(abe);
        abe = !abe;
    }

    public void enableTestMode() {
        m_Spinner.SetTestMode(true);
    }

    public void disableTestMode() {
        m_Spinner.SetTestMode(false);
    }

    public void ejectPower(short power) {
        m_Spinner.SetEjectPower(power);
    }

    public void getEjectPower() {
        m_Spinner.GetEjectPower();
    }

    public void Calib(byte index) {
        m_Spinner.Calib(index);
    }

    public void reset() {
        m_Spinner.Reset();
    }

    public void MotorTest() {
        m_Spinner.MotorTest();
    }

    public void EjectCard() {
        m_Spinner.EjectSingleCard();
    }

    public void AllLedsOn() {
        m_Spinner.AllLEDsOn();
    }

    public void reboot() {
        m_Spinner.reboot();
    }

    public void turnOff() {
        m_Spinner.turnOff();
    }

    public void shutDown() {
        m_Spinner.shutDown2();
    }

    public void hardReboot() {
        m_Spinner.hardReboot();
    }

    public void runProgram(short index) {
        m_Spinner.runProgram(index);
    }

    public void randomDeal() {
        m_Spinner.randomDeal();
    }

    public boolean locateDealer() {
        if (m_Spinner == null) return false;

        // Short-circuits so the locate command is sent only to a connected, in-range dealer.
        return m_Spinner.GetInfo().IsConnected() &&
                !m_Spinner.GetInfo().IsOutOfRange() &&
                m_Spinner.locate();
    }

    public boolean SetSpinnerLEDBrightness(short level) {
        return m_Spinner.SetLEDBrightness(level);
    }

    public void RemoveSpinner(boolean reconnectionAllowed) {
        SpinnerInfo oldSpinnerInfo = null;
        // Only a connected dealer is put back into the in-range list afterwards.
        if (m_Spinner.GetInfo().IsConnected())
            oldSpinnerInfo = m_Spinner.GetInfo();

        if (m_Spinner instanceof VirtualSpinner) {
            Logger.crit("SetApplicationSettings remove virtual");
            // A virtual dealer is never put back into the in-range list.
            oldSpinnerInfo = null;
        }

        // Detached before closing so the teardown sends no events to this service.
        m_Spinner.SetEventCallBack(null);

        stopRSSIListening();
        m_Spinner.CloseConnection();

        m_Spinner.stop();

        // Replaced by a placeholder with an empty target; the game controller is pointed at it
        // below.
        m_Spinner = new Spinner(GetNewTargetCom(""), getDealerLogLevel());
        m_Spinner.SetEventCallBack(m_SpinnerEventCallback);

        m_Spinner.SetTempName("No current dealer");

        if (reconnectionAllowed)
            SetApplicationSettings();

        Logger.info("Removing dealer");
        m_GameController.setDealer(m_Spinner);

        if (oldSpinnerInfo != null) {
            boolean bMatchFound = false;
            for (int i = 0; i < m_SpinnersInRangeList.size(); i++) {
                if (m_SpinnersInRangeList.get(i).m_BTMAC.compareToIgnoreCase(oldSpinnerInfo.m_BTMAC) == 0) {
                    m_SpinnersInRangeList.set(i, oldSpinnerInfo);
                    bMatchFound = true;
                    SendEvent(Event.SPINNERS_IN_RANGE_CHANGED);
                    break;
                }
            }

            if (!bMatchFound) {
                m_SpinnersInRangeList.add(oldSpinnerInfo);
                SendEvent(Event.SPINNERS_IN_RANGE_CHANGED);
            }
        }
    }

    public void DisconnectSpinner() {
        // Dealer features are reset to 0 before the connection is torn down. The dealer object is
        // kept, unlike RemoveSpinner.
        FeatureControllerHolder.INSTANCE.getFeatureConfig().setFeatureOfDealer(0);
        m_Spinner.stop();
        stopRSSIListening();
        m_Spinner.CloseConnection();

        SendEvent(Event.CURRENT_SPINNER_CONNECTION_CHANGED);
    }
}
