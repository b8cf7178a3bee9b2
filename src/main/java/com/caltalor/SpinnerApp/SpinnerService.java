/*
 * Keeps the dealer device connection, the control and game server objects, offline board caching
 * and the saved table and dealer selection in one bound service, and reports every change to UI
 * listeners as Event values through SendEvent. Dealer and GameController callbacks become events
 * and status pushes, and each status reply carries an AppConfig that drives test packets, find-me,
 * log flushing, app updates and log levels. Periodic jobs are self-rescheduling runnables on one
 * Handler. onCreate must run first: it creates the preferences, the app status and the Bluetooth
 * adapter and loads the settings. onStartCommand then sets the Bluetooth state, and entering the
 * enabled state starts the dealer connection.
 */
package com.caltalor.SpinnerApp;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import com.caltalor.SpinnerApp.dealer_settings.DealerManager;
import com.caltalor.SpinnerApp.dealer_settings.SpinnerInfoSimplified;
import com.caltalor.SpinnerApp.dealerinactivity.DealerInactivityDeterminer;
import com.caltalor.SpinnerApp.entities.AppConfig;
import com.caltalor.SpinnerApp.entities.AppStatus;
import com.caltalor.SpinnerApp.game_screen.BTState;
import com.caltalor.SpinnerApp.game_screen.DealerBatteryManager;
import com.caltalor.SpinnerApp.game_screen.Event;
import com.caltalor.SpinnerApp.setup_table.SimpleTournamentInfo;
import com.caltalor.SpinnerApp.ui.GameActivity;
import com.caltalor.bt_scanner.BTDeviceScanner;
import com.caltalor.connectiontest.LatencyMeasurer;
import com.caltalor.connectiontest.LatencyMeasurerProvider;
import com.caltalor.connectiontest.WifiSignalMeasurer;
import com.caltalor.core.GameType;
import com.caltalor.core.Single;
import com.caltalor.logging.Logger;
import com.caltalor.playerregistration.RegistrationType;
import com.caltalor.powermode.PowerMode;
import com.caltalor.powermode.StubPowerMode;
import com.caltalor.receivers.AdapterStateChangeReceiver;
import com.caltalor.utilities.PreferencesHelper;
import com.caltalor.utilities.ToastHelper;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import kotlin.Unit;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import com.google.gson.Gson;
import com.caltalor.SpinnerApp.entities.Game;
import com.caltalor.SpinnerApp.feature_controller.FeatureControllerHolder;
import com.caltalor.utilities.BluetoothUtils;
import com.caltalor.utilities.BoardSyncFactory;
import com.caltalor.utilities.FileUtils;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.graphics.Color;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.view.Window;
import com.caltalor.SpinnerApp.board_results.BoardResult;
import com.caltalor.SpinnerApp.board_results.ResultsRepository;
import com.caltalor.SpinnerApp.entities.DealerErrorInfo;
import com.caltalor.SpinnerApp.server.RankData;
import com.caltalor.SpinnerApp.settings.GameServerInfo;
import com.caltalor.SpinnerApp.settings.GameServerInfoHolder;
import com.caltalor.TargetCom;
import com.caltalor.TargetComBluetoothLE;
import com.caltalor.bt_scanner.BTLEDeviceScanner;
import com.caltalor.common_callbacks.SuccessCallback;
import com.caltalor.powermode.PowerModeCreatorImp;
import com.caltalor.utilities.DateUtils;
import java.util.Date;
import java.util.UUID;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.support.annotation.RequiresApi;
import com.caltalor.ServerTargetControllerAsync;
import com.caltalor.SpinnerApp.cache.CacheController;
import com.caltalor.WarningCallback;
import com.caltalor.connectiontest.WifiMeasurerProvider;
import com.caltalor.utilities.DeviceId;
import com.caltalor.utilities.SettingsProvider;
import com.caltalor.utilities.utils;
import org.jetbrains.annotations.NotNull;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.text.TextUtils;
import com.caltalor.SpinnerApp.dealer_settings.TableManager;
import com.caltalor.SpinnerApp.entities.StartupGameMode;
import java.io.FileOutputStream;
import java.io.IOException;
import android.content.pm.PackageInfo;
import android.os.BatteryManager;
import android.support.v4.content.FileProvider;
import android.app.FragmentManager;
import android.content.res.AssetManager;
import android.support.annotation.NonNull;
import android.widget.Toast;
import com.caltalor.Crc32;
import com.caltalor.DealerTargetController;
import com.caltalor.SpinnerApp.batch.OfflineGameServer;
import com.caltalor.SpinnerApp.batch.Synchronization;
import com.caltalor.SpinnerApp.batch.WifiController;
import com.caltalor.SpinnerApp.cache.CacheCodes;
import com.caltalor.SpinnerApp.dialog.VCallback;
import com.caltalor.SpinnerApp.entities.Board;
import com.caltalor.core.ActivePassive;
import com.caltalor.playerregistration.PlayerRegistrationInfo;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import kotlin.collections.ArrayDeque;
import com.caltalor.LauncherScope;
import com.caltalor.SpinnerApp.entities.TournamentType;
import java.io.BufferedWriter;
import java.io.OutputStreamWriter;
import java.nio.channels.FileChannel;
import java.util.Comparator;
import java.util.concurrent.TimeUnit;
import com.caltalor.SpinnerApp.dialog.AdjustOfflineDialog;
import com.caltalor.SpinnerApp.entities.EjectCardMethod;

// Background Service that maintains Communication with the Spinner Device,
// Communication with the Spinner Server,
// the Dealer Logic,
// and the State of the App
// Activities should not implement any business logic!
// It should only implement the user interface and use the Service.
@SuppressWarnings({"UnusedReturnValue", "unused"})
public class SpinnerService extends Service implements Runnable {


    // Name given to the empty dealer placeholder. saveLastDealer compares against the same text so
    // the placeholder is never remembered as the last dealer, and GetApplicationSettings uses it
    // as the default saved name.
    public static final String NO_CURRENT_DEALER = "No current dealer";
    // Name set on the trial-mode virtual dealer by NewVirtualSpinner. Like the placeholder,
    // saveLastDealer refuses to store a dealer with this name.
    public static final String VIRTUAL_DEALER = "VIRTUAL DEALER";

	// Handed to in-process clients by onBind so an activity can call the service instance
	// directly.
	class LocalBinder extends Binder
	{
		SpinnerService getService()
		{
			return SpinnerService.this;
		}
	}

	// Implemented by screens that registered through RegisterEventCallback. SendEvent calls
	// OnNewEvent synchronously on the thread that called SendEvent.
	public interface EventCallback
	{
		public void OnNewEvent(Event EventID);
	}

	// One binder instance shared by all binds; onBind returns it every time.
	private final IBinder mBinder = new LocalBinder();

	// Address prefixes accepted by isOurDevice. An in-range device is listed by
	// GetSpinnersInRangeList only when its upper-cased MAC starts with one of these strings.
	public static final String[] BT_MAC_PREFIX = new String[] {
            "00:1E:C0:",
            "04:91:62",
            "E8:EB:1B"
    };

	// Stops GetResults from sending a second request while one is outstanding. Both server
	// callbacks clear it, and RequestResults clears it first to force a fresh request.
	public boolean m_GetResultsPending = false;

    // Replaced after every applied server config by initLatencyMeasurer. SendStatusToServer calls
    // measure on each status push and stores the latency, with -1 standing for a failed
    // measurement.
    LatencyMeasurer latencyMeasurer = LatencyMeasurerProvider.getGoogleMeasurer();
    // Created in onCreate and recreated after each config. Its reading is stored as wifiStrength
    // after the status has been queued, and values of 50 or less raise LOW_WIFI_SIGNAL.
    WifiSignalMeasurer wifiMeasurer;

	// Every periodic job, timeout and retry in this service is posted to this one handler, so they
	// run one after another on the looper of the thread that created the service.
	Handler m_Handler = new Handler();

	// Drops pending callbacks and re-checks the cached boards
	Runnable mCheckBoardCache = () -> {
		m_Handler.removeCallbacks(this.mCheckBoardCache);
		// checkBoardCache removes this runnable again and reposts it itself: 20 s ahead while a
		// sync runs, or 30 s ahead through startCheckSync.
		checkBoardCache();
	};

	// Separate GATT connection used only to poll the current dealer's signal strength.
	// startRSSIListener closes and replaces it, and stopRSSIListening only disconnects it.
	private BluetoothGatt m_BluetoothGatt;
	// The active dealer object. It is replaced when connecting a new, virtual, slave or tray
	// dealer, and each replacement is handed to GameController.setDealer because the controller
	// holds the instance it was built with.
	public Spinner m_Spinner = new Spinner(GetNewTargetCom(""));
	// Text for the next game toast. It is set by showToast and read by the UI when it handles
	// GAME_SHOW_TOAST.
	private String mGameToastMessage = "";

	public boolean syncFailed = false;
    // The pop-up fields are filled together by showGamePopUp and read back through the getters
    // when the UI handles GAME_SHOW_GAME_POP_UP. Only the latest pop-up is kept.
    private String mGamePopUpMessage = "";
    private String mGamePopUpTitle = "";
    private long mGamePopUpTime = 0;
    private GameActivity.PopupCallback mGamePopUpCallback = null;

	// Highest board number whose results have been fetched. getPastResults sends it so only newer
	// boards come back, and raises it from each reply.
	private int mLastBoardNumber = 0;

	// Firmware CRC per chip, indexed by chip ID, taken from the firmware image. With two slots,
	// descriptors for chip IDs 2 and above are ignored. Both slots stay zero when the image is
	// missing or fails its CRC check.
	private int[] m_FWImageCrc = new int[2];
	// Set only after the firmware image passes its CRC check. OnSpinnerConnected_Keep postpones
	// the firmware comparison until it is true.
	private boolean mFwCrcReady = false;

	// Both servers start with an empty URL and are swapped by changeServer and
	// setBatchModeActivated. After a swap, SetServerUrl must give the new objects their URL and
	// name, and GameController and the dealer must be handed the new instances.
	private ControlServer m_ControlServer = new MasterControlServer(this, "");
    private GameServer m_GameServer = new MasterGameServer(this, "");

	private static boolean sEnabled = true;

	// BLE scanner configured with a validation service UUID in GetNewDeviceScanner. Its results
	// arrive through m_BTDeviceScanCallback.
	private BTDeviceScanner m_SpinnerScanner = GetNewDeviceScanner();
	// Queue of MAC addresses found by the scanner and not yet verified. StartSearchVerify takes
	// from the front, and OnNewDeviceScanned uses the queue to skip addresses already seen in this
	// search.
	private ArrayList<String> m_SearchResults = new ArrayList<>();
	// Dealers shown in the search list, matched by MAC ignoring case. It is cleared at each new
	// search and by clearDealersInRange.
	private ArrayList<SpinnerInfo> m_SpinnersInRangeList = new ArrayList<>();
	// Counts how often an already listed dealer was updated in place by AddSpinnerInRange. It is
	// reset when a scan starts.
	private long m_SpinnerSearchCount = 0;
	// mDealerName and mDealerBT keep the real dealer while trial mode replaces it with a virtual
	// one, so that switching trial mode off can reconnect to it.
	private String mDealerName = "";
    private String mDealerBT = "";
	// Null until the first setTrialModeActivated call. That call seeds it with the opposite of the
	// requested mode, so the first call always applies the mode.
	private Boolean mbUseTrialMode = null;
	// True while a game is being played. It gates starting and finishing offline mode, forwarding
	// server warnings and sending logs.
	private boolean mIsPlayingGame;
	private RegistrationType currentClubFederation;
    // Last deal ID reported by the dealer, taken from repeat or from the controller's last
    // distribution. It is read through getLastDealId.
    private long dealId;

	// Field order matters here: the controller is built from m_Spinner and m_GameServer, which are
	// initialised above it. Later swaps reach it only through setDealer and setGameServer.
	private GameController m_GameController = new GameController(m_Spinner, m_GameServer, this);

	// m_LogFilePath holds rotated app logs, and DEALER_LOG_PATH holds one subfolder of dealer logs
	// per dealer ID. Both are created in onCreate and stay null before that.
	private File m_LogFilePath = null;
    private File DEALER_LOG_PATH = null;

	// Created in onCreate from the device ID. The status JSON, the app UID used in the server URL
	// and many flags live here, so any code that reads it must run after onCreate.
	private AppStatus m_AppStatus = null;

	private boolean mbDealer = false;

	// Static, so numbering continues across service instances in the same process. It only
	// advances when the control server accepts a test packet.
	private static long TestPacketSequence = 1;

	// Overwritten in place by fromString on every successful status reply. NewAppConfig acts on
	// the one-shot flags it carries and clears them.
	public AppConfig m_AppConfig = new AppConfig();

	private String UidStr = "";

	// Created in onCreate. When the dealer becomes inactive it enables log sending and marks the
	// game as not playing, and it does the reverse when the dealer is active again.
	private DealerInactivityDeterminer inactivityDeterminer;
	// --------------------
    // - TICK
    // - Test: Periodically sends test packets to the control server
    private final Runnable TestIntervalAction = new Runnable () {
        // Sends one test packet and reposts itself getTestInterval milliseconds later while
        // TestActive is set. StartTestInterval posts the first run and StopTestInterval removes
        // it.
        public void run ()
        {
        	try
        	{
				// Removing pending copies first keeps a single instance queued even when
				// StartTestInterval posted one while another was waiting.
				m_Handler.removeCallbacks(TestIntervalAction);

				if (TestIntervalActive())
				{
					
					// An interval below 1 ends the loop here without rescheduling.
					if(m_AppConfig.getTestInterval() < 1)
					{
						return;
					}

					JSONObject TestPacket = new JSONObject();
					
					try {
						TestPacket.put("Sequence", TestPacketSequence);
						TestPacket.put("TestInterval", m_AppConfig.getTestInterval());
						// A positive payload size adds that many 'X' characters, so a size of 5
						// sends "XXXXX". The packet always carries the sequence number and the
						// interval.
						if(m_AppConfig.getTestPayload() > 0) {
							char[] charArray = new char[m_AppConfig.getTestPayload()];
							java.util.Arrays.fill(charArray, 'X');
							String payload = new String(charArray);
							TestPacket.put("Payload", payload);
						}
					} catch (JSONException e) {
						Logger.crit("JSONException: " + e.toString());
					}

					// A packet that is not accepted keeps the same sequence number for the next
					// attempt.
					if(m_ControlServer.SendTestPacket(TestPacket))
						TestPacketSequence++;
					// The next run is timed from the uptime at this point, after the packet was
					// handed over.
					if(!m_Handler.postAtTime(this, SystemClock.uptimeMillis() + m_AppConfig.getTestInterval())) {
						Logger.warn("Next TestIntervalAction failed");
					}
				}
        	} catch (Exception ex) {
        		Logger.dev("Exception " + ex.getMessage()); 
        	}
        }
        
    };

    // Single by default, and ActivePassive after linking to a table in master/slave mode. It
    // decides whether the table text shows primary or secondary and whether the dealer keeps
    // sending its state.
    private GameType gameType = new Single();

	// Dealer to connect to when no dealer MAC is stored. It is loaded and saved through the
	// preferences, and compared by ID in GetCurrentSpinnerInfo to set the preferred flag.
	private SpinnerInfoSimplified preferredSpinner;
	private PreferencesHelper prefs;

    // Null means the last player registration succeeded. Otherwise it holds the server's error
    // text or "Connection problem".
    private String m_LastPlayerRegisterError = null;

	// When true, the next successful dealer connection requests machine statistics once and then
	// clears this flag.
	private boolean m_GetMachineStatOnConnectionDone = false;

    // Set by reconnectToServer. From then on, each successful status reply raises
    // GAME_CON_PROBLEM_RESOLVED and each first failure raises GAME_CON_PROBLEM.
    public boolean reconnectRequested = false;
    // mLastTimeIssue and mLastProblemState debounce OnConnectionStateChange. The first is a
    // wall-clock time one minute after the last accepted report, and the second is that report's
    // value.
    private long mLastTimeIssue = 0;
    private boolean mLastProblemState = false;
    // Starts true so the first successful status reply logs the recovery and sends
    // SERVER_CON_CHANGE. onFailed only acts while it is false.
    private boolean m_ServerConnectionProblem = true;

	// The battery manager calls this with the remaining dealer charge in percent. Two long toasts
	// are shown, the first naming the percentage.
	private DealerBatteryManager batteryManager = new DealerBatteryManager(integer -> {
		ToastHelper.showLong(SpinnerService.this, "Please add battery charger \nOnly " + integer + "% battery left");
		ToastHelper.showLong(SpinnerService.this, "Please add battery charger now");
		return Unit.INSTANCE;
	});
											
	BluetoothAdapter m_BluetoothAdapter;

	private VirtualPlayer m_VirtualPlayer = new VirtualPlayer(m_GameController);
	private DealerManager dealerManager = new DealerManager();
	// Last RSSI reading as text. GetCurrentSpinnerInfo copies it into the dealer info.
	private String currentRSSI = "";
	// Protocol URL built by newServerUrl. SetServerUrl hands it to both servers.
	private String mServerUrl = "";

    // Changed by the inactivity determiner. While a game is played and this is false,
    // SendLogFileToServer uploads nothing.
    private boolean shouldSendLog = true;

    // Stub until applyBatteryMode builds a real mode for the current game. The forwarding methods
    // below call whichever mode is set.
    public PowerMode powerMode = new StubPowerMode();

	// - Periodical statistics collection
	private Runnable writeStat = new Runnable() {
		// Queues the next run one minute ahead before asking the dealer to write its statistics.
		public void run() {
			try {
				m_Handler.removeCallbacks(writeStat);
				m_Handler.postAtTime(this,
							SystemClock.uptimeMillis() + 60000);
			} catch (Exception ex) {
				Logger.dev("Exception " + ex.getMessage());
			}
			m_Spinner.writeStat();
		}
	};

	// Set while Wi-Fi is reported off. checkBoardCache does nothing while it is true.
	private boolean mWiFiDisabled = false;

	// Registered in onCreate with the Bluetooth, Wi-Fi and connectivity actions. Only its off and
	// on callbacks are handled here.
	private BroadcastReceiver adapterStateChangeReceiver = new AdapterStateChangeReceiver(new AdapterStateChangeReceiver.WifiStateChangeCallback() {
		@Override
		public void onTurnOff() {
            // onFailed marks the server connection as broken, acting only on the first failure,
            // before the mode checks below. In batch mode nothing more is done.
            onFailed();
            mWiFiDisabled = true;
            if (isBatchModeEnabled()) {
                return;
            }

            // In online-only mode the loss is announced as a connection problem. Otherwise offline
            // play is requested, which startOfflineMode only grants during a game.
            if (isUseOnlyOnline()) {
                mProblem = true;
                if (m_GameEventCallback != null) {
                    notifyAboutConnectionIssues();
                }
            } else {
                startOfflineMode(null);
            }
		}

		@Override
		public void onTurnOn() {
			mWiFiDisabled = false;
			// Back online: cached boards from offline play are synchronised first. Otherwise
			// offline mode is left right away, subject to the checks in stopOfflineModeBackground.
			if (isOfflineMode()) {
				if(m_GameServer.hasBoards()) {
					syncNow(false, null, null);
				}
				else {
					stopOfflineModeBackground();
				}
			}
		}
	});
	// Read-and-set flag: wasBoardsSync returns the old value and sets it to true. After
	// clearWasBoardsSync, only the first caller sees false.
	boolean mWasBoardsSync = false;

	// Only keeps itself posted at the status interval.
	private Runnable successOfDealing = new Runnable () {
        public void run ()
        {
        	try {
				m_Handler.removeCallbacks(successOfDealing);
				m_Handler.postAtTime(this,
							SystemClock.uptimeMillis() + m_AppConfig.getStatusInterval());
			} catch (Exception ex) {
				Logger.dev("Exception " + ex.getMessage());
			}
        }
    };

	// isLinkedAsMaster records whether the last table link was primary. isMasterSlave records
	// whether the link was made in master/slave mode; in that mode non-user game starts are
	// skipped and batch mode keeps online servers.
	private boolean isLinkedAsMaster = true;
	private boolean isMasterSlave = false;

	// Changed only through SetBTState, which fires BT_STATE_CHANGED and starts or stops dealer
	// work on transitions into or out of BT_ENABLED.
	private BTState m_BTState = BTState.INIT;

	// Temporary dealer object used to verify one search result at a time. It is null when no
	// verification is running.
	private Spinner m_SpinnerToVerify = null;
    // Listeners in registration order. SendEvent walks the list by index on the calling thread.
    private ArrayList<EventCallback> m_EventCallbackList = new ArrayList<>();

	/**
	 * Broadcast receiver that tracks the Bluetooth adapter turning off and on
	 */
	private final BroadcastReceiver m_BroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
				if (m_BluetoothAdapter == null)
					return;
				// The adapter's own state is read rather than the intent extras. Only fully off
				// and fully on change m_BTState, and transitional states are ignored.
				int state = m_BluetoothAdapter.getState();
				Logger.info("BT Adaptor state change: " + state);
				switch (state) {
				case BluetoothAdapter.STATE_OFF:
					SetBTState(BTState.BT_DISABLED);
					break;
				case BluetoothAdapter.STATE_ON:
					SetBTState(BTState.BT_ENABLED);
					break;
				default:
					break;
				}
			}
		}
	};
	
	
	// Listener attached to the dealer under verification during a search. Only
	// OnStartConnectionDone matters; all other notifications are ignored.
	private final com.caltalor.SpinnerApp.Spinner.EventCallback m_SpinnerToVerifyCallback = new com.caltalor.SpinnerApp.Spinner.EventCallback() {
		
		@Override
		public void OnStartConnectionDone(final boolean Connected, String gameId) {
			if(m_SpinnerToVerify == null) {
				return; // object not ready
			}

			Logger.dev("OnStartConnectionDone, Succes = " + Connected);
			// A result arrived, so the 15 s verification timeout is cancelled.
			m_Handler.removeCallbacks(SpinnerVerifyTimeoutAction);
			
			// OnSearchVerifyDone stops and closes this very dealer object. It is therefore posted
			// to run after the dealer's callback has returned.
			m_Handler.post(new Runnable() {
				@Override
				public void run() {
					m_Handler.removeCallbacks(this);
					OnSearchVerifyDone(Connected);					
				}
			});
		}

		@Override
		public void OnConnectionStateChanged(
				SpinnerInfo.ConnectionState connectionState) {
		}

		public void OnSpinnerStateChanged(final int spinnerState) {
		}

		@Override
		public void OnMachineStat(SpinnerTypes.t_DeviceStats stat) {
		}

		@Override
		public void OnInfoChanged(SpinnerInfo info) {
		}

		@Override
		public void onInsertDeckEvent() {

		}

		@Override
		public void onSensorsChecked(boolean sensorsOk) {

		}

		@Override
		public void onDealerInfoChanged(short indexActive, short indexAll, int playersCount) {

		}

		@Override
		public void logSuspend() {

		}

		@Override
		public void logReceivingStarted() {

		}

		@Override
		public void logReceivingFinished() {

		}

		@Override
		public void logErased() {

		}

		@Override
		public void chunkOfLogReceived() {

		}

		@Override
		public void logReceivingStopped() {

		}

		@Override
		public void distributionHasSet() {

		}

		@Override
		public void repeat(long repeatTimes) {

		}
	};
	
	
	// Fires 15 s after StartSearchVerify when the dealer under test never answered, and counts it
	// as not verified.
	private final Runnable SpinnerVerifyTimeoutAction = new Runnable() {
		public void run() {
			try {
				m_Handler.removeCallbacks(SpinnerVerifyTimeoutAction);
				Logger.dev("SpinnerVerifyTimeoutAction");
				OnSearchVerifyDone(false);
			} catch (Exception ex) {
				Logger.dev("Exception " + ex.getMessage());
			}
		}
	};
		
	
	// New and updated advertisements both go through OnNewDeviceScanned, which ignores MACs
	// already queued. The end of a scan, with or without error, sends SPINNER_SEARCH_DONE.
	private final BTDeviceScanner.BTDeviceScanCallback m_BTDeviceScanCallback = new BTDeviceScanner.BTDeviceScanCallback() {

		public void OnScanStopped(boolean error) {
			Logger.info("OnScanStopped - error: " + error);	
			SendEvent(Event.SPINNER_SEARCH_DONE);
		}

		@Override
		public void OnNewDevice(String BTMAC, BTDeviceScanner.DeviceInfo DeviceInfo) {
			Logger.info("OnNewDevice - " + BTMAC + " - "
					+ DeviceInfo.GetData());			
			OnNewDeviceScanned(BTMAC, DeviceInfo);
		}

		@Override
		public void OnDeviceGone(String BTMAC) {
		}

		@Override
		public void OnDeviceUpdate(String BTMAC, BTDeviceScanner.DeviceInfo DeviceInfo) {
					OnNewDeviceScanned(BTMAC, DeviceInfo);		
		}
	};


	// --------------------
	// - TICK
	// - Pass events to service caller
	private final Runnable TickInterval = new Runnable() {
		// Sends SERVER_INFO_CHANGED once a second and reposts itself.
		public void run() {
			try {
				m_Handler.removeCallbacks(TickInterval);
				SendEvent(Event.SERVER_INFO_CHANGED);
				if (!m_Handler.postAtTime(this,
						SystemClock.uptimeMillis() + 1000)) {
					Logger.warn("Next TickInterval failed");
				}
			} catch (Exception ex) {
				Logger.dev("Exception " + ex.getMessage());
			}
		}
	};

    // Counts the remaining brightness toggles during find-me. A non-zero value means flashing is
    // under way.
    private int m_StartAppFindMeFlashCounter = 0;
	// Selections are empty strings when nothing is chosen. SetApplicationSettings and
	// ClearSelectedTournamentSessionTable write them to preferences.
	private String m_SelectedTournamentID = "";
	private String m_SelectedSessionID = "";
	private String m_SelectedTableID = "";
	// Set by getLinkedTable to the number of tables in the selected session when the selected
	// table is found there.
	public int m_TablesAmount = 0;

	// Used only in online-only mode. It records whether a connection problem has already been
	// announced, so OnConnectionStateChange sends events only when the value changes.
	private boolean mProblem = false;

	// A change of server address invalidates tournament, session and table IDs that belong to the
	// old server. The URL is therefore rebuilt and the selection cleared.
	SharedPreferences.OnSharedPreferenceChangeListener m_SharedPreferencesListener = (preferences, key) -> {
        Logger.info("onSharedPreferenceChanged " + key);
        if (key.equals("pref_server_addr_custom") 
        		|| key.equals("pref-use-custom")
        		|| key.equals("pref_server_addr")) {
        	SetServerUrl();
        	ClearSelectedTournamentSessionTable();
    	}
    };

	// m_TournamentsListUpdating and m_SessionsListUpdating make the refresh methods return early
	// while a request is outstanding. m_ApplyTableSelectionInProgress does the same for table
	// linking.
	private boolean m_TournamentsListUpdating;
	private boolean m_SessionsListUpdating;
	private boolean m_ApplyTableSelectionInProgress;
	private List<SimpleTournamentInfo> m_TournamentsList;
	// Raw session array from the server. As read by the lookups below, each session has an ID, a
	// Name and a Tables array whose entries carry ID, Name, Linked and LinkedAsSlave.
	private JSONArray m_SessionsList;
	// Server time in seconds, paired with the elapsedRealtime at which it was stored.
	// CurrentServerTimeStamp extrapolates from the pair.
	private long m_ServerTimestamp;
	private long m_ServerTimestampUpdateTime;
	private boolean m_developerEnabled;

    /**
     * Action to update to log file on server
     */
	private final Runnable LogAction = new Runnable() {
		public void run() {
			try {
				m_Handler.removeCallbacks(LogAction);

				HandleLogFile();

				SendLogFileToServer();

				if (!m_Handler.postAtTime(this,
						SystemClock.uptimeMillis() + 5000)) {
					Logger.warn("Next LogAction failed");
				}
			} catch (Exception ex) {
				Logger.dev("Exception " + ex.getMessage());
			}
		}
	};

    /**
     * Action to update state on server
     */
	private final Runnable initialAction = new Runnable() {
		public void run() {
			try {
				m_Handler.removeCallbacks(initialAction);
				SendStatusToServer();
				if (!m_Handler.postAtTime(this,
						SystemClock.uptimeMillis()
								+ m_AppConfig.getStatusInterval())) {
					Logger.warn("Next initialAction failed");
				}
			} catch (Exception ex) {
				Logger.dev("Exception " + ex.getMessage());
			}
		}
	};
    // Most recently connected real dealer, used by connectToLastSpinner and persisted by
    // SetApplicationSettings.
    private SpinnerInfoSimplified lastDealer;

    // Main listener for the active dealer. It is reattached whenever m_Spinner is replaced by a
    // real, virtual or slave dealer.
    private Spinner.EventCallback m_SpinnerEventCallback = new Spinner.EventCallback() {

        @Override
        public void OnInfoChanged(SpinnerInfo i_Info) {
            // Virtual dealers produce no battery warnings, info events or eject power updates.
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

        // A stopped download is reported to the UI the same way as a finished one.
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
                    // One-shot machine statistics request.
                    if (m_GetMachineStatOnConnectionDone) {
                        m_Spinner.GetMachineStat();
                        m_GetMachineStatOnConnectionDone = false;
                    }

                    // The dealer clock is only set once a server timestamp has been received.
                    if (m_AppConfig.getServerTimestamp() != 0)
                        m_Spinner.SetTime();
                } else {
                    // Dealer-specific features are cleared when the connection attempt ends
                    // without a connection.
                    FeatureControllerHolder.INSTANCE.getFeatureConfig().setFeatureOfDealer(0);
                }
            }

            SendEvent(Event.CURRENT_SPINNER_STARTCONNECT_DONE);
        }

        // Each block compares the dealer's previous and current state codes and reports a
        // transition for the current board. For example, 514 followed by 515 is reported as cards
        // ejected, and 515 followed by 263 as cards taken.
        @Override
        public void OnSpinnerStateChanged(int i_State) {
            DealerProtocol.t_SpinnerStatus status = m_Spinner.Info.m_Status;

            boolean wasDealing      = m_Spinner.getPrevSpinnerState() == 257;
            boolean isErrorState    = status.SpinnerState.get() == 1032;
            boolean isErrorMissCard = status.SpinnerState.get() == 514;
            // An error state reached directly from state 257 is recorded against the current table
            // and board.
            if(wasDealing && isErrorState) {
                Game game = m_GameController.getCurrentGame();
                short errorType = status.Errorcode.get();
                String tableId = game.GetTableID();
                String curBoardId = game.GetCurrentBoard().GetBoardID();
                String currentBoardStr = String.valueOf(game.GetCurrentBoard().GetBoardNum());

                BoardSyncFactory.getInstance().setError(errorType, tableId, curBoardId, currentBoardStr);
            }

            boolean isSessionWrong = status.Errorcode.get() == 99;

            // && binds tighter than ||, so the instructions appear for state 514, or for the error
            // state with error code 99.
            if (isErrorMissCard || isErrorState && isSessionWrong) {
                SendEvent(Event.SHOW_INSTRUCTIONS);
            }
            boolean isPrevStateEJP = m_Spinner.getPrevSpinnerState() == 514;
            boolean isEJP = status.SpinnerState.get() == 515;

            if (isPrevStateEJP && isEJP) {
                Game game = m_GameController.getCurrentGame();

                int boardNum = game.GetCurrentBoard().GetBoardNum();

                Log.d("DealerEvent", "Cards for the board " + boardNum + " have ejected");

                String boardUniqueId = game.getUniqueBoardId();
                String tableId = game.GetTableID();
                BoardSyncFactory.getInstance().cardsHaveEjected(tableId, boardUniqueId, String.valueOf(boardNum));

            }

            boolean isPrevStateEjecting = m_Spinner.getPrevSpinnerState() == 515;
            boolean isEjectTaken = status.SpinnerState.get() == 263;

            if (isPrevStateEjecting && isEjectTaken) {
                Game game = m_GameController.getCurrentGame();

                String tableId = game.GetTableID();
                int boardNum = game.GetCurrentBoard().GetBoardNum();
                String boardUniqueId = game.getUniqueBoardId();

                Log.d("DealerEvent", "Cards for the board " + boardNum + " have taken");

                BoardSyncFactory.getInstance().cardsHaveTaken(tableId, boardUniqueId, String.valueOf(boardNum));
            }

            // Report the error only when the dealer has just entered state 1032
            if (m_Spinner.getPrevSpinnerState() != 1032 && isErrorState) {
                sendDealerErrorInfo(status);
            }

            // Every state change also pushes a status to the control server.
            SendStatusToServer();
        }

        @Override
        public void OnMachineStat(SpinnerTypes.t_DeviceStats device) {
            // Machine statistics are forwarded to the control server tagged with the dealer ID.
            m_ControlServer.SendSpinnerMachineStat(device, m_Spinner.GetInfo().GetSpinnerID(), null);
        }

        @Override
        public void OnConnectionStateChanged(SpinnerInfo.ConnectionState i_State) {
            // The tray version ignores dealer connection changes entirely.
            if (AppConfig.Companion.isTrayVersion())
                return;
            switch (i_State) {
                case CONNECTED:
                    if (AppConfig.Companion.isDealerVersion()) {
                        InfoToUser("Dealer connected");
                        if (dealerManager != null) {
                            // The dealer is added to the recent list, remembered as last dealer
                            // and saved before OnSpinnerConnected, which may start a firmware
                            // update.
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
                    if (AppConfig.Companion.isDealerVersion()) {
                        // In the dealer version, losing the dealer calls BluetoothUtils.restart.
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

            // Status and the connection event go out for every state, including those not handled
            // above.
            SendStatusToServer();
            SendEvent(Event.CURRENT_SPINNER_CONNECTION_CHANGED);
        }

        @Override
        public void repeat(long time) {
            // A repeat carries the deal ID as its argument and tells the UI that the board is
            // being dealt again.
            dealId = time;
            SendEvent(Event.REDEALING);
        }

        @Override
        public void distributionHasSet() {
            // While the controller's flag is false, this call only sets it. Later calls record the
            // deal ID of the last distribution in preferences and in the board sync tracker.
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
            // Forwarded only when a table ID is set. The first and third arguments go to the sync
            // tracker.
            String tableId = m_GameController.getCurrentGame().GetTableID();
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
            // Dirty and clean sensors map to two separate events.
            SendEvent(isDirty ? Event.UV_SENSORS_DIRTY : Event.UV_SENSORS_CLEAN);
        }
    };

    // Listener given to GameController in onCreate. Most callbacks are forwarded as UI events.
    private GameController.EventCallback m_GameEventCallback = new GameController.EventCallback() {
        @Override
        public void OnStateChange(GameController.GameState i_NewState) {
            Logger.dev("(GP) New Game state: " + i_NewState);

            switch (i_NewState) {
                // On ready or no game, fresh machine statistics are requested from a connected
                // dealer before the UI is told about the new state.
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
            // Each accepted report moves the quiet window to one minute from now. Example: a
            // problem at time 0 sets the window to 60 s, so a recovery at 20 s is dropped and one
            // at 70 s is accepted. A second problem at 50 s would push the window to 110 s.
            mLastProblemState = i_Problem;
            mLastTimeIssue = System.currentTimeMillis() + (60 * 1000);

            Logger.dev("OnConnectionStateChange: " + i_Problem);
            // In online-only mode only changes are announced. Otherwise a problem starts offline
            // play unless the game is already offline or in batch mode.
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
            // By the time a board is done the game has moved on, so the previous board's unique ID
            // and number are reported.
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
            // Before the first played board, the before-board comments are shown as well.
            if (m_GameController.getPlayedBoard() == 0) {
                SendEvent(Event.SHOW_BEFORE_BOARD_COMMENTS);
            }

            SendEvent(Event.TEACHING_BOARD_STARTED);
            // Logger game info is refreshed so log lines carry the new board ID.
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

    // Tables already tried by linkToFreeTable. Each call adds the current table so the search
    // moves on; clearUsedTables or a JSON error empties the list.
    private List<String> tableIDs = new ArrayList<>();
    private final String NotSelectedTableText = "Not selected";
    // Set once a firmware-check retry has been scheduled. Further connection notices that are not
    // themselves the retry then return at once.
    private boolean mWaitDesc = false;
    // False while a background delete thread runs. SendLogFileToServer skips its turn meanwhile.
    private boolean mbRemoved = true;

    // syncNow returns immediately while this is true.
    public boolean isShowSyncDialog = false;
    private boolean mIsSyncLater = false;

    // Bad-connection sensitivity chosen in the adjust dialog. Changing it also resets
    // GameController's bad-connection count.
    private int mOfflineSensitive = 200;
    private Thread mRemoveThread = new Thread();
    // mbOfflineMode marks offline play as active. mbOfflineModeStop marks a stop timer as already
    // armed. mNotNeededOfflineMode blocks both starting and finishing offline mode.
    // mRetryOfflineCount rises on each startOfflineMode call that passes its guards, and a stop
    // only completes while it still equals mRetryOfflineOldCount.
    private boolean mbOfflineMode = false;
    private boolean mbOfflineModeStop = false;
    private boolean mNotNeededOfflineMode = false;
    private int mRetryOfflineCount = 0;
    private int mRetryOfflineOldCount = 0;
    private final Runnable mStopOfflineModeByTime;
    private final Runnable mStopOfflineMode;

    // Both runnables call stopOfflineModeByTime. The timed one passes true, which only suppresses
    // the "Stopping offline mode" warning.
    public SpinnerService() {
        mStopOfflineModeByTime = () -> stopOfflineModeByTime(true);
        mStopOfflineMode = () -> stopOfflineModeByTime(false);
    }

    // Offline controls are offered only when a current game exists and it is not a team game.
    public boolean isAllowedOfflineControl() {
        if (m_GameController == null) return false;
        if (m_GameController.getCurrentGame() == null) return false;
        return !m_GameController.getCurrentGame().isTeam();
    }

    // Parses the JSON list stored under "prev-dealers" with Gson. A missing key or any parse error
    // gives an empty list.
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

    // Calls the hidden android.os.SystemProperties.get through reflection with the default
    // "unknown". Any reflection failure returns an empty string.
    public static String getManufacturerSerialNumber() {
        String serial = "";
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class, String.class);
            serial = (String) get.invoke(c, "ril.serialnumber", "unknown");
        } catch (Exception e) {
        }
        return serial;
    }

    // Uploads crash logs one at a time from the crash folder on external storage. Nothing happens
    // without a control server or when the folder is missing or empty.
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

            for (File file : list) {
                String nameCrash = file.getName().replace(".log", "");
                // Of the names that match the timestamp pattern after removing ".log", the last
                // one in listing order is sent.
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
                    // After a successful upload the file is deleted with up to 10 attempts, and
                    // the method runs again for the next file. A failed upload returns false, so
                    // it is not retried.
                    FileUtils.deleteFileWithAttempts(new File(finalDestination.getAbsolutePath() + "/" + finalLast), 10);
                    saveCrash();
                }

                @Override
                public boolean Failed(String exceptionText, String stackTrace) {
                    Logger.crit("Failed to send crash");
                    return false;
                }
            });
        }
    }

    // Returns the package version name, dropping a leading zero from a three-digit second part.
    // "a.0bc" becomes "a.bc", while "a.bc" and three-part names stay unchanged. An unknown package
    // gives an empty string.
    public static String getVersionName(Context context) {
        String versionName = "";
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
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

    // Placeholder and virtual dealers are never remembered. A real dealer is stored as a
    // simplified copy plus its details text.
    public void saveLastDealer() {
        String currentDealer = GetCurrentSpinnerInfo().GetName();
        if (!currentDealer.equals("No current dealer") && !currentDealer.equals("VIRTUAL DEALER")) {
            lastDealer = new SpinnerInfoSimplified(GetCurrentSpinnerInfo());
            lastDealer.details = GetCurrentSpinnerInfo().getInfoForLastLeader();
        }
    }

    // Both this and removeLastDealer write the change to preferences at once through
    // SetApplicationSettings.
    public void clearPreviousDealers() {
        dealerManager.emptyRecent();
        SetApplicationSettings();
    }

    public void removeLastDealer() {
        lastDealer = null;
        SetApplicationSettings();
    }

    // Also empties the queue of unverified MACs, so no pending search results remain to be
    // checked.
    public void clearDealersInRange() {
        m_SearchResults.clear();
        m_SpinnersInRangeList.clear();
        SendEvent(Event.SPINNERS_IN_RANGE_CHANGED);
    }


    // The service itself is the RSSI poll task: it reads the signal strength once, and
    // onReadRemoteRssi posts it again 3 s later.
    @Override
    public void run() {
        m_Handler.removeCallbacks(this);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2)
            m_BluetoothGatt.readRemoteRssi();
    }

	// Unlinks the tablet from a table, then refreshes sessions with its own callback, so no list
	// events fire, and saves settings when that completes. The caller's Succeeded runs right away
	// with the code 1010, before the refresh finishes.
	public void unlinkTable(String tableId, SpinnerServer.CommandCallback callback) {
		m_ControlServer.unlinkTabletFromTable(tableId, new SpinnerServer.CommandCallback() {
			@Override
			public void Succeeded(byte[] bytes, int i) {
				RefreshSessionsList(new SpinnerServer.CommandCallback() {
					@Override
					public void Succeeded(byte[] bytes, int i) {
						SetApplicationSettings();
					}

					@Override
					public boolean Failed(String str, String msg) {
						return false;
					}
				});
				callback.Succeeded(bytes, 1010);
			}

			@Override
			public boolean Failed(String str, String msg) {
				callback.Failed(str, msg);
				return false;
			}
		});
	}

    public void setShouldSendLog(boolean shouldSendLog) {
		this.shouldSendLog = shouldSendLog;
	}

    // Builds a power mode for the rest of the game from the stored mode number; with 24 total
    // boards and 10 played, 14 boards left are passed in. The new mode replaces powerMode and is
    // applied at once to the given views and window.
    public void applyBatteryMode(View layoutPanel, View priPanel, View res, Activity activity) {
		Game currentGame =  GetGameController().getCurrentGame();
		int manulBatterymode =  getPowerMode();
		int boardsLeft = currentGame.GetTotalBoards() - currentGame.boardsPlayed();
		Window window = activity.getWindow();
		PowerModeCreatorImp powerModeCreator = new PowerModeCreatorImp(this, boardsLeft, layoutPanel, priPanel, res, window);
		powerMode = powerModeCreator.create(PowerMode.Mode.createFrom(manulBatterymode));
		powerMode.apply();
	}

	// These forwarding methods call into whichever power mode is currently set, the stub included.
	public void openingLeadEntered() {
		powerMode.openingLeadEntered();
	}

	public void roundChangedAndMovementIsShowing(int round, boolean isShowing) {
    	powerMode.roundChanged(round, isShowing);
	}

	public void destroyPowerMode() {
		if (powerMode != null) {
			powerMode.onDestroy();
		}
	}
	// Saved to preferences at once. unsetCurrentAsPreferred below only changes memory until the
	// next SetApplicationSettings.
	public void setCurrentAsPreferred() {
		preferredSpinner = new SpinnerInfoSimplified(GetCurrentSpinnerInfo());
		prefs.setPreferredDealer(preferredSpinner);
	}

	// GetCurrentSpinnerInfo recomputes the preferred flag by comparing IDs before it is read.
	public boolean isSetAsPreferred() {
		return GetCurrentSpinnerInfo().isPreferred();
	}

	public void unsetCurrentAsPreferred() {
		preferredSpinner = new SpinnerInfoSimplified();
	}

	public SpinnerInfoSimplified getPreferredSpinnerInfo() {
		return preferredSpinner;
	}

	public void stopReceivingLog() {
		m_Spinner.stopReceivingLog();
	}

	// Ejecting is done by resetting the dealer.
	public void ejectCards() {
		m_Spinner.Reset();
	}

	// The dealer is told the playing state too, and leaving a game resets GameController.
	public void setIsPlayingGame(boolean isPlaying) {
		mIsPlayingGame = isPlaying;
		if (m_Spinner != null) {
			m_Spinner.setPlayingGame(mIsPlayingGame);
		}
		if (!mIsPlayingGame) {
			updateGameController();
		}
	}

	public boolean isPlayingGame() {
		return mIsPlayingGame;
	}

    public void eraseLog() {
		m_Spinner.LogEraseAll();
	}

    // Flips the dealer's log suspension based on the suspended flag in its last known info.
    public void toggleLogging() {
        m_Spinner.SuspendLog(!m_Spinner.Info.isLogSuspended());
    }

    public long getLastDealId() {
        return dealId;
    }

    public void rankApp(RankData rankData, SpinnerServer.CommandCallback callback) {
        m_GameServer.sendAppRank(rankData, callback);
    }
 
    // Only ever raises the stored number; resetLastBoardNumber sets it back to 0.
    public void updateLastBoardNumber(int boardNumber) {
    	if (boardNumber > mLastBoardNumber) {
    		mLastBoardNumber = boardNumber;
    	}
	}

	public void resetLastBoardNumber() {
    	mLastBoardNumber = 0;
	}

    public void onUiStateChanged() {
        SendEvent(Event.VIRTUAL_PLAYER_EVENT);
    }
 
	// Fetches results for the current round that are newer than mLastBoardNumber and passes them
	// to the callback. Any failure to decode the table name, an empty name included, gives an
	// empty list.
	public void getPastResults(final SuccessCallback<List<BoardResult>> success) {
		Game currentGame = m_GameController.getCurrentGame();
		String tableId = currentGame.GetTableID();

		int round = 0;
		int table = 0;
		try {
			String undecodedTable = currentGame.GetTable();

			// A leading section letter adds 1000 per letter (A = 1000, B = 2000, ...)
			if (!undecodedTable.contains("T")) {
				// For a name without "T", the first letter's position in the alphabet times 1000
				// is added. "B12" gives 2000 plus 12, that is 2012, while "T5" adds no section and
				// gives 5.
				String alpha = undecodedTable.substring(0,1);
				if (alpha.length() > 0) {
					Integer intAlpha = alpha.codePointAt(0) - "A".codePointAt(0) + 1;
					table = intAlpha * 1000;
				}
			}

			// All upper-case letters are stripped before the rest is parsed as a number.
			String decodedTable = undecodedTable.replaceAll("[A-Z]*", "");
			table += Integer.parseInt(decodedTable);
		} catch (Throwable t) {
			success.success(new ArrayList<>());
			return;
		}

		ResultsRepository db = SpinnerApp.get().boardResultsRepo(m_GameServer);
		// The round is only looked up when no barometer is set; with a barometer the request goes
		// out with round 0. On the contract screen before the last board the previous board's
		// round is used, otherwise the current board's.
		if (!currentGame.isBarometerSet()) {
			if (m_GameController.getUIState() == GameController.UIState.UI_CONTRACT && !m_GameController.isCurrentBoardLast()) {
			    round = currentGame.getPreviousBoardStruct().GetRound();
		    } else {
			    round = currentGame.GetCurrentBoard().GetRound();
		    }
			// Round 0 without a barometer returns an empty list without asking the server.
			if (round == 0) {
			    if (success != null) {
			        success.success(new ArrayList<>());
                }
                return;
            }
		}

		// Results are handed to the game server, then mLastBoardNumber is raised to the highest
		// board number in the batch so those boards are not fetched again. Board numbers must
		// parse as integers.
		db.getResults(tableId, table, round, mLastBoardNumber, results -> {
            m_GameServer.addNewResults(results);
            //don't show already loaded results
			if (results != null) {
				for (BoardResult result : results) {
					int boardNumber = Integer.parseInt(result.getBoardNumber());
					if (mLastBoardNumber < boardNumber) {
                        mLastBoardNumber = boardNumber;
                    }
				}
			}

			if (success != null) {
				success.success(results);
			}
		});
	}


	// Creates a BLE transport. The argument is the dealer MAC, empty for a dealer that has no
	// address yet.
	private TargetCom GetNewTargetCom(String forcedName) {
    	return new TargetComBluetoothLE(this, forcedName);
    }
    
    private BTDeviceScanner GetNewDeviceScanner() {
		BTLEDeviceScanner bt = new BTLEDeviceScanner( this );
		bt.SetValidationServiceUUID(UUID.fromString("00035000-FDCC-44B4-8223-CEBBCC8F4862"), true);
		return bt;
    }

	// Points the dealer's log output at a subfolder named after its dealer ID; if the folder
	// cannot be created, the dealer gets a null path. Nothing is set while the base folder is
	// missing or the dealer ID is empty.
	private void initDealerLogPath() {
		SpinnerInfo info = m_Spinner.GetInfo();
		if ( DEALER_LOG_PATH != null && !info.isEmptyDealerId() ) {
			File path = new File( DEALER_LOG_PATH+ "/" + info.GetSpinnerID() );
			if ( !path.isDirectory() ) {
				if( path.mkdirs() ) {
					Logger.info("Created dirs: " + path.toString());
				} else {
					Logger.crit("Failed to create dirs " + path.toString());
					path = null;
				}
			}
			m_Spinner.SetLogFilePath( path );
		}
	}

	// Sends the error code with dealer ID, board ID, club, the dealer battery reading and a
	// logger-formatted time. The result is only logged.
	private void sendDealerErrorInfo(DealerProtocol.t_SpinnerStatus status) {
    	Game currentGame = this.m_GameController.getCurrentGame();
		DealerErrorInfo errorInfo = new DealerErrorInfo();
		errorInfo.setBatteryLevel(m_Spinner.Info.m_Status.PowerInfo.BatteryPromille.get());
		short code = status.Errorcode.get();
		errorInfo.setCode(code);
		errorInfo.setDealerId(m_Spinner.Info.GetSpinnerID());
		errorInfo.setBoardId(currentGame.GetCurrentBoard().GetBoardID());
		errorInfo.setClub(GetClub());
		errorInfo.setTime(DateUtils.INSTANCE.convertToLoggerFormattedString(new Date()));

		m_ControlServer.sendError(errorInfo,
				response -> {Logger.dev("Sent info about error " + code);},
				exception -> {Logger.dev("Couldn't send info about error: " + String.valueOf(exception));});
	}

	// Calls with the same state are ignored. Entering BT_ENABLED starts the dealer connection with
	// reset allowed, and leaving it stops any running scan; each real change sends
	// BT_STATE_CHANGED.
	private void SetBTState(BTState new_state) {
		if(new_state == m_BTState) {
			return;
		}
		
		Logger.dev("BT State change: " + m_BTState + " -> " + new_state);
		BTState old_state = m_BTState;
		m_BTState = new_state;
		
		if(m_BTState == BTState.BT_ENABLED) {
			OnBTAdaptorReady(true);
		} else if ( old_state == BTState.BT_ENABLED ) {
			OnBTAdaptorNotReady();
		} 
		
		SendEvent(Event.BT_STATE_CHANGED);
	}

	// Retries every second until Bluetooth is enabled. Retries always pass true for
	// resetDealerIfLast, whatever the first call passed.
	private void startDealerConnection(final boolean resetDealerIfLast) {
		if (m_BTState == BTState.BT_ENABLED) {
			OnBTAdaptorReady(resetDealerIfLast);
			return;
		}

		// Retry once a second until the BT adapter is enabled
		m_Handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				m_Handler.removeCallbacks(this);
				startDealerConnection(true);
			}
		}, 1000);
	}

	
	private void OnBTAdaptorNotReady() {
		if (m_SpinnerScanner.IsActive()) {
			m_SpinnerScanner.Stop();
		}
	}

	// The tray version never connects. A stored valid MAC wins; otherwise the preferred dealer is
	// used if its address passes the adapter's format check, and otherwise nothing connects.
	private void OnBTAdaptorReady(boolean resetDealerIfLast) {
    	if(AppConfig.Companion.isTrayVersion()) {
    		return;
		}

        // Connect to the known spinner, otherwise fall back to the preferred one
        if ( m_Spinner.BTMACvalid() ) {
            Logger.info("Starting spinner connection " + m_Spinner.GetInfo().m_BTMAC);
            m_Spinner.StartConnection(resetDealerIfLast, getDealerLogLevel());
        } else {
            boolean validAdress = preferredSpinner != null && BluetoothAdapter.checkBluetoothAddress(preferredSpinner.mac);

            if (preferredSpinner != null && validAdress) {
                m_Spinner.SetBTMAC(preferredSpinner.mac);
                Logger.info("Starting spinner connection to preferred" + m_Spinner.GetInfo().m_BTMAC);
                m_Spinner.StartConnection(resetDealerIfLast, getDealerLogLevel());
            } else {
                Logger.info("No BT MAC for spinner connection");
            }
        }
	}

	// Falls back to level 7 when there is no config.
	private int getDealerLogLevel() {
		int level = 7;
		if (m_AppConfig != null) {
			level = m_AppConfig.getLogLevelDealer().val();
		}
		return level;
	}

	// Restores dealer, tournament, session, table, link flags, federation, preferred dealer and
	// last dealer from preferences, then batch and trial mode. It needs prefs and m_AppStatus, so
	// onCreate runs it after creating both.
	private void GetApplicationSettings() {
		Logger.info("Loading application settings");
		
 		String dealerName = prefs.getCurrentDealerName("No current dealer");
		String dealerMac = prefs.getCurrentMacAddress();
		
		// A session list that fails to parse leaves the previous value.
		try {
			m_SessionsList = prefs.getSessions();
		} catch ( JSONException e ) {
        }
        m_TournamentsList = prefs.getTournaments();
		dealerManager.loadPrevious(prevDealersJson());
        lastDealer = prefs.getLastDealer();

        m_SelectedTournamentID = prefs.getSelectedTournamentId();
        m_SelectedSessionID = prefs.getCurrentSessionId();
        m_SelectedTableID = prefs.getCurrentTableId();
        isLinkedAsMaster = prefs.isLinkedAsMaster();
        currentClubFederation = prefs.getCurrentClubFederation();
        isMasterSlave = prefs.isMasterSlave();
        int vcode = getVersionCode();
        String vname = getVersionName(this);

        preferredSpinner = prefs.getPreferredDealer();

        AppConfig.Companion.setLATENCY(prefs.getLatency());

		// Only name and MAC are set here. The connection itself starts when Bluetooth reaches the
		// enabled state.
		m_Spinner.SetTempName(dealerName);
		m_Spinner.SetBTMAC(dealerMac);

        // Applying batch mode swaps both servers and calls SetServerUrl.
        setBatchModeActivated(PreferencesHelper.get(this).useBatch());
		setTrialModeActivated(PreferencesHelper.get(this).useTrialMode());

		int oldversionCode = vcode;
        String oldversionName = vname;
        if (oldversionCode != (vcode = getVersionCode()) || oldversionName.compareTo(vname = getVersionName(this)) != 0) {
            Logger.info("App was updated from " + oldversionName + " (" + oldversionCode + ") to " + vname + " (" + vcode + ")");
        	SetApplicationSettings();
        	m_GetMachineStatOnConnectionDone = true;
        }
	}

	// Example: a first call with true seeds the field with false, sees a difference, saves the
	// real dealer and switches to a virtual one; a later call with false reconnects the saved
	// dealer. The preference is always stored. Outside the tray version the event is always sent.
	public void setTrialModeActivated(boolean mode) {
		if (mbUseTrialMode == null) {
			mbUseTrialMode = !mode;
		}
		PreferencesHelper.get(this).setTrialMode(mode);
		if (AppConfig.Companion.isTrayVersion()) {
			return;
		}
		if (mbUseTrialMode != mode) {
			mbUseTrialMode = mode;
			if (mode) {
				//Save previous connection data
				this.mDealerName = m_Spinner.getName();
				this.mDealerBT = m_Spinner.GetBTMAC();
				NewVirtualSpinner();
			} else {
				//Restore dealer connection
				NewSpinnerConnection(this.mDealerBT, this.mDealerName);
			}
		}
		SendEvent(Event.TRIAL_MODE_CHANGED);
	}

    private void newServerUrl() {
        String server_url = PreferencesHelper.get(getApplication()).getServerAddress();
	    if (server_url.isEmpty()) {
	        prefs.setCurrentServer(getDefaultServer());
	        server_url = PreferencesHelper.get(getApplication()).getServerAddress();
        }
        server_url = server_url.replace("https://", "");
		server_url = "http://" + server_url;
		server_url = server_url.replace("/app", "");
		server_url = server_url + ":81/protocol";
		server_url = server_url + "?id=" + m_AppStatus.GetAppUidStr();
		Logger.info("New server URL: " + server_url);
		mServerUrl = server_url;
	}

	// After rebuilding the URL, the display name comes from the known server list. A custom server
	// gets a name derived from the URL, and otherwise both names stay as they were.
	private void SetServerUrl() {
	    String current_url = PreferencesHelper.get(getApplication()).getServerAddress();
	    if (current_url.isEmpty()) {
	        prefs.setCurrentServer(getDefaultServer());
	        current_url = PreferencesHelper.get(getApplication()).getServerAddress();
        }
		newServerUrl();

		String serverName = null;
		GameServerInfo curInfo = GameServerInfoHolder.get(this).getByServerUrl(current_url);
		m_ControlServer.SetURL(mServerUrl);
		m_GameServer.SetURL(mServerUrl);

        if (curInfo != null) {
			serverName = curInfo.getName();
		    m_ControlServer.setName(serverName);
		    m_GameServer.setName(serverName);
        } else if (isUseCustomServer()) {
			serverName = mServerUrl.replace("https://", "").replace("http://", "")
							.replace(".", "_").replace(":", "_");
			int indexOfSlash = serverName.indexOf('/');
			if (indexOfSlash != -1) {
				serverName = serverName.substring(0, indexOfSlash);
			}
			m_ControlServer.setName(serverName);
			m_GameServer.setName(serverName);
		}
		SendEvent(Event.INFOSTRING_CHANGE);
	}
	
	// Writes the whole selection and dealer state to preferences. The tournament, session and
	// previous-dealer lists are skipped when null, while the preferred and last dealer are written
	// even when null.
	public void SetApplicationSettings() {
		Logger.info("Saving app settings");
		//Virtual spinners are not saved as the current dealer
		if(!(m_Spinner instanceof VirtualSpinner)) {
			prefs.setCurrentDealerName(m_Spinner.GetInfo().GetName());
			prefs.setCurrentDealerMacAddress(m_Spinner.GetInfo().m_BTMAC );
		}
        prefs.setSelectedTournamentId(m_SelectedTournamentID);
        prefs.setSelectedSessionId(m_SelectedSessionID);
        prefs.setCurrentTableId(m_SelectedTableID);
        prefs.setLinkedAsMaster(isLinkedAsMaster);
        prefs.setIsMasterSlave(isMasterSlave);
        prefs.setCurrentClubFederation(currentClubFederation);
        prefs.setPreferredDealer(preferredSpinner);

		if (m_TournamentsList != null) {
			prefs.setTournamentList(m_TournamentsList);
		}
		
		if (m_SessionsList != null) {
			prefs.setSessionList(m_SessionsList);
		}
		List<SpinnerInfoSimplified> list =  dealerManager.previousDealers();
		if (list != null) {
			prefs.setPreviousDealers(list);
		}
		prefs.setLastDealer(lastDealer);
	}

	
	// Clears the selection in memory and in preferences, and stores linked-as-master as true and
	// master/slave as false.
	private void ClearSelectedTournamentSessionTable() {		    
	    m_SelectedTournamentID = "";
	    m_SelectedSessionID = "";
	    m_SelectedTableID = "";
	    isMasterSlave = false;

        prefs.setSelectedTournamentId(m_SelectedTournamentID);
        prefs.setSelectedSessionId(m_SelectedSessionID);
        prefs.setCurrentTableId(m_SelectedTableID);
        prefs.setLinkedAsMaster(true);
        prefs.setIsMasterSlave(false);
	}

	// On API 26 and later, creates a notification channel named after the package with minimum
	// importance and puts the service in the foreground with notification ID 1.
	private void startCustomForeground() {
		if (Build.VERSION.SDK_INT >= 26) {
			String NOTIFICATION_CHANNEL_ID = getApplicationContext().getPackageName();
			String channelName = "SpinnerService";
			NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
					channelName, NotificationManager.IMPORTANCE_MIN);
			chan.setLightColor(Color.BLUE);
			chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
			NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			manager.createNotificationChannel(chan);

			NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
			Notification notification = notificationBuilder.setOngoing(true)
					.setPriority(NotificationCompat.PRIORITY_MAX)
					.setCategory(Notification.CATEGORY_SERVICE)
					.build();
			startForeground(1, notification);
		}
	}

	// Returns the number of entries minus one as text, so a folder with 5 files gives "4". A null
	// path, an unreadable folder or an empty folder gives "0".
	private String getLogFilesCount(File path) {
		if (path == null || path.listFiles() == null || path.listFiles().length <= 0) {
			return "0";
		}

		return String.valueOf(path.listFiles().length - 1);
	}

	// The tray version leaves out the two dealer lines.
	public String getLogDataInfo() {
		String numberOfDealerDataLogs = "Number of dealer logs: " + m_Spinner.Info.m_Status.LogAvailable.get();
		String numberOfDealerCommunicationLogs = "Number of dealer log files: " + getLogFilesCount(m_Spinner.getLogPath());
		String numberOfApplicationLogs = "Application log files: " + getLogFilesCount(getAppLogPath());
		String numberOfCommunicationLogs = "Communication log files: " + getLogFilesCount(Logger.getCommunicationLogFile());

		if (AppConfig.Companion.isTrayVersion()) {
			return numberOfApplicationLogs + "\n" + numberOfCommunicationLogs;
		} else {
			return numberOfDealerDataLogs + "\n" + numberOfDealerCommunicationLogs + "\n" + numberOfApplicationLogs
				+ "\n" + numberOfCommunicationLogs;
		}
	}

    // Static flag flipped by Test, so successive calls alternate between suspending and resuming
    // the dealer log, starting with suspend.
    private static boolean suspendLogOnNextTest = true;

    private void updateGameController(){
        m_GameController.reset();
    }
    // The communication-quality feature flag is passed to the provider, which chooses the
    // measurer.
    private void initWifiMeasurer() {
        wifiMeasurer = WifiMeasurerProvider.get(FeatureControllerHolder.INSTANCE.getFeatureConfig().isCommunicationQualityEnabled(), getApplication());
    }

    // Opens a fresh GATT connection to the current dealer MAC, closing any earlier one, and reads
    // RSSI once connected. Each reading from the current dealer is stored, copied to app status
    // and broadcast with the action "action-rssi-signal-receiving".
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void startRSSIListener() {
        if(m_BluetoothAdapter != null) {
            if (m_BluetoothGatt != null) {
                m_BluetoothGatt.close();
                m_BluetoothGatt = null;
            }
            m_BluetoothGatt = m_BluetoothAdapter.getRemoteDevice(m_Spinner.GetBTMAC()).
                    connectGatt(getApplicationContext(), false, new BluetoothGattCallback() {
                        @Override
                        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                            super.onConnectionStateChange(gatt, status, newState);
                            // Any pending poll is cancelled on every connection state change, so
                            // after a disconnect no further reading is scheduled.
                            m_Handler.removeCallbacks(SpinnerService.this);
                            if (newState == BluetoothProfile.STATE_CONNECTED) {
                                m_BluetoothGatt.readRemoteRssi();
                            }
                        }

                        @Override
                        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {

                            String deviceAddress = gatt.getDevice().getAddress();
                            if (m_Spinner != null && m_Spinner.GetBTMAC().compareToIgnoreCase(deviceAddress) == 0) {
                                getAppStatus().btRssi = rssi;
                                currentRSSI = String.valueOf(rssi);
                                Intent intent = new Intent("action-rssi-signal-receiving");
                                intent.putExtra("extra-rssi-signal-receiving", rssi);
                                sendBroadcast(intent);
                            }
                            // Every reading, even one from another device, schedules the next read
                            // 3 s later through run.
                            m_Handler.postDelayed(SpinnerService.this, 3 * 1000);
                        }
                    });
        }
    }

    // Order matters: prefs must exist before settings are read, and m_AppStatus must exist before
    // GetApplicationSettings builds the server URL. The periodic jobs start last.
    @Override
    public void onCreate() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startCustomForeground();
        }

        Logger.initCommunicationLog();

        initWifiMeasurer();

        // Inactivity enables log sending and marks the game as not playing; activity does the
        // opposite.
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

        // Server warnings reach GameController only while a game is being played.
        ServerTargetControllerAsync.Companion.setWarningCallback(new WarningCallback() {
            @Override
            public void run(int code, @NotNull byte[] data) {
                if(SpinnerService.this.isPlayingGame()){
                    m_GameController.onWarning(code, data);
                }
            }
        });

        // The offline board cache lives under batch_cache in app storage, with no current ID yet.
        CacheController.INSTANCE.setRoot(utils.CheckAndCreateDir(new File(getFilesDir() + "/batch_cache")));
        CacheController.INSTANCE.setCurrentID("");

        DEALER_LOG_PATH = utils.CheckAndCreateDir(new File(getFilesDir() + "/spinnerlog"));

        // Opens or rotates the app log file before the first info lines below.
        HandleLogFile();

        Logger.info("App version: " + getVersionName(this) + " Code: " + getVersionCode());

        prefs = PreferencesHelper.get(this);
        prefs.registerOnSharedPreferenceChangeListener(m_SharedPreferencesListener);

        // Before API 18 the default adapter is used. A missing Bluetooth manager leaves the
        // adapter null, which onStartCommand reports as no adapter.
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

        // The device ID becomes the logger tablet ID and the key of the app status sent to the
        // server.
        UidStr = DeviceId.get(this);
        Logger.setTabletId(UidStr);
        m_AppStatus = new AppStatus(UidStr);
        getAppStatus().SerialNumber = getManufacturerSerialNumber();

        m_Spinner.SetEventCallBack(m_SpinnerEventCallback);

        // The crash upload starts one second after creation.
        m_Handler.postDelayed(new Runnable() {
            @Override
            public void run() {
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

        // The Bluetooth state action is registered with both receivers. This one updates
        // m_BTState.
        registerReceiver(m_BroadcastReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));

        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

        registerReceiver(adapterStateChangeReceiver, filter);

        GetApplicationSettings();

        // The firmware CRC table is read only in the dealer version. Without it,
        // OnSpinnerConnected_Keep keeps waiting.
        if (AppConfig.Companion.isDealerVersion()) ReadSpinnerFwImageCRC();

        // Starts the periodic jobs; each one reposts itself from its own run.
        m_Handler.post(initialAction);
        m_Handler.post(successOfDealing);

        m_Handler.post(LogAction);
        m_Handler.post(TickInterval);

        m_Handler.post(writeStat);

        setDefaultDisplayBrightness();
        SettingsProvider.registerBrightnessChangeObserver(this);
    }

    // Called on every start. The Bluetooth state is derived from the adapter and the BLE feature,
    // and setting BT_ENABLED here starts the dealer connection. When there is no adapter and the
    // app status is emulating, the current state is kept.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.dev("Starting the main SpinnerService");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startCustomForeground();
        }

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

        // Not sticky, so the system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        Logger.dev("onBind");
        return mBinder;
    }

    // Returning false means the system will not call onRebind for later binds.
    @Override
    public boolean onUnbind(Intent intent) {
        Logger.dev("onUnbind");

        return false;
    }

    @Override
    public void onRebind(Intent intent) {
        Logger.dev("onRebind");
    }

    // Stops the periodic jobs and scanning, unregisters both receivers, saves the last dealer,
    // disconnects the dealer and saves settings. The last dealer is saved before the disconnect.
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
        m_Handler.removeCallbacks(successOfDealing);

        if (m_SpinnerScanner.IsActive())
            m_SpinnerScanner.Stop();

        unregisterReceiver(m_BroadcastReceiver);
        unregisterReceiver(adapterStateChangeReceiver);

        saveLastDealer();

        DisconnectSpinner();

        m_GameController.stopSync();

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

    // Verifies queued search results one at a time: the first MAC is taken from the queue and
    // wrapped in a temporary dealer, and a 15 s timeout is armed. With an empty queue, the search
    // counts as done once the scanner has stopped.
    private void StartSearchVerify() {
        if (m_SpinnerToVerify != null) return;

        Logger.dev("StartSearchVerify: " + m_SearchResults.size());
        if (m_SearchResults.size() == 0) {
            if (!m_SpinnerScanner.IsActive()) {
                SendEvent(Event.SPINNER_SEARCH_DONE);
            }
            return;
        }

        if (m_SpinnerToVerify != null) {
            m_SpinnerToVerify.stop();
        }
        m_SpinnerToVerify = new Spinner(GetNewTargetCom(m_SearchResults.get(0)), getDealerLogLevel());
        m_SearchResults.remove(0);

        m_SpinnerToVerify.SetEventCallBack(m_SpinnerToVerifyCallback);
        startDealerConnection(false);
        m_Handler.postDelayed((SpinnerVerifyTimeoutAction), 15000);
    }

    // Verified dealers are added to the in-range list. The temporary dealer is stopped and closed
    // either way, and the next queued MAC is tried after one second.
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
        m_Handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                m_Handler.removeCallbacks(this);
                StartSearchVerify();
            }
        }, 1000);
    }

    // A dealer with a MAC already in the list replaces its entry and raises the update count;
    // otherwise it is appended. Both cases send SPINNERS_IN_RANGE_CHANGED.
    private synchronized void AddSpinnerInRange(SpinnerInfo newInfo) {
        boolean bMatchFound = false;
        for (int i = 0; i < m_SpinnersInRangeList.size(); i++) {
            if (m_SpinnersInRangeList.get(i).m_BTMAC.compareToIgnoreCase(newInfo.m_BTMAC) == 0) {
                m_SpinnersInRangeList.set(i, newInfo);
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

    // Listeners are called in list order on the calling thread.
    private void SendEvent(Event event) {
        Event eventToSend = event;

        for (int i = 0; i < m_EventCallbackList.size(); i++) {
            m_EventCallbackList.get(i).OnNewEvent(eventToSend);
        }
    }

    // Devices other than the current dealer are queued and listed at once under a name built from
    // their advertised data. A value of 6699 (hex 1A2B) gives "Dealer 00001A2B", and -1 gives the
    // firmware-update name.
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
                    name = "Dealer " + String.format("%08X", data);
                } else {
                    name = "Dealer (please update firmware)";
                }

                SpinnerInfo newInfo = new SpinnerInfo(m_Spinner, name);
                newInfo.m_BTMAC = BTMAC;
                AddSpinnerInRange(newInfo);
            }
        }
    }

    // Removing a callback that was never registered only logs a warning.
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

    // Any earlier registration of the same callback is removed first, so it is called once per
    // event and moves to the end of the order.
    public void RegisterEventCallback(EventCallback EventCallback) {
        if (EventCallback == null) {
            Logger.warn("callback was null");
            return;
        }
        m_EventCallbackList.remove(EventCallback);

        m_EventCallbackList.add(EventCallback);
        Logger.dev("Registered SpinnerService event callback");
    }

    public BTState GetBTState() {
        return m_BTState;
    }

    // A game is active when the controller exists and its state is anything but GS_NO_GAME.
    public boolean IsGameActive() {
        return m_GameController != null && m_GameController.GetGameState() != GameController.GameState.GS_NO_GAME;
    }

    public GameController getGameController() {
        return m_GameController;
    }

    // Returns null when no game is active, so the status carries no game object.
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

    // Setup counts as done as soon as any table ID is selected.
    public boolean IsTournamentTableSetupDone() {
        return !m_SelectedTableID.isEmpty();
    }

    // Starts game setup for the selected table after choosing where data comes from. A start that
    // does not come from the user on a master/slave link is reported as successful without doing
    // anything.
    public boolean StartNewGame(boolean bFromUser,
                                GameController.IStartNewGameCallback callback,
                                boolean isSpecialGame) {
        if (!bFromUser && isMasterSlave) {
            if (callback != null) callback.onSuccess();
            return true;
        }

        // status flag 4: dealer is in test mode
        if (((m_Spinner.Info.m_Status.Flags.get() & 4L) != 0) && bFromUser) {
            // A user start turns dealer test mode off first.
            m_Spinner.SetTestMode(false);
        }

        m_GameController.setHistoryBuilding(false);

        setDefaultDisplayBrightness();

        Logger.info("(GP) StartNewGame TableID: " + m_SelectedTableID);
        // Offline mode is cleared. Batch mode forces offline servers and online-only overrides
        // that; otherwise a known server connection problem makes the game run from the cache.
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

    // Case-insensitive prefix match against BT_MAC_PREFIX.
    private boolean isOurDevice(String mac){
        mac = mac.toUpperCase();
        for(String pref : BT_MAC_PREFIX){
            if(mac.startsWith(pref)){
                return true;
            }
        }
        return false;
    }

    // Refills the caller's list with in-range dealers whose MAC has an accepted prefix, keeping
    // the first entry for each MAC.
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

    // Updates the dealer's own info object in place with connection time, the last RSSI text and
    // the preferred flag. The flag is true only when the preferred dealer's ID equals this
    // dealer's ID.
    public SpinnerInfo GetCurrentSpinnerInfo() {
        SpinnerInfo inf = m_Spinner.GetInfo();
        inf.trackConnectingTime(m_Spinner.getConnectedTime());
        inf.rssi = currentRSSI;


        SpinnerInfoSimplified preferred = this.preferredSpinner;
        inf.setPreferred(preferred != null && preferred.getId().equals(inf.GetSpinnerID()));

        return inf;
    }

    public long GetSpinnerSearchCount() {
        return m_SpinnerSearchCount;
    }

    public boolean GetSpinnerSearchInProgress() {
        return m_SpinnerScanner.IsActive();
    }

    // Alternates between suspending and resuming the dealer log on each call.
    public void Test() {
        m_Spinner.SuspendLog(suspendLogOnNextTest);
        suspendLogOnNextTest = !suspendLogOnNextTest;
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

    // Locating is only attempted on a connected dealer in range. The result is the locate
    // command's return value.
    public boolean locateDealer() {
        if (m_Spinner == null) return false;

        return m_Spinner.GetInfo().IsConnected() &&
                !m_Spinner.GetInfo().IsOutOfRange() &&
                m_Spinner.locate();
    }

    public boolean SetSpinnerLEDBrightness(short level) {
        return m_Spinner.SetLEDBrightness(level);
    }

    // Replaces the current dealer with an unconnected placeholder. The listener is detached before
    // closing so the shutdown raises no service events, and a connected real dealer goes back into
    // the in-range list so it can be picked again. Settings are saved only when
    // reconnectionAllowed is true.
    public void RemoveSpinner(boolean reconnectionAllowed) {
        SpinnerInfo oldSpinnerInfo = null;
        if (m_Spinner.GetInfo().IsConnected())
            oldSpinnerInfo = m_Spinner.GetInfo();

        if (m_Spinner instanceof VirtualSpinner) {
            Logger.crit("SetApplicationSettings remove virtual");
            oldSpinnerInfo = null;
        }

        m_Spinner.SetEventCallBack(null);

        stopRSSIListening();
        m_Spinner.CloseConnection();

        m_Spinner.stop();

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

    // Keeps the dealer object but stops it and closes its link, clearing dealer-specific features.
    public void DisconnectSpinner() {
        FeatureControllerHolder.INSTANCE.getFeatureConfig().setFeatureOfDealer(0);
        m_Spinner.stop();
        stopRSSIListening();
        m_Spinner.CloseConnection();

        SendEvent(Event.CURRENT_SPINNER_CONNECTION_CHANGED);
    }

    // Only disconnects the GATT link; startRSSIListener closes the object when it opens a new one.
    private void stopRSSIListening() {
        if (m_BluetoothGatt != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                m_BluetoothGatt.disconnect();
            }
        }
    }


    // Does nothing while connected or connecting. In trial mode a virtual dealer is created
    // instead of a Bluetooth connection.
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

    // Starts a five-minute scan after clearing earlier results. Returns whether a scan is now
    // running.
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

    // Connects to a chosen dealer: stops scanning, drops the dealer from the in-range list,
    // replaces the current dealer through RemoveSpinner, then creates and connects a new one for
    // the MAC. The loop breaks right after removing so the list is not iterated after being
    // modified.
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
        // The placeholder from RemoveSpinner is stopped and replaced by the real dealer, which
        // gets the main listener and the temporary name.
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

    // Replaces the current dealer with a virtual one for trial mode. RemoveSpinner is told not to
    // save, and a find-me request plays the default notification sound.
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

    // Replaces the current dealer with a slave dealer that follows the selected table through the
    // control server and GameController. The old dealer is only stopped.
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

    // Renaming is only sent to a connected dealer.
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


    // Shows the server's reply text as a toast, or a default message when the reply is empty.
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

    public void clearUsedTables(){
        tableIDs.clear();
    }
    // Picks another free table in the selected session: the current table joins the tried list,
    // then TableManager is asked for a table outside that list. Returns false when none is free or
    // the session is not found. A JSON error also clears the tried list and the session list.
    public boolean linkToFreeTable() {
        boolean result = false;

        try {
            sessionLoop:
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
                    break sessionLoop;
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



    // Returns the duration of the last control server execution in milliseconds, as stored by
    // DoServerConnectionStats.
    public int GetServerConnectionRanking() {
        AppStatus mAppStatus = getAppStatus();
        return mAppStatus.LastStatusTime;
    }



    // Reflects the control server queue: 0 commands give an empty string, 1 to 5 give "Working"
    // with that many dots, and any other count gives "Busy".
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

    // The session ID goes in the query string, and the fragment opens the board page of the
    // bundled results page.
    public String GetResultsUrl() {
        String base = "file:///android_asset/www/results.html";
        String full = base + "?SessionID=" + m_SelectedSessionID;
        full += "#page-board";

        Logger.dev("GetResultsUrl: " + full);

        return full;
    }

    // Acts on the one-shot flags of a new config and clears each after use, so a repeated config
    // does not repeat them. A positive test interval starts test packets if they are not running,
    // and zero or less stops them.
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

    // Downloads a new APK only when the config asks for an update and no download is running or
    // finished. The file is written to the downloads folder, and APPUPDATE_CHANGE tells the UI. A
    // failed download answers false and clears the download flag.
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
                            try {
                                fos.write(Reply);
                            } finally {
                                fos.close();
                            }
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
            // Marked after queueing so the next status push reports the download as running.
            getAppStatus().AppDownload = true;
        }
    }


    // Locates the dealer on every call; flashing starts only when none is running.
    private void StartAppFindMe() {
        // Locate the dealer and flash the display brightness

        locateDealer();

        if (m_StartAppFindMeFlashCounter != 0)
            return;

        Logger.info("StartAppFindMe");
        // 10 toggles, 800 ms apart. After each decrement, odd values set 10 % and even values 100
        // %, so the screen goes 10, 100, 10 and so on, ending at 100; the following run restores
        // the default brightness.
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

    // Stores the last control server execution time and tells the UI.
    private void DoServerConnectionStats() {
        int Ms = (int) m_ControlServer.GetLastExecutionTime();

        getAppStatus().LastStatusTime = Ms;

        SendEvent(Event.SERVER_INFO_CHANGED);
    }

    public boolean IsServerConnectionOk() {
        return !m_ServerConnectionProblem;
    }

    // -1 is the latency stored after a failed measurement.
    public boolean isInternetConnectionOk() {
        return getAppStatus().internetLatency != -1;
    }

    // Measures latency, then builds the app status and queues it on the control server; the reply
    // carries the new AppConfig. While offline during a game, only the latency measurement
    // happens.
    private void SendStatusToServer() {
        if (latencyMeasurer != null) {
            latencyMeasurer.measure(new LatencyMeasurer.Callback() {
                @Override
                public void onMeasured(int latency, String host) {
                    if (latency != -1) {
                        Logger.info(host + " latency: " + latency);
                        SpinnerService.this.getAppStatus().internetLatency = latency;
                        m_GameController.updateUserInfo(m_AppStatus, true);
                        // Latency above the configured limit raises HIGH_LATENCY on each such
                        // reading.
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
                    // An empty reply still counts as a working connection but keeps the old
                    // config.
                    Logger.warn("No Config in reply");
                } else {
                    // Dealer features and the blocked state are read before the config is
                    // replaced, so changes can be detected afterwards.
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
                        // Feature settings from the new config restart fast logging, latency and
                        // Wi-Fi measurement, and the log levels.
                        initFastLogFeature();
                        initLatencyMeasurer();
                        initWifiMeasurer();
                        m_Spinner.setLogLevel(m_AppConfig.getLogLevelDealer());
                        Logger.initLogLevelsFrom(m_AppConfig);

                        // Show the server message if one is set
                        if (!TextUtils.isEmpty(m_AppConfig.getMessage()))
                            SendEvent(Event.MESSAGE);

                        // Server time is in seconds. Example: a local estimate of 1000 against a
                        // server value of 1400 gives a difference of -400, beyond 300, so the
                        // server value is taken; a difference of 200 is left alone.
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

                            // A new config ID is acknowledged in the status and applied, and
                            // another status push reports the acknowledgement at once.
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
                // onFailed only acts on the first failure of a problem period.
                onFailed();


                if(mIsPlayingGame){
                    m_GameController.GameCommandFailed();
                }

                // Unlike the other server callbacks in this file, this failure answers true as its
                // Retry value.
                boolean Retry = true;

                // With the offline control server, a failure clears dealer features.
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
            // More than 5 queued status commands means retries are piling up, so this push is
            // dropped.
            Logger.warn("Skipping send status!");
            return;
        }

        boolean status = m_Spinner.IsStatusValid();
        getAppStatus().SpinnerStatusValid = status;
        getAppStatus().SpinnerConn = m_Spinner.GetInfo().GetConnectionStatus();

        // Battery, version, brightness, timeout and connection info are refreshed before the
        // status JSON is built.
        ReadBatteryStatus();
        if (getAppStatus().AppVersion.isEmpty())
            getAppStatus().AppVersion = getVersionName(this);

        if (getAppStatus().AppVersionCode == 0)
            getAppStatus().AppVersionCode = this.getVersionCode();

        getAppStatus().brightness = SettingsProvider.getBrightness(this);
        getAppStatus().isAutoBrightness = SettingsProvider.isAutoBrightness(this);
        // A zero screen timeout reading keeps the previous value.
        if(SettingsProvider.getInactiveScreenTimeout(this) != 0) {
            getAppStatus().inactiveTimeout = SettingsProvider.getInactiveScreenTimeout(this);
        }
        getAppStatus().ConInfo = m_ControlServer.GetConnectionInfo();

        // The startup mode combines the online-only and trial preferences into one of four values.
        if (isUseOnlyOnline())
            getAppStatus().startupGameMode = isTrialMode() ? StartupGameMode.TrialOnline : StartupGameMode.Online;
        else
            getAppStatus().startupGameMode = isTrialMode() ? StartupGameMode.TrialOnOffline : StartupGameMode.OnOffline;

        getAppStatus().SetGameStatus(BuildGameStatus());
        getAppStatus().setUIState(m_GameController.getUIState().getNum());
        // Without a linked table the lookup returns null and the call on it throws; that is
        // swallowed and the table ID keeps its previous value.
        try {
            JSONObject table = getLinkedTable();
            getAppStatus().setTableId(table.optString("ID"));
        } catch (Throwable t) {
        }

        m_ControlServer.SendStatus(m_Spinner.GetInfo().m_Status, m_AppStatus.ToJSON(), CB);
        // Measured after the status was queued, so this reading travels with the next status.
        getAppStatus().wifiStrength = wifiMeasurer.measure();


        m_GameController.updateUserInfo(m_AppStatus, false);


        // Restart the dealer connection if a timeout was detected
        if (m_Spinner.isTimeoutBySendStatus()) {
            // A dealer timeout detected while sending status restarts the dealer link.
            m_Spinner.start();
        }

        if (getAppStatus().wifiStrength <= 50) {
            SendEvent(Event.LOW_WIFI_SIGNAL);
        }


        SendEvent(Event.SERVER_INFO_CHANGED);
    }      // Control Server Response

	// Acts only on the transition into a problem: it marks the problem, tells the UI and asks for
	// offline play.
	private void onFailed() {
		if( !m_ServerConnectionProblem ) {
			Logger.info("Server connection problem started");
			m_ServerConnectionProblem = true;
			SendEvent( Event.SERVER_CON_CHANGE );
			if ( reconnectRequested  ) {
				SendEvent( Event.GAME_CON_PROBLEM );
			}
			startOfflineMode(null);
		}
	}

	// Fast logging follows the feature flag. When it is disabled, the determiner is given a change
	// from 257 to 257 before it stops.
	private void initFastLogFeature() {
		if (FeatureControllerHolder.INSTANCE.getFeatureConfig().isFastLogEnabled()) {
			inactivityDeterminer.start();
		} else {
			inactivityDeterminer.stateChanged(257, 257);
			inactivityDeterminer.stop();
		}

	}

	// Reads the sticky battery broadcast without registering a real receiver. Charging counts as
	// true when the status is charging or full, or when USB or AC power is plugged in.
	private void ReadBatteryStatus() {
        Intent batteryStatus = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int status      = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                status == BatteryManager.BATTERY_STATUS_FULL;

        int chargePlug  = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        boolean usbCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_USB;
        boolean acCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_AC;

        getAppStatus().BatteryCharging = isCharging || usbCharge || acCharge;

        int level       = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale       = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

        if (level != -1 && scale != -1 ) {
            // Level is scaled to percent, so level 3 on scale 4 gives 75. Missing values give 0.
            getAppStatus().BatteryLevel = (int)(((float)level / (float)scale) * 100.0f);
        } else {
            getAppStatus().BatteryLevel = 0;
        }
    }

    // Returns -1 when the package cannot be found.
    public int getVersionCode() {
        try {
            PackageManager manager = this.getPackageManager();
            PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
            return info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }
    }

    public String GetAppUidStr() {
        return getAppStatus().GetAppUidStr();
    }

    // Returns the alias from the server config, or an empty string.
    public String GetAlias() {
		if ( !m_AppConfig.getDeviceAlias().isEmpty() ) {
			return m_AppConfig.getDeviceAlias();
		}
		return "";
    }

	public String GetClub() {
		return m_AppConfig.getDeviceClub();
	}

    public String GetInfoString() {
        return GetTableInfoText();
    }

    // Builds the table text shown on screen, such as "Evening - Table 3", followed by "(NOT
    // SELECTED)" when the table is linked neither way, and by ", primary" or ", secondary" when
    // the game type shows the linking. Missing data gives a "Not selected" text, and any exception
    // gives the error variant.
    private String GetTableInfoText() {
        try {
            if ( m_SelectedTableID.isEmpty() ) {
                return "Not selected";
            }

            if ( m_SessionsList == null ) {
                return "Not selected";
            }

            if ( m_SessionsList.length() < 1 ) {
                return "Not selected (no session)";
            }

            JSONObject currentSession = null;
            for( int i=0; i<m_SessionsList.length(); i++ ) {
                JSONObject session = m_SessionsList.getJSONObject(i);
                String sessionID = session.optString( "ID", "" );
                if ( m_SelectedSessionID.equals(sessionID) ) {
                    currentSession = session;
                    break;
                }
            }

            if ( currentSession != null ) {
                String sessionName = currentSession.optString("Name", "");

                // Find selected table
                JSONArray tables = currentSession.optJSONArray("Tables");
                if( tables == null ) {
                    return "Not selected (no tables)";
                }
                for( int i=0; i<tables.length(); i++ ) {
                    JSONObject table = tables.getJSONObject(i);
                    String name = table.optString("Name", "");
	                boolean linked = table.optBoolean("Linked", false);
	                boolean linkedAsSlave = table.optBoolean("LinkedAsSlave", false);

                    String tableID = table.optString("ID", "");
                    if( tableID.compareTo(m_SelectedTableID) == 0 ) {
                        StringBuilder sb = new StringBuilder();
                        sb.append(sessionName);
                        sb.append(" - Table ");
                        sb.append(name);
	                    if( !linked && !linkedAsSlave ) {
		                    sb.append(" (NOT SELECTED)");
	                    }
		                if (gameType.shouldDisplayLinkingType()){
							if (linked){
								sb.append(", primary");
							} else if (linkedAsSlave) {
								sb.append(", secondary");
							}
						}
                        return sb.toString();
                    }
                }
                return "Not selected";
            } else {
                return "Not selected";
            }
        } catch( Exception e ) {
            Logger.crit("Exception: "+e.toString() );
            return "Not selected (error)";
        }
    }

    // Same session and table lookup as the info text, returning only the table name or an empty
    // string.
    public String getTableName() {
        String tableName = "";
        if (m_SessionsList == null) {
            return tableName;
        }
        try {

            JSONObject currentSession = null;
            for (int i = 0;
                 i < m_SessionsList.length();
                 i++) {
                JSONObject session = m_SessionsList.getJSONObject(i);
                String sessionID = session.optString("ID", "");
                if (m_SelectedSessionID.equals(sessionID)) {
                    currentSession = session;
                    break;
                }
            }
            if (currentSession == null) {
                return tableName;
            }
            // Find selected table
            JSONArray tables = currentSession.optJSONArray("Tables");
            if (tables == null) {
                return tableName;
            }
            for (int i = 0;
                 i < tables.length();
                 i++) {
                JSONObject table = tables.getJSONObject(i);
                String name = table.optString("Name", "");
                String tableID = table.optString("ID", "");
                if (tableID.compareTo(m_SelectedTableID) == 0) {
                    return name;
                }
            }

        } catch (JSONException e){
            Logger.exception(e);
        }
        return tableName;

    }

    // Returns the selected table's JSON object from the selected session, or null when any piece
    // is missing or on a JSON error. As a side effect, it stores the session's table count in
    // m_TablesAmount.
    private JSONObject getLinkedTable() {
        if ( m_SelectedTableID.isEmpty() ) {
           return null;
        }

        if ( m_SessionsList == null ) {
            return null;
        }

        if ( m_SessionsList.length() == 0 ) {
            return null;
        }

        JSONObject currentSession = null;
        for( int i=0; i<m_SessionsList.length(); i++ ) {
            JSONObject session = null;
            try {
                session = m_SessionsList.getJSONObject(i);
            } catch( JSONException e ) {
                return null;
            }
            String sessionID = session.optString( "ID", "" );
            if ( m_SelectedSessionID.equals(sessionID) ) {
                currentSession = session;
                break;
            }
        }

        if ( currentSession == null ) {
            return null;
        }

        // Find selected table
        JSONObject newTable = null;
        JSONArray tables = currentSession.optJSONArray("Tables");
        if( tables == null ) {
            return null;
        }
        for( int i=0; i<tables.length(); i++ ) {
            JSONObject table = null;
            try {
                table = tables.getJSONObject(i);
            } catch( JSONException e ) {
                return null;
            }
            String tableID = table.optString("ID", "");
            if( tableID.compareTo(m_SelectedTableID) == 0 ) {
                newTable = table;
	            m_TablesAmount = tables.length();
                break;
            }
        }
        return newTable;
    }

    // Only tells the UI to refresh the info string.
    public void SetupTableDone() {
        SendEvent( Event.INFOSTRING_CHANGE );
    }

	public boolean IsHelpRequestPending() {
        return getAppStatus().HelpRequest;
    }

    // Status is pushed only when the flag turns on, but the controller and dealer dump their logs
    // on every call.
    public void SetHelpRequest() {
        boolean statusChanged = !getAppStatus().HelpRequest;
        getAppStatus().HelpRequest = true;
        if(statusChanged) {
            SendStatusToServer();
        }
        try {
			if ( m_GameController != null ) {
				m_GameController.LogDump();
			}
			if ( m_Spinner != null ) {
				m_Spinner.LogDump();
			}
		} catch ( Exception e ) {
			Logger.crit( e.toString() );
		}
    }

    // Status is pushed only when the flag was set before.
    public void ClearHelpRequest() {
        boolean statusChanged = getAppStatus().HelpRequest;
        getAppStatus().HelpRequest = false;
        if(statusChanged) {
            SendStatusToServer();
        }
    }

    // Clears the pending guard so a fresh request is sent even if one is outstanding.
    public void RequestResults( final GetResultsCallback callback ) {
		Logger.warn( "RequestResults" );
		m_GetResultsPending = false;
        GetResults( callback );
    }

    public boolean TestIntervalActive() {
        return getAppStatus().TestActive;
    }

    // TestActive is set only when the first run was queued.
    private void StartTestInterval( int interval ) {
        boolean res = m_Handler.postAtTime( TestIntervalAction, SystemClock.uptimeMillis() + interval );
        if ( !res ) {
			Logger.warn( "First TestIntervalAction failed" );
            return;
        }
		Logger.info( "StartTestInterval " + interval );
		getAppStatus().TestActive = true;
    }

    private void StopTestInterval() {
		Logger.info("StopTestInterval");
        m_Handler.removeCallbacks(TestIntervalAction);
		getAppStatus().TestActive = false;
    }

    public boolean AppUpdateReady() {
        return getAppStatus().AppUpdateReady;
    }

    // From API 24, the APK is shared through the app's FileProvider with the package name plus
    // ".provider" as authority and a read grant; older versions use a plain file URI. Returns null
    // until a download has been saved.
    public Intent GetAppUpdateIntent( Activity activity ) {
        if ( !getAppStatus().AppUpdateReady ) {
            return null;
        }

		File targetDir = FileUtils.DOWNLOADS_FOLDER;
        File targetFile = new File(targetDir, "DealerAndroidApp.apk");

		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ) {
            Uri uriFile = FileProvider.getUriForFile(getApplicationContext(), getApplicationContext().getPackageName() + ".provider", targetFile);
			Intent intentAppUpdatePackage = new Intent(Intent.ACTION_INSTALL_PACKAGE);
			intentAppUpdatePackage.setData(uriFile);
			intentAppUpdatePackage.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true);
			intentAppUpdatePackage.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
			return intentAppUpdatePackage;
		} else {
            final Uri uriFile = Uri.fromFile(targetFile);
            final Intent intentOpen = new Intent(Intent.ACTION_VIEW);
            intentOpen.setDataAndType(uriFile, "application/vnd.android.package-archive");
            intentOpen.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            return intentOpen;
        }
    }

    public boolean isUpdatingTourList(){
        return m_TournamentsListUpdating;
    }

    // Returns true while a request is outstanding. The list is emptied and a change event sent at
    // once, so screens show an empty list until the reply replaces it; a failed or unparseable
    // reply leaves it empty.
    public boolean RefreshTournamentsList() {
		if ( m_TournamentsListUpdating ) {
			return m_TournamentsListUpdating;
		}
		Logger.info( "RefreshTournamentsList" );
		m_ControlServer.GetTournaments(new SpinnerServer.CommandCallback() {
			@Override
			public void Succeeded( byte[] response, int statusCode ) {
				Logger.dev( "GetTournaments succeeded " + response.length );
                try {
                    final JSONObject json = new JSONObject( SpinnerServer.ByteArray2String( response ) );
                    final String tournamentsArray = json.getJSONArray("Tournaments").toString();
                    final Gson gson = new Gson();
                    m_TournamentsList = gson.fromJson(tournamentsArray, SimpleTournamentInfo.TYPE_ARRAY );
                } catch ( JSONException e ) {
                    m_TournamentsList = new ArrayList<>();
                    Logger.crit( "JSONException: " + e.toString() );
                }
				m_TournamentsListUpdating = false;
                SendEvent( Event.TOURNAMENTS_REFRESHED );
				SendEvent( Event.TOURNAMENTSLIST_CHANGED );
			}

			@Override
			public boolean Failed( String statusMessage, String responseMessage ) {
				Logger.dev( "GetTournaments failed: " + responseMessage );
				m_TournamentsListUpdating = false;
                m_TournamentsList = new ArrayList<>();
				SendEvent( Event.TOURNAMENTSLIST_CHANGED );
				return false;
			}
		} );
		m_TournamentsListUpdating = true;
        m_TournamentsList = new ArrayList<>();
        SendEvent( Event.TOURNAMENTSLIST_CHANGED );
		return m_TournamentsListUpdating;
    }

    public boolean RefreshSessionsList() {
        return RefreshSessionsList(null);
    }

    // With a callback, success sends no list events and calls the callback with null data and the
    // status code. Without one, the refreshed and changed events are sent. A failure always sends
    // the changed event.
    public boolean RefreshSessionsList(final SpinnerServer.CommandCallback callback) {
		if ( m_SessionsListUpdating ) {
			return m_SessionsListUpdating;
		}
		Logger.info( "RefreshSessionsList" );
		m_ControlServer.GetSessions( m_SelectedTournamentID, new SpinnerServer.CommandCallback() {
			@Override
			public void Succeeded( byte[] response, int statusCode ) {
				Logger.dev( "GetSessions succeeded " + response.length );
                try {
                    final JSONObject json = new JSONObject( SpinnerServer.ByteArray2String( response ) );
                    m_SessionsList = json.getJSONArray("Sessions");

                } catch ( JSONException e ) {
                    m_SessionsList = new JSONArray();
                    Logger.crit( "JSONException: " + e.toString() );
                }
				m_SessionsListUpdating = false;
				if ( callback == null ) {
				    // Callers that pass a callback are notified through it instead of the change events
					SendEvent( Event.SESSIONSLIST_REFRESHED );
					SendEvent( Event.SESSIONSLIST_CHANGED );
				}
				if (callback != null) {
				    callback.Succeeded(null, statusCode);
                }
			}

			@Override
			public boolean Failed( String statusMessage, String responseMessage ) {
				Logger.dev( "GetSessions failed: " + responseMessage );
				m_SessionsListUpdating = false;
                m_SessionsList = new JSONArray();
				SendEvent( Event.SESSIONSLIST_CHANGED );
				if (callback != null) {
                    callback.Failed(null, null);
                }
				return false;
			}
		} );
		m_SessionsListUpdating = true;
        return m_SessionsListUpdating;
    }

    // Reloads the sessions and hands the selected session's TableManager to the callback. A JSON
    // error or failed request gives an empty TableManager.
    public void getTableManagerUpdated( final SuccessCallback<TableManager> callback ) {
        m_ControlServer.GetSessions(GetTournamentSelection(), new SpinnerServer.CommandCallback() {
            @Override
            public void Succeeded(byte[] response, int statusCode) {
                try {
                    JSONObject json = new JSONObject(SpinnerServer.ByteArray2String(response));
                    m_SessionsList = json.getJSONArray("Sessions");
                    JSONObject currentSession;
	                for (int i = 0;
	                     i < m_SessionsList.length();
	                     i++) {
                        currentSession = m_SessionsList.getJSONObject(i);
                        if (currentSession.optString("ID", "").equals(GetSessionSelection())) {
                            callback.success(TableManager.fromJson(currentSession.toString()));
                            return;
                        }
                    }
                } catch (JSONException e) {
	                m_SessionsList = new JSONArray();
	                Logger.crit("JSONException: "+e.toString());
	                callback.success(new TableManager());
                }
            }

			@Override
            public boolean Failed(String statusMessage, String responseMessage) {
               callback.success(new TableManager());
               return false;
            }
        });
    }

    // Requests results for the previous board at the selected table. An empty reply becomes an
    // empty JSON object, and a parse error or a failed request reaches the callback as null.
    public boolean GetResults( final GetResultsCallback callback )
    {
		if ( m_GetResultsPending ) {
			return m_GetResultsPending;
		}
		m_GetResultsPending = true;
        Logger.warn( "GetResults" );
    	SpinnerServer.CommandCallback o = new SpinnerServer.CommandCallback() {
			@Override
			public void Succeeded( byte[] response, int statusCode ) {
                final String json = SpinnerServer.ByteArray2String(response);
				Logger.warn( "GetResults succeeded " + response.length );
                m_GetResultsPending = false;
                try {
					if ( callback != null ) {
                  if ( json.isEmpty() ) {
                    final JSONObject jsonObject = new JSONObject( );
                    callback.onSuccess( jsonObject );
                  } else {
                    final JSONObject jsonObject = new JSONObject( json );
                    callback.onSuccess( jsonObject );
                  }
					}
				} catch ( JSONException e ) {
                    if ( callback != null ) {
                        callback.onSuccess( null );
					}
		            Logger.exception( e );
				}
			}

			@Override
			public boolean Failed( String statusMessage, String responseMessage ) {
				Logger.warn( "GetSessions failed: " + responseMessage );
                m_GetResultsPending = false;
				if ( callback != null ) {
					callback.onSuccess( null );
				}
				return false;
			}
		};
        m_GameServer.GetResults( getGameController().getCurrentGame().getPreviousBoardStruct().GetBoardNum(), m_SelectedTableID, o );
        return m_GetResultsPending;
    }

    public List<SimpleTournamentInfo> GetTournamentsList() {
        return m_TournamentsList;
    }

    public JSONArray GetSessionsList() {
        return m_SessionsList;
    }

    public boolean IsTournamentsListUpdating() {
        return m_TournamentsListUpdating;
    }

    public boolean IsSessionsListUpdating() {
        return m_SessionsListUpdating;
    }

    public boolean SetTournamentSelection( String tournamentID ) {
    	return setTournamentSelection(tournamentID, true);
    }

    // Returns whether the selection changed. A changed tournament reloads the sessions unless
    // needSessionsList is false.
    public boolean setTournamentSelection( String tournamentID, boolean needSessionsList ) {
        if ( 0 !=m_SelectedTournamentID.compareTo( tournamentID ) ) {
            m_SelectedTournamentID = tournamentID;
			Logger.info( "New tournament selection " + m_SelectedTournamentID );
			if ( needSessionsList ) {
				RefreshSessionsList();
            }
            return true;
        }
        return false;
    }

    // Logs the change only when the ID differs.
    public boolean SetSessionSelection( String sessionID ) {
        if ( 0 !=m_SelectedSessionID.compareTo( sessionID ) ) {
            m_SelectedSessionID = sessionID;
            Logger.info( "New session selection " + m_SelectedSessionID );
            return true;
        }
        return true;
    }

	public void setSessions(JSONArray sessionsList){
		this.m_SessionsList = sessionsList;
	}

    public boolean SetTableSelection( String tableID ) {
        m_SelectedTableID = tableID;
		Logger.info( "m_SelectedTableID: " + m_SelectedTableID );
        return true;
    }

    public String GetTournamentSelection() {
        return m_SelectedTournamentID;
    }

    public String GetSessionSelection() {
        return m_SelectedSessionID;
    }

    public String GetTableSelection() {
        return m_SelectedTableID;
    }

	// Links the tablet to the selected table. While a link is already in progress it returns true
	// without another request; with no table selected it returns false.
	public boolean ApplyTableSelection( boolean primaryConnection, boolean forceLinking, GameController.Callback callback ) {
		if ( m_ApplyTableSelectionInProgress ) {
			return true;
		}
        if ( m_SelectedTableID.isEmpty() ) {
            Logger.warn( "NO m_SelectedTableID" );
            return false;
        }
		Logger.info( "ApplyTableSelection" );
		m_ControlServer.LinkTabletToTable( m_SelectedTableID, primaryConnection, getTableLinkCallback(primaryConnection, forceLinking, callback) );
		m_ApplyTableSelectionInProgress  = true;
		return true;
    }

	public boolean isBatchModeEnabled(){
    	return PreferencesHelper.get((getSelf())).useBatch();
	}

	// The master branch builds master servers and tells the dealer its table. The slave branch
	// builds slave servers and replaces the dealer with a slave dealer. Callers still have to call
	// SetServerUrl and pass the new servers on.
	public void changeServer(boolean master){
    	newServerUrl();
		if( master ){
			m_GameServer = new MasterGameServer( this, mServerUrl );
			m_ControlServer = new MasterControlServer(this, mServerUrl);
			m_Spinner.setTable(m_SelectedTableID);
		} else {
			m_GameServer = new SlaveGameServer( this, mServerUrl );
			m_ControlServer = new SlaveControlServer( this, mServerUrl );
			connectSlaveSpinner();
		}
	}



    // The second flag receives ApplyTableSelection's forceLinking argument and becomes the
    // master/slave setting.
    @NonNull
    private SpinnerServer.CommandCallback getTableLinkCallback(boolean isMaster, boolean isMasterSlave,
                                                               GameController.Callback callback)
    {
        return new SpinnerServer.CommandCallback()
        {
            @Override
            public void Succeeded(byte[] result, int appUidCRC)
            {
                Logger.dev("LinkTabletToTable succeeded " + result.length);
                // On success the game type is chosen and the servers swapped, then URL, dealer and
                // controller are updated before TABLE_LINK_SUCCEDED. The caller's callback fires
                // only after the sessions reload succeeds.
                SpinnerService.this.isMasterSlave = isMasterSlave;
                if (isMasterSlave) {
                    gameType = new ActivePassive(isMaster);
                } else {
                    gameType = new Single();
                }
                // must be checked before the server gets changed
                boolean wasOfflineServer = m_GameServer instanceof OfflineGameServer;
                changeServer(isMaster);
                if (!gameType.shouldSendDealerState()) {
                    m_Spinner.disableSendingDealerState();
                }
                // Batch mode is set up again on the new servers when the previous game server was
                // the offline one.
                if (isBatchModeEnabled() && wasOfflineServer) {
                    setBatchModeActivated(true);
                }
                isLinkedAsMaster = isMaster;
                SetServerUrl();
                m_Spinner.setControlServer(m_ControlServer);
                m_GameController.setGameServer(m_GameServer);
                m_ApplyTableSelectionInProgress = false;
                SendEvent(Event.TABLE_LINK_SUCCEDED);
                RefreshSessionsList(new SpinnerServer.CommandCallback()
                {
                    @Override
                    public void Succeeded(byte[] sessionsResult, int sessionsAppUidCRC)
                    {
                        if (callback != null) {
                            callback.success(null);
                        }
                    }

                    @Override
                    public boolean Failed(String strRequest, String strReponse)
                    {
                        return false;
                    }
                });
            }

            @Override
            public boolean Failed(String strRequest, String strReponse)
            {
                Logger.warn("LinkTabletToTable failed: " + strReponse);
                m_ApplyTableSelectionInProgress = false;
                SendEvent(Event.TABLE_LINK_FAILED);
                InfoToUser("Failed to link table!");
                if (callback != null) {
                    callback.error(strReponse);
                }
                return false;
            }
        };
    }

    public boolean IsApplyTableSelectionInProgress()
    {
        return m_ApplyTableSelectionInProgress;
    }

    public void StoreTableSetup()
    {
        SetApplicationSettings();

    }

    public void reinitTableSetup()
    {
        GetApplicationSettings();
    }

    // Converts the registration info to JSON through Gson and sends it. The reply's "Succes" flag
    // decides the outcome, and an empty reply counts as a failure with an empty error text.
    // valuePassed is called whenever the reply parses, whatever the outcome.
    public boolean RegisterPlayer(PlayerRegistrationInfo playerRegInfo, VCallback callBack)
    {
        JSONObject playerRegJSonObject = new JSONObject();
        try
        {

            String jsonString = new Gson().toJson(playerRegInfo);

            playerRegJSonObject = new JSONObject(jsonString);
        }
        catch(JSONException e){
            e.printStackTrace();
        }
        m_LastPlayerRegisterError = null;
        m_GameServer.RegisterPlayer(playerRegJSonObject, new SpinnerServer.CommandCallback()
                {
                    @Override
                    public void Succeeded(byte[] result, int appUidCRC)
                    {
                        boolean success = false;
                        String errorStr = "";
                        int length = result.length;
                        if (length > 0)
                        {
                            String strResponse = SpinnerServer.ByteArray2String(result);
                            try
                            {
                                JSONObject reponseJObj = new JSONObject(strResponse);
                                success     = reponseJObj.optBoolean("Succes", false);
                                errorStr    = reponseJObj.optString("ErrorStr", "");

                                if (callBack != null) {
                                    callBack.valuePassed("");
                                }

                            } catch (JSONException e) {
                                Logger.crit("JSONException: " + e.toString());
                            }
                        }
                        if (success)
                        {
                            m_GameController.forceBoardSync();
                            m_LastPlayerRegisterError = null;
                        } else
                            m_LastPlayerRegisterError = errorStr;

                        SendEvent(Event.REGISTER_PLAYER_DONE);

                    }

                    @Override
                    public boolean Failed(String strRequest, String strReponse)
                    {
                        Logger.dev("RegisterPlayer failed: " + strReponse);
                        m_LastPlayerRegisterError = "Connection problem";
                        SendEvent(Event.REGISTER_PLAYER_DONE);
                        return false;
                    }
                }

        );
        return true;
    }

    public String GetLastPlayerRegisterResultString()
    {
        return m_LastPlayerRegisterError;
    }


    // True when the last registration left no error.
    public boolean GetLastPlayerRegisterResult()
    {
        if (m_LastPlayerRegisterError == null)
            return true;
        return false;
    }





    // Verifies the firmware image and fills m_FWImageCrc. The first four bytes hold a
    // little-endian CRC that must match the one computed by Crc32WithOffset. Only descriptors with
    // flag bit 0x01 set then contribute their CRC, indexed by chip ID.
    private void ReadSpinnerFwImageCRC()
    {
        int fwImageCrcHead;
        Arrays.fill(m_FWImageCrc, 0);

        byte[] fwImage = GetSpinnerFwImage();
        if (fwImage == null) {
            Logger.warn("No FW image");
            return;
        }
        // Check CRC
        int fwImageCrcCalc = Crc32.Crc32WithOffset(fwImage, fwImage.length - 4, 4);
        try {
            ByteBuffer buffer = ByteBuffer.wrap(fwImage, 0, 4);
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            fwImageCrcHead = buffer.getInt();
        } catch (Exception ex) {
            Logger.crit(ex.toString());
            return;
        }
        Logger.info( "ImageCrcHead: " + Integer.toHexString(fwImageCrcHead) +
                ", ImageCrcCalc: " + Integer.toHexString(fwImageCrcCalc));
        // On a mismatch the table stays zero and mFwCrcReady stays false.
        if (fwImageCrcCalc != fwImageCrcHead) {
            Logger.warn( "Invalid FW image");
            for (int i = 0; i < m_FWImageCrc.length; ++i)
                m_FWImageCrc[i] = 0;
        } else {
            Spinner.FwDesc[] fwDescArr = readFWDesc(fwImage);
            for (Spinner.FwDesc fwDesc : fwDescArr) {
                if ((0x01 & (int)fwDesc.flag.get()) != 0 && fwDesc.chipID.get() < m_FWImageCrc.length)
                    m_FWImageCrc[(int) fwDesc.chipID.get()] = (int) fwDesc.crc.get();
            }
            mFwCrcReady = true;
        }
    }

    // Reads the descriptor table: bytes 4 to 7 hold the little-endian descriptor count, and
    // descriptors follow back to back from byte 8. With 2 descriptors of size S, they sit at 8 and
    // 8 + S, and firmware data starts at 8 + 2S.
    @NotNull
    private Spinner.FwDesc[] readFWDesc(byte[] fwImage) {

        byte[] intbuff = Arrays.copyOfRange(fwImage, 4, 8);
        ByteBuffer nrPart = ByteBuffer.wrap(intbuff);
        nrPart.order(ByteOrder.LITTLE_ENDIAN);
        int nrParts = nrPart.getInt();
        Spinner.FwDesc[] fwDescArr = new Spinner.FwDesc[nrParts];
        int curPos = 8;
        for (int i = 0; i < fwDescArr.length; ++i) {
            fwDescArr[i] = new Spinner.FwDesc();
            fwDescArr[i].writeBytes(Arrays.copyOfRange(fwImage, curPos, curPos + fwDescArr[i].size()),
                    fwDescArr[i].size());
            curPos += fwDescArr[i].size();
        }
        return fwDescArr;
    }

    // A dealer.fw file in the FW folder on external storage takes precedence over the bundled
    // asset. The stream is read in one call into a buffer sized by available(). Any I/O error
    // returns null.
    private byte[] GetSpinnerFwImage()
    {
        byte[] fw = null;
        AssetManager am = getAssets();
        try
        {
            File file = new File(Environment.getExternalStorageDirectory() + "/FW/" + "dealer.fw");
            InputStream fwStream;
            if (file.exists()) {
                fwStream = new FileInputStream(file);
            } else {
                fwStream = am.open("dealer.fw");
            }
            try {
                int fwSize = fwStream.available();
                Logger.info("Dealer fw size: " + fwSize);
                fw = new byte[fwSize];
                fwStream.read(fw);
            } finally {
                fwStream.close();
            }
        } catch (IOException ex) {
            Logger.crit( ex.toString());
            fw = null;
        }
        return fw;
    }

    private void OnSpinnerConnected() {
        OnSpinnerConnected_Keep(false);
    }

    // Compares the dealer firmware with the image and starts an update when needed. Until the
    // image CRC is ready, the first call schedules a retry 500 ms later; retries pass true and
    // keep rescheduling, while other calls return at once.
    private void OnSpinnerConnected_Keep(boolean waitedDouble){
        initDealerLogPath();
        try {
            if (!mFwCrcReady) {
                if (mWaitDesc && !waitedDouble){
                    return;
                }else {
                    mWaitDesc = true;
                    m_Handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            OnSpinnerConnected_Keep(true);
                            m_Handler.removeCallbacks(this);
                        }
                    }, 500);
                }
                return;
            }

            int spinnerFWCrc = (int) m_Spinner.GetInfo().m_Status.FWCrc.get();
            boolean needCoreUpdate = m_Spinner.GetInfo().m_Status.needCoreFw.get() == 0x1;

            // A debug firmware build is left alone unless the dealer asks for a core update.
            if (m_Spinner.GetInfo().isDebugVersion() && !needCoreUpdate) {
                Logger.dev("This firmware is debug. Skipping upgrading");
                return;
            }
            // RSSI polling starts only for dealers that passed the waiting and debug checks. The
            // IllegalArgumentException it can throw is only logged.
            if (Build.VERSION.SDK_INT >= 18) {
                try {
                    startRSSIListener();
                } catch (IllegalArgumentException ex) {
                    Logger.dev("Can't listen to rssi, because virtual dealer is in action");
                }
            }

            // A zero CRC from the dealer stops the check without comparing.
            if (spinnerFWCrc == 0) {
                Logger.warn("SpinnerFWCrc is 0");
                return;
            }
            int chipID = m_Spinner.getChipID();
            // An update is needed when the dealer's CRC differs from the image CRC for its chip,
            // or when the dealer reports that core firmware is needed.
            boolean mustUpdateFw = spinnerFWCrc != m_FWImageCrc[chipID];
            if (!mustUpdateFw && !needCoreUpdate) {
                Logger.info("Spinner FW is up to date, " + Integer.toHexString(spinnerFWCrc));
            } else {
                Logger.info("FW CRC diff - Target: " + Integer.toHexString(spinnerFWCrc) +
                        " vs. Image: " + Integer.toHexString(m_FWImageCrc[chipID]));
                byte[] fwImage = GetSpinnerFwImage();
                if (fwImage == null) {
                    Logger.warn("Error reading FW image");
                    return;
                }

                Spinner.FwDesc[] fwDescArr = readFWDesc(fwImage);
                byte[] iapFwImage = null;
                if (mustUpdateFw) {
                    // Descriptor addresses count from the end of the descriptor table, so the main
                    // firmware for this chip is cut out at its address plus that offset.
                    int offset = fwDescArr.length * (new Spinner.FwDesc()).size() + 8;
                    for (Spinner.FwDesc fwDesc : fwDescArr) {
                        if (fwDesc.chipID.get() == chipID && Spinner.isMainFw(fwDesc.flag.get())) {
                            iapFwImage = Arrays.copyOfRange(
                                    fwImage,
                                    (int) fwDesc.addr.get() + offset,
                                    (int) (fwDesc.addr.get() + fwDesc.sizeFw.get()) + offset);
                            break;
                        }
                    }
                }
                ByteBuffer spinnerCoreFWImageB = null;
                // The core image holds all core descriptors followed by all core payloads, which
                // are taken one after another from the start of the data area.
                if (needCoreUpdate || m_Spinner.isNewUpdate()) {
                    int spinnerCoreFWSize = 0;
                    for (Spinner.FwDesc fwDesc : fwDescArr) {
                        if (Spinner.isCoreFw(fwDesc.flag.get()))
                            spinnerCoreFWSize += (fwDesc.size() + fwDesc.sizeFw.get());
                    }
                    // pad the core image up to a whole number of blocks
                    int blockSize = DealerTargetController.Companion.getBlockSize();
                    int paddedCoreFWSize = spinnerCoreFWSize;
                    // Rounds the size up to a whole block: 1000 bytes with a block size of 256
                    // gives 1000 - 232 + 256 = 1024, and the 24 extra bytes are filled with 0xFF.
                    if (spinnerCoreFWSize % blockSize != 0)
                        paddedCoreFWSize = spinnerCoreFWSize - (spinnerCoreFWSize % blockSize)
                                + blockSize;

                    spinnerCoreFWImageB = ByteBuffer.allocate(paddedCoreFWSize);
                    int offset = fwDescArr.length * (new Spinner.FwDesc()).size() + 8;
                    for (Spinner.FwDesc fwDesc : fwDescArr) {
                        if (Spinner.isCoreFw(fwDesc.flag.get())) {
                            spinnerCoreFWImageB.put(fwDesc.getBytes(fwDesc.size()));
                        }
                    }
                    for (Spinner.FwDesc fwDesc : fwDescArr) {
                        if (Spinner.isCoreFw(fwDesc.flag.get())) {
                            spinnerCoreFWImageB.put(Arrays.copyOfRange(fwImage, offset,
                                    offset + (int) fwDesc.sizeFw.get()));
                            offset += (int) fwDesc.sizeFw.get();
                        }
                    }

                    for (int i = 0; i < paddedCoreFWSize - spinnerCoreFWSize; ++i)
                        spinnerCoreFWImageB.put((byte) 0xFF);
                }

                // Both images are passed, either of them possibly null.
                if (!m_Spinner.UpdateFirmware(
                        spinnerCoreFWImageB != null ? spinnerCoreFWImageB.array() : null, iapFwImage)) {
                    Logger.warn("Failed to start FW update");
                    return;
                }
            }
        } finally {
            // Runs on every path, the early returns included, so loggers and dealer features are
            // refreshed each time.
            loadGameInfoIntoLoggers();
            m_Spinner.setFeaturesEnable(FeatureControllerHolder.INSTANCE);
        }
        // Reached only when no early return happened.
        if(getPreferredSpinnerInfo().equals(new SpinnerInfoSimplified(GetCurrentSpinnerInfo()))){
            Logger.info("Connected dealer is preferred");
        }
    }

    // Tags log output with the app UID, dealer ID, club and current board ID.
    public void loadGameInfoIntoLoggers() {
        String spinnerId = m_Spinner.GetInfo().GetSpinnerID();
        String boardId = GetGameController().getCurrentGame().GetCurrentBoard().GetBoardID();
        setGameInfoOnLoggers(getAppStatus().GetAppUidStr(), spinnerId, boardId);
    }

    private void setGameInfoOnLoggers(String appId, String spinnerId, String boardId) {
        Logger.setGameInfo(
                appId,
                spinnerId,
                GetClub(),
                boardId);
        m_Spinner.setGameInfo(appId, GetClub(), boardId);
    }

    public void notifyAboutConnectionIssues(){
        SendEvent(Event.GAME_CON_PROBLEM);
    }

    // Same tags, but with an empty board ID.
    public void clearGameInfoOnLoggers(){
        setGameInfoOnLoggers(getAppStatus().GetAppUidStr(),
                m_Spinner.GetInfo().GetSpinnerID(),
                "");
    }

    // Shows a long toast from the application context.
    public void InfoToUser(String txt)
    {
        Context context = getApplicationContext();
        CharSequence text = txt;
        int duration = Toast.LENGTH_LONG;

        Toast toast = Toast.makeText(context, text, duration);
        toast.show();
    }



    // Rotation limits: a file is replaced at 20 KiB, and names run from log000001 to log000199.
    static private final long APP_LOG_FILESIZE_MAX = 20*1024;
    static private final long APP_LOG_FILECOUNT_MAX = 200;


    private void ForceNewLogFile() {
        Logger.info("Force new app Logger file");
        Logger.closeOutputFiles();
        HandleLogFile();
    }

    // Opens a new app log file when none is open or the current one has reached 20 KiB.
    private void HandleLogFile()
    {
        // do we have a log file and if it's big enough for a new one
        if (Logger.isOutputInitialized() && Logger.getOutputFileSize() < APP_LOG_FILESIZE_MAX)
            return;

        if (m_LogFilePath == null) {
            Logger.warn("No LogFilePath");
            return;
        }

        File newLogFile = null;
        File oldestLogFile = null;
        // Takes the first free name, and "%06d" turns 4 into "log000004.txt". With log000001 to
        // log000003 present, log000004 is used.
        for (long l = 1; l <= APP_LOG_FILECOUNT_MAX - 1; l++) {
            newLogFile = new File(m_LogFilePath, String.format("log%06d.txt",l));
            if (newLogFile.exists()) {
                if (oldestLogFile == null || newLogFile.lastModified() < oldestLogFile.lastModified()) {
                    oldestLogFile = newLogFile;
                }
            } else {
                break;
            }
        }

        // When all 199 names exist, the file with the oldest modification time is deleted and
        // reused.
        if (newLogFile == null || newLogFile.exists()) {
            // we have used too many files
            newLogFile = oldestLogFile;
        }

        if (newLogFile == null) {
            Logger.warn("No Logfile");
            return;
        }

        if (newLogFile.exists()) {
            Logger.info("App Logger file wrap");
            if (!newLogFile.delete())
                Logger.warn("Failed to delete file: " + newLogFile.toString());
        }

        Logger.setOutputFile(newLogFile);
        Logger.info("New log file: " + newLogFile.getName());
    }

    public void newError() {
        m_Spinner.newError();
    }

    // Reconnects to the stored last dealer; nothing happens when none is stored.
    public void connectToLastSpinner(){
        if(lastDealer!=null) {
            NewSpinnerConnection(lastDealer.mac, lastDealer.name);
        }
    }


    public void clearWasBoardsSync(){
        mWasBoardsSync = false;
    }

    public boolean wasBoardsSync() {
        boolean wasSync = mWasBoardsSync;
        mWasBoardsSync = true;
        return wasSync;
    }

    public void setBatchModeActivatedOnlyPrefes(boolean enable){
        prefs.setUseBatch(enable);
    }

    // Unlike the variant above, this also switches the servers.
    public void setBatchModeActivatedPrefes(boolean enable){
        prefs.setUseBatch(enable);
        setBatchModeActivated(enable);
    }

    public boolean isTrialMode(){
        return prefs.useTrialMode();
    }

    public void clearGameCache() {
        CacheController.INSTANCE.removeAll();
    }

    public void setUseQuiet(boolean useQuiet){
        prefs.setUseQuiet(useQuiet);
    }

    public boolean useQuiet(){
        return prefs.useQuiet();
    }

    // Runs only while the offline game server is in use, Wi-Fi is not disabled and a game is
    // played. During a running sync it checks again in 20 s. With cached boards it turns Wi-Fi on
    // and syncs, leaving offline mode when all boards are sent while the start screen shows; the
    // next check follows 30 s later.
    private void checkBoardCache() {
        m_Handler.removeCallbacks(mCheckBoardCache);
        if(mNotNeededOfflineMode){
            return;
        }
        if (m_GameServer instanceof OfflineGameServer && !mWiFiDisabled) {
            if(mIsPlayingGame){
                final OfflineGameServer gameServer = ((OfflineGameServer) m_GameServer);
                if(gameServer.isSyncProcess()){
                    m_Handler.postDelayed(mCheckBoardCache, 20000);
                    return;
                }
                if (gameServer.hasBoards()) {
                    WifiController.INSTANCE.setWifiEnabled(this, true, gameServer, isOn-> {
                        Synchronization.INSTANCE.synchronizeBoards(null, this, callBackSync -> {
                            if (!gameServer.hasBoards()) {
                                SendEvent(Event.BOARDS_SYNCED);
                                if (m_GameController.getUIState() == GameController.UIState.UI_START) {
                                    stopOfflineModeByTime(true);
                                }
                            }
                            startCheckSync();

                        }, false,false);
                    });
                } else {
                    startCheckSync();
                }

            }

        }
    }

    // Replaces any pending check with one 30 s ahead.
    public void startCheckSync(){
        m_Handler.removeCallbacks(mCheckBoardCache);
        m_Handler.postDelayed(mCheckBoardCache, 30000);
    }

    public void stopDealerCommunication(){
        m_Spinner.stop();
    }

    // Syncs cached games one after another. Each entry's "Game" ID is loaded from the cache, the
    // previous board is rebuilt from its "PB" object, and the offline server gets the game before
    // Wi-Fi is enabled and boards are sent. A successful step recurses with the rest of the queue;
    // a failure ends with a message.
    public void syncAllNow(ArrayDeque<JSONObject> boardsDevices, FragmentManager fragmentManager, SuccessCallback<String> resultCallback){
        if(boardsDevices.isEmpty()){
            if(resultCallback!=null) {
                resultCallback.success("All boards are synchronised");
            }
            return;
        }
        GameController gameController = getGameController();
        JSONObject current = boardsDevices.removeFirst();
        current.optString("Game");
        JSONObject gameObj = CacheController.INSTANCE.get(current.optString("Game"), CacheCodes.Game).get();
        gameController.getCurrentGame().SetGame(gameObj.toString(), AppConfig.Companion.isDealerVersion());
        Board previousBoard = new Board();
        previousBoard.FromJSON(gameObj.optJSONObject("PB"), false, false);
        gameController.getCurrentGame().setPreviousBoardStruct(previousBoard);
        gameController.getCurrentGame().SetGame(gameObj.toString(), AppConfig.Companion.isDealerVersion());
        // A game server that is not offline is swapped through setBatchModeActivated. After the
        // step, the swap is undone when batch mode is not set in preferences.
        if(!(getGameServer() instanceof OfflineGameServer)){
            setBatchModeActivated(true);
        }
        ((OfflineGameServer)getGameServer()).setGame(gameController.getCurrentGame().toJson(4));
        String sessionID = gameController.getCurrentGame().GetSessionID();
        String tableID = gameController.getCurrentGame().GetTableID();
        WifiController.INSTANCE.setWifiEnabled(this, true, getGameServer(), (isOn)->{
            if(isOn){
                Synchronization.INSTANCE.synchronizeBoardsWithProgress(fragmentManager, this, sessionID, tableID, callBackSync -> {
                    if(callBackSync!=null && callBackSync){
                        syncAllNow(boardsDevices, fragmentManager, resultCallback);
                    }
                    else if(resultCallback !=null) {
                        resultCallback.success("Failed to synchronise boards. Please try later");
                    }
                    if(!isBatchModeEnabled()){
                        setBatchModeActivated(false);
                    }
                }, true,true, (v)->{});
            }
            else if(resultCallback !=null) {
                resultCallback.success("Failed to turn on WiFi");
            }
        });

    }


    private interface RemoveCallback {
        void onSuccess();
    }


    // Sends cached boards. It does nothing while the sync dialog is shown, and reports the boards
    // as synchronised when none are cached, or when there is no offline state and no confirmation
    // was requested. Quiet mode is forced on during the sync and restored afterwards.
    public void syncNow(boolean isShowConfirm, FragmentManager fragmentManager, SuccessCallback<String> callback) {
        if (isShowSyncDialog) return;
        boolean useQuiet = useQuiet();
        if (!useQuiet) {
            setUseQuiet(true);
        }
        // The ! covers the three offline checks, and && binds before ||. The early exit is
        // therefore (no offline state and no confirmation) or no cached boards.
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
        WifiController.INSTANCE.setWifiEnabled(this, true, m_GameServer, wifiOn -> {
            Synchronization.INSTANCE.synchronizeBoards(fragmentManager, this, isSync -> {
                setUseQuiet(useQuiet);
                if (isSync != null && isSync) {
                    if (callback != null) {
                        callback.success("Synchronization are finished");
                        // Switching online sits inside the callback check, so it runs only when a
                        // callback was given. Leaving offline mode is tried either way.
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
            }, isShowConfirm, false);
        });
    }

    public String getDealerLogEnableStatus() {
        return shouldSendLog ? "Stop" : "Start";
    }

    public boolean isSendLogEnabled() {
        return shouldSendLog;
    }

    // Text for the sync state. Only an offline game server can report pending boards.
    public String syncStatus() {
        if (m_GameServer instanceof OfflineGameServer) {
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
        showGamePopUp("Are you sure?", message, 0, callback);
    }

    // Stores the pop-up contents and tells the UI to show it. An earlier pop-up that was not shown
    // yet is overwritten.
    public void showGamePopUp(String title, String message, long time, GameActivity.PopupCallback callback) {
        mGamePopUpMessage = message;
        mGamePopUpCallback = callback;
        mGamePopUpTitle = title;
        mGamePopUpTime = time;
        SendEvent(Event.GAME_SHOW_GAME_POP_UP);
    }

    public void showSpinnerNotCalibratedDialog() {
        showGamePopUp("Calibration", "The dealer is not calibrated", 0, null);
    }

    public void showManualCalibrationDialog(String message) {
        showGamePopUp("Calibration", message, 0, null);
    }

    public void showToast(String message) {
        mGameToastMessage = message;
        SendEvent(Event.GAME_SHOW_TOAST);
    }

    // Both servers get the same setting, and a missing server is skipped.
    public void useGameFromCache(boolean use) {
	    if (m_GameServer != null) {
	        m_GameServer.useGameFromCache(use);
        }
        if (m_ControlServer != null) {
            m_ControlServer.useGameFromCache(use);
        }
    }

    // The dealer's state sending follows the requested value, but the servers follow the
    // online-only preference, which forces online. While boards are cached during a game, the
    // servers are not switched online; going online mid-game with two unsynchronised boards leaves
    // them offline.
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

    // Tells the UI that the eject option is active and starts a wait of 1 on the current board. A
    // missing board only logs a crash.
    public void activeCardEjectOption() {
        SendEvent(Event.ACTIVE_CARD_EJECT_OPTION);
        try {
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
            // The start button follows whether the game lets the tablet control ejecting, and that
            // choice is also saved to preferences.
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

    // Rebuilds the connection to the same dealer, only after it was lost.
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

    // Resetting the controller's bad-connection count makes counting start again from zero.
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

    // True when the selected tournament in the list is of the Swiss pairs or Swiss teams type. An
    // ID not found in the list gives false.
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

    // Replaces the dealer with a tray; no dealer listener is attached to it.
    public void removeDealer() {
        m_Spinner.stop();
        m_Spinner.stopAsync();
        m_Spinner = new Tray();
        m_GameController.setDealer(m_Spinner);
    }

    public String getServerName() {
        return m_GameServer.getName();
    }

	// Rebuilds the URL and name, then reports status to the server.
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

    // Copies every file in the app log folder to a folder on external storage on a background
    // scope. Errors are ignored.
    public void takeDumpLogs() {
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

    // Clears the problem flag without telling the UI, so the next failure raises the event again.
    public void resetProblems()
    {
        m_ServerConnectionProblem = false;
        m_GameController.resetProblems();
    }

    // Like resetProblems, but it also marks a reconnect request and pushes status straight away.
    public void reconnectToServer() {
        reconnectRequested = true;
        m_ServerConnectionProblem = false;
        m_GameController.resetProblems();
        SendStatusToServer();
    }

    // The value 200 is on the same 0-255 scale that SetDisplayBrightness converts to.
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

    // Tries up to 10 deletes, 10 ms apart, stopping at the first success. The callback runs and
    // mbRemoved is reset whether or not the file went away.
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

    // The callback runs on the worker thread; the callbacks used in this file only post back to
    // the handler.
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


    // Uploads at most one log file per call. Dealer logs come first, and the communication log is
    // used only when no dealer log was chosen; an app log that is not the current file takes over
    // from either. Empty files are deleted, and files six or more days old are deleted without
    // upload.
    private void SendLogFileToServer()
    {

        File logToSend = null;
        File uploadLog = null;

        // In offline, batch or syncing states an extra run is queued 30 s out. Whichever copy of
        // LogAction runs first removes the others.
        if (isOfflineMode() || isBatchModeEnabled() || isSyncingBoards()) {
            m_Handler.postDelayed(LogAction, 30000);
            return;
        }
        // A previous delete is still running.
        if (!mbRemoved) {
            return;
        }
        if (isPlayingGame() && !shouldSendLog) {
            return;
        }

        SimpleFileInfo sfi = null;

        // First send Dealer logs
        if (isAbleToSendDealerLogs(logToSend)) {
            // The first dealer folder that contains files is used, and its folder name becomes the
            // upload ID.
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
                    // Sorted oldest first by modification time. The oldest file is skipped when
                    // LogFileCompare matches it.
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
                    File dlfile = list[0];
                    if (m_Spinner != null) {
                        if (m_Spinner.LogFileCompare(dlfile)) {
                            dlfile = null;
                        }
                    }
                    if (dlfile != null) {
                        logToSend = dlfile;
                        sfi = new SimpleFileInfo(dlfile);
                        // A name containing "calib" is uploaded with type CALIB, anything else as
                        // a dealer log.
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
                        // The app log replaces a dealer or communication log chosen above, since
                        // only one file is uploaded per call.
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

        // An empty file is deleted rather than uploaded.
        if (uploadLog.length() == 0) {
            uploadLog.delete();
            return;
        }

        final File logFile = uploadLog;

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

                // The file is deleted only when the server reports success on its last batch. The
                // next upload follows 5 s after the delete.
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
                // Failures are not announced while offline or in batch mode. The file stays for a
                // later attempt.
                if (!isOfflineMode() && !isBatchModeEnabled()) {
                    Logger.warn("(UPLOADING) Log file upload failed, keeping file: " + logFile.toString());
                    InfoToUser("(UPLOADING) Uploading of logs is failed");
                }
                return false;
            }
        };
        if (uploadLog != null) {
            // Example: a file modified 7 days ago converts to 7, which is not under 6, so it is
            // deleted instead of uploaded.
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

    // The file argument is null at each call here. All three checks need a working server
    // connection and, during a played game, the fast-log feature.
    private boolean isAbleToSendDealerLogs(File uploadLog) {
        return IsServerConnectionOk()
                && (!IsGameActive() || !mIsPlayingGame || isAllowedUploadLogs())
                && uploadLog == null
                && m_AppConfig.isSendDealerLog()
                && DEALER_LOG_PATH != null
                && SpinnerApp.get().shouldCreateDealerLogs();
    }

    // Communication logs also need a communication log level other than the first one.
    private boolean isAbleToSendCommLogs(File uploadLog) {
        return IsServerConnectionOk()
                && (!IsGameActive() || !mIsPlayingGame || isAllowedUploadLogs())
                && uploadLog == null
                && m_AppConfig.getLogLevelComm().ordinal() != 0;
    }

    // App logs also need the send flag from the config, a log folder and shouldCreateTabletLogs.
    private boolean isAbleToSendAppLogs() {
        return IsServerConnectionOk()
                && (!IsGameActive() || !mIsPlayingGame || isAllowedUploadLogs())
                && m_AppConfig.isSendAppLog()
                && m_LogFilePath != null
                && SpinnerApp.get().shouldCreateTabletLogs();
    }

    private void copyingLogsToExtStorage(File logFile, StringBuilder text) throws IOException {
        File copy = new File(Environment.getExternalStorageDirectory() + "/BRIDGE_LOGS/logs/" + logFile.getName() + "_" + System.currentTimeMillis() + ".txt");
        copy.getParentFile().mkdirs();
        copy.createNewFile();
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(copy)));
        writer.write(text.toString());
        writer.close();
    }

    // Toggles a 30 s scan; the update count restarts with each start.
    public void toggleSpinnerScan()
    {
        if (m_SpinnerScanner.IsActive())
            m_SpinnerScanner.Stop();
        else {
            m_SpinnerScanner.Start(m_BTDeviceScanCallback, 30000L);
            m_SpinnerSearchCount = 0;
        }
    }

    // Converts a percentage to the 0-255 brightness range
    private void SetDisplayBrightness(int percent) {
        // Example: 100 gives 255, and 10 gives 25 with integer division.
        SettingsProvider.setBrightness(this, percent * 255 / 100);
    }

	// Pairs the server seconds with elapsedRealtime, which keeps counting during sleep and does
	// not follow wall-clock changes.
	private void SetServerTimeStamp(long time)
	{
		m_ServerTimestamp = time;
		m_ServerTimestampUpdateTime = SystemClock.elapsedRealtime();
	}
	
	private SpinnerService getSelf()
	{
		return this;
	}

	// Server time in seconds, advanced by the time elapsed since the last server update
	private long CurrentServerTimeStamp()
	{
		long timestamp = m_ServerTimestamp;
		if (timestamp == 0L) {
			return 0L;
		}
		// Example: a stored value of 1000 with 2500 ms elapsed since it arrived gives 1002,
		// because the division drops partial seconds.
		return timestamp + (SystemClock.elapsedRealtime() - m_ServerTimestampUpdateTime) / 1000L;
	}

	// The same estimate in milliseconds, as a Date, or null before any server time arrived.
	private Date CurrentServerTime()
	{
		long timestamp = m_ServerTimestamp;
		if (timestamp == 0L) {
			return null;
		}
		long millis = timestamp * 1000L + (SystemClock.elapsedRealtime() - m_ServerTimestampUpdateTime);
		return new Date(millis);
	}

	// Turns developer mode on only if it is off, going through the toggle so the toast and event
	// follow.
	public void enableDeveloperMode()
	{
		if (!m_developerEnabled) {
			toggleDeveloperMode();
		}
	}

	public void toggleDeveloperMode()
	{
		m_developerEnabled ^= true;
		if (m_developerEnabled) {
			InfoToUser("DEVELOPER MODE ENABLED");
		} else {
			InfoToUser("DEVELOPER MODE DISABLED");
		}
		SendEvent(Event.DEVELOPER_EVENT);
	}

	public boolean isDeveloperEnabled()
	{
		return m_developerEnabled;
	}

	public boolean isVirtualPlayerPlaying()
	{
		return m_VirtualPlayer.isPlaying();
	}

	// Starts the virtual player when it is idle and stops it when it is playing.
	public void toggleVirtualPlayer()
	{
		if (m_VirtualPlayer.isPlaying()) {
			m_VirtualPlayer.stop();
		} else {
			m_VirtualPlayer.start();
		}
	}

	// The dialog writes its value back through setOfflineSensitive.
	public void showAdjustOfflineDialog(Activity activity) {
		new AdjustOfflineDialog(this::setOfflineSensitive, getOfflineSensitive()).show(activity.getFragmentManager(), "ad_off");
	}

	public void dealingDone()
	{
	}

	public List<SpinnerInfoSimplified> prevDealers() {
		return dealerManager.previousDealers();
	}

	public SpinnerInfoSimplified lastDealer() {
		return lastDealer;
	}

	public String lastPlayedBoard() {
		return m_GameController.buildPlayedBoardsInfo();
	}
	public void emptyPlayedBoards() {
		m_GameController.emptyPlayedBoards();
	}

	public void getGame(String tournamentID, GameController.Callback whenGot)
	{
		m_GameController.getGame(true, tournamentID, whenGot);
	}

	public void getGame(boolean newGame, GameController.Callback whenEnd)
	{
		m_GameController.getGame(newGame, m_SelectedTableID, whenEnd);
	}

	
	// Falls back to the default address only when the field is null.
	public String getServerUrl() 
	{
		if (mServerUrl == null) 
		{
			return getDefaultServer();
		}
		return mServerUrl;
	}

	// Fallback address written to preferences when no server is stored.
	public static String getDefaultServer()
	{
		return "https://spinnerhost.example/app";
	}

	public String GetWepApiUrl()
	{
		return "";
	}
	
	public boolean isUseCustomServer() 
	{
		return PreferencesHelper.get(this).useCustomServer();
	}

	public AppStatus getAppStatus()
	{
		return m_AppStatus;
	}
	
	public AppConfig getAppConfig()
	{
		return m_AppConfig;
	}

	// Reads the flag from the refreshed dealer info.
	public boolean isLogSuspended()
	{
		return GetCurrentSpinnerInfo().isLogSuspended();
	}

	// Adds ", " after a non-empty name so it can prefix other text.
	public String getSelectedTournamentName()
	{
		String name = getSelectedTournamentNameNotInfo();
		if (name.isEmpty()) {
			return "";
		}
		return name + ", ";
	}
	
	// Looks the selected ID up in the tournament list. A missing list or an unknown ID gives an
	// empty string.
	public String getSelectedTournamentNameNotInfo()
	{
		String tour = GetTournamentSelection();
		List<SimpleTournamentInfo> list = GetTournamentsList();

		if (list == null) {
			return "";
		}

		for (int i = 0; i < list.size(); i++)
		{
			try
			{
				SimpleTournamentInfo info = list.get(i);
				if (info.getId().equals(tour))
				{
					return info.getName();
				}
			}
			catch (NullPointerException e)
			{
				e.printStackTrace();
			}
		}
		

		return "";
	}
	
	public boolean isLinkedAsMaster()
	{
		return isLinkedAsMaster;
	}

	public boolean isMasterSlave() {
		return isMasterSlave;
	}

	public void checkSensors() {
		m_Spinner.checkSensors();
	}

	public GameServer getGameServer()
	{
		return m_GameServer;
	}

	public File getAppLogPath() { return m_LogFilePath; }
	
	public void setCommunicationWithDealerEnabled(boolean enabled) {
		m_Spinner.setCommunicateWithDealer(enabled);
	}
	
	public ControlServer getControlServer()
	{
		return m_ControlServer;
	}
	
	private void initLatencyMeasurer() 
	{
		// Like the Wi-Fi measurer: the internet latency is measured only when the server turns on
		// the communication quality feature.
		latencyMeasurer = FeatureControllerHolder.INSTANCE.getFeatureConfig().isCommunicationQualityEnabled()
				? LatencyMeasurerProvider.getGoogleMeasurer() : LatencyMeasurerProvider.getStub();
	}

	// Swaps both servers. Batch mode outside master/slave copies the game server's pending
	// commands and installs offline servers seeded with the current game; otherwise the linked
	// table's LinkedAsSlave flag chooses slave or master servers. Afterwards the URL and
	// controller are updated, and each copied command with a callback fails with "offline".
	synchronized public void setBatchModeActivated(boolean isBatch) {
		ArrayList<SpinnerServer.Command> commands = null;
		if (isBatch && !isMasterSlave) {
			commands = m_GameServer.takeCopyCommands();
			m_GameServer = new OfflineGameServer(this, "");
			m_ControlServer = new OfflineControlServer(this, "");
		} else {
			JSONObject linkedResponse = getLinkedTable();
			if (linkedResponse != null) {
				boolean slave = linkedResponse.optBoolean("LinkedAsSlave");
				if (slave) {
					m_GameServer = new SlaveGameServer(this, "");
					m_ControlServer = new SlaveControlServer(this, "");
				} else {
					m_GameServer = new MasterGameServer(this, "");
					m_ControlServer = new MasterControlServer(this, "");
				}
			} else {
				m_GameServer = new MasterGameServer(this, "");
				m_ControlServer = new MasterControlServer(this, "");
			}
		}

		if (m_GameServer instanceof OfflineGameServer) {
			((OfflineGameServer)m_GameServer).newGame(m_GameController.getCurrentGame());
		}

		SetServerUrl();
		m_GameController.setGameServer(m_GameServer);
		// Commands pending on the previous server fail once it is replaced by the offline one
		if (commands != null) {
			for (SpinnerServer.Command command : commands) {
				if (command == null) continue;
				if (command.Callback == null) continue;
				command.Callback.Failed("offline", "Wi-Fi disabling");
			}
		}
	}

	// Blocks offline mode until resetFlags clears it.
	public void setNotNeededOfflineMode() {
		mNotNeededOfflineMode = true;
	}

	public void resetFlags() {
		mNotNeededOfflineMode = false;
		mProblem = false;
	}

	public boolean isOfflineMode() {
		return mbOfflineMode;
	}

	// Leaves offline mode at once: it cancels both stop timers, turns batch mode off in
	// preferences, goes online and resets the controller's offline state.
	public void stopOfflineModeNow() {
		m_Spinner.turnOnSendingDealerState();
		mbOfflineMode = false;
		m_Handler.removeCallbacks(mStopOfflineMode);
		m_Handler.removeCallbacks(mStopOfflineModeByTime);
		if (isBatchModeEnabled()) {
			prefs.setUseBatch(false);
		}
		useOnline(true);
		m_GameController.resetBadConnectionCount();
		m_GameController.stopOffline();
		clearWasBoardsSync();
	}

	// Refuses to leave offline mode during a game while boards are cached or batch mode is on.
	public void stopOfflineModeBackground() {
		if (hasPlayedBoards() && mIsPlayingGame) {
			return;
		}
		if (mIsPlayingGame && isBatchModeEnabled()) {
			return;
		}
		stopOfflineModeNow();
	}
	
	// Completes only on the start screen; elsewhere it retries every 5 s. When no start request
	// came in since the last check, the game goes online; otherwise the counters are aligned and
	// another stop period starts.
	private void stopOfflineModeByTime(boolean force) {
		m_Handler.removeCallbacks(mStopOfflineModeByTime);
		if (m_GameController.getUIState() != GameController.UIState.UI_START) {
			m_Handler.postDelayed(mStopOfflineModeByTime, 5000);
		} else {
			// && binds before ||, so the stop proceeds when no boards are cached and none are
			// syncing, or when no game is played. Otherwise it retries in 5 s.
			if(!hasPlayedBoards() && !isSyncingBoards() || !mIsPlayingGame) {
				if (!mbOfflineMode) return;
				if(mNotNeededOfflineMode) return;
				if (mIsPlayingGame && isBatchModeEnabled()) return;
				clearWasBoardsSync();
				if (!force) {
					Logger.warn("Stopping offline mode");
				}
				mbOfflineModeStop = false;
				// A new start request came in meanwhile: wait another period before going online
				if (mRetryOfflineCount == mRetryOfflineOldCount) {
					mbOfflineMode = false;
					if (useQuiet() && m_GameServer instanceof OfflineGameServer) {
						useOnline(true);
					}
					m_GameController.stopOffline();
					SendEvent(Event.STOP_OFFLINE_GAME);
				} else {
					mRetryOfflineOldCount = mRetryOfflineCount;
					stopOfflineMode(true);
				}
			} else {
				m_Handler.postDelayed(mStopOfflineModeByTime, 5000);
			}
		}
	}

	// Arms a single 45 s stop timer, and further calls are ignored until stopOfflineModeByTime
	// clears mbOfflineModeStop. The non-forced path also schedules a board cache check.
	public void stopOfflineMode(boolean force) {
		if (!mbOfflineMode) 
		{
			return;
		}

		if (mbOfflineModeStop) 
		{
			return;
		}
		
		mbOfflineModeStop = true;
		if (force) {
			m_Handler.removeCallbacks(mStopOfflineModeByTime);
			m_Handler.postDelayed(mStopOfflineModeByTime, 1000 * 45);
		} else {
			startCheckSync();
			m_Handler.removeCallbacks(mStopOfflineMode);
			m_Handler.postDelayed(mStopOfflineMode, 1000 * 45);
		}
	}

	public boolean hasPlayedBoards() {
		return m_GameServer.hasBoards();
	}

	public interface StartOfflineModeCallback {
		void onStarted();
	}

	// Switches to offline play during a game. On the first request the dealer stops sending its
	// state, and 100 ms later batch servers are installed, eject options set, the board cache
	// created and START_OFFLINE_GAME sent. When already offline or in batch mode, only the servers
	// go offline and the callback runs at once.
	public void startOfflineMode(StartOfflineModeCallback whenStarted) 
	{
		if (isUseOnlyOnline()) 
		{
			return;
		}
		if (!mIsPlayingGame) return;
		if (mNotNeededOfflineMode) return;
		// Counted on every request that passes the guards, so stopOfflineModeByTime can tell that
		// a new request came in.
		mRetryOfflineCount = mRetryOfflineCount + 1;
		if (!mbOfflineMode && !isBatchModeEnabled()) 
		{
			m_Spinner.disableSendingDealerState();
			mRetryOfflineOldCount = mRetryOfflineCount;
			Logger.warn("Starting offline mode");
			mbOfflineMode = true;
			m_Handler.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					m_Handler.removeCallbacks(this);
					setBatchModeActivated(true);
					useOnline(false);
					Game game = m_GameController.getCurrentGame();
					int lastBoardNumber = 0;
					if (game != null) {
						EjectCardMethod ejectCardMethod = game.getEjectCardMethod();
						boolean ejectWait = ejectCardMethod == EjectCardMethod.NotFirstRoundAuto && !m_GameController.isFirstBoard();
						// && binds before ||. Automatic eject for all rounds applies for
						// AllRoundsAuto, for NotFirstRoundAuto after the first board, and for
						// FirstRoundAuto on the first board before it was ejected.
						if (ejectCardMethod == EjectCardMethod.AllRoundsAuto 
								|| ejectWait 
								|| ejectCardMethod == EjectCardMethod.FirstRoundAuto 
								&& (!m_GameController.isFirstBoardEjected() && m_GameController.isFirstBoard())) {
							m_GameServer.setCardEjectOption(CardEjectOption.EjectForAllRounds);
							try {
								m_GameController.getCurrentGame().GetCurrentBoard().GetWait().stopWait();
							} catch (NullPointerException e) {
								// no current board to stop waiting on
							}
						} else {
							if (ejectWait) {
								m_GameController.getCurrentGame().GetCurrentBoard().GetWait().startWait(1);
							} else {
								m_GameServer.setCardEjectOption(null);
							}
						}
						Board current = game.GetCurrentBoard();
						if (current != null) {
							int boardNum = current.GetBoardNum();
							try {
								// Waiting restarts for the current round when the dealer's current
								// board UID matches the board's deal ID and a new round began.
								if (m_Spinner.Info.m_Status.CurrentBoardUID.get() == m_GameController.GetDealID(boardNum) && m_GameController.isNewRound()) {
									current.GetWait().startWait(current.GetRound());
								}
							} catch (NullPointerException e) {
								// spinner status not available yet
							}
						}
						// The cache is created from the number of boards played so far.
						lastBoardNumber = game.boardsPlayed();
					}
					m_GameServer.createCache(lastBoardNumber, game != null ? game.GetSessionID() : "", game != null ? game.GetTableID() : "",
							new GameServer.UpdateCacheCallback() {
						@Override
						public void onCacheCreated() {

						}

						@Override
						public void onError() {

						}

						// Cached played boards trigger a sync request 3 s later, with the sync
						// flag cleared so the request counts as new.
						@Override
						public void onBoardsArePlayed() {
							m_Handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									m_Handler.removeCallbacks(this);
									clearWasBoardsSync();
									SendEvent(Event.BATCH_NEED_SYNC_BOARDS);
								}
							}, 3000);
						}
					}, false);
					// The club is stored in the offline info cache.
					if (m_GameServer instanceof OfflineGameServer) {
						JSONObject tableInfo = new JSONObject();
						try {
							tableInfo.put("Club", GetClub());
						} catch (JSONException e) {
							e.printStackTrace();
						}
						((OfflineGameServer) m_GameServer).updateInfoCache(tableInfo);
					}
					if (whenStarted != null) {
						whenStarted.onStarted();
					}
					SendEvent(Event.START_OFFLINE_GAME);
				}
			}, 100);
		} else {
			useOnline(false);
			if (whenStarted != null) {
				whenStarted.onStarted();
			}
		}
	}

	public void setFederation(RegistrationType current) {
		currentClubFederation = current;
	}

	// NEW_USER is reported as RegistrationType.BPM.
	public RegistrationType getCurrentFederation() {
		RegistrationType currentFederation = currentClubFederation;
		if (currentFederation == RegistrationType.NEW_USER) {
			currentFederation = RegistrationType.BPM;
		}
		return currentFederation;
	}
}
