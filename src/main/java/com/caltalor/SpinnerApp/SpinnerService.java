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

@SuppressWarnings({"UnusedReturnValue", "unused"})
public class SpinnerService extends Service implements Runnable {

    public static final String NO_CURRENT_DEALER = "No current dealer";
    public static final String VIRTUAL_DEALER = "VIRTUAL DEALER";

	class LocalBinder extends Binder
	{
		/**
		 * This lets clients bound within the same process call the service directly.
		 */
		SpinnerService getService()
		{
			return SpinnerService.this;
		}
	}

	public interface EventCallback
	{
		public void OnNewEvent(Event EventID);
	}

	private final IBinder mBinder = new LocalBinder();

	public static final String[] BT_MAC_PREFIX = new String[] {
            "00:1E:C0:",
            "04:91:62",
            "E8:EB:1B"
    };

	public boolean m_GetResultsPending = false;

    LatencyMeasurer latencyMeasurer = LatencyMeasurerProvider.getGoogleMeasurer();
    WifiSignalMeasurer wifiMeasurer;

	// The handler binds to the looper of the thread that creates the service, so every action
	// posted here runs on that thread.
	Handler m_Handler = new Handler();

	// Drops pending callbacks and re-checks the cached boards
	Runnable mCheckBoardCache = () -> {
		m_Handler.removeCallbacks(this);
		checkBoardCache();
	};

	private BluetoothGatt m_BluetoothGatt;
	public Spinner m_Spinner = new Spinner(GetNewTargetCom(""));
	private String mGameToastMessage = "";

	public boolean syncFailed = false;
    private String mGamePopUpMessage = "";
    private String mGamePopUpTitle = "";
    private long mGamePopUpTime = 0;
    private GameActivity.PopupCallback mGamePopUpCallback = null;

	private int mLastBoardNumber = 0;

	private int[] m_FWImageCrc = new int[2];
	private boolean mFwCrcReady = false;

	private ControlServer m_ControlServer = new MasterControlServer(this, "");
    private GameServer m_GameServer = new MasterGameServer(this, "");

	private static boolean sEnabled = true;

	private BTDeviceScanner m_SpinnerScanner = GetNewDeviceScanner();
	private ArrayList<String> m_SearchResults = new ArrayList<>();
	private ArrayList<SpinnerInfo> m_SpinnersInRangeList = new ArrayList<>();
	private long m_SpinnerSearchCount = 0;
	private String mDealerName = "";
    private String mDealerBT = "";
	private Boolean mbUseTrialMode = null;
	private boolean mIsPlayingGame;
	private RegistrationType currentClubFederation;
    private long dealId;

	// m_Spinner and m_GameServer are declared above, so they are already set when this initializer
	// runs. Moving either below this line would pass null. m_VirtualPlayer relies on the same
	// order for m_GameController.
	private GameController m_GameController = new GameController(m_Spinner, m_GameServer, this);

	private File m_LogFilePath = null;
    private File DEALER_LOG_PATH = null;

	private AppStatus m_AppStatus = null;

	private boolean mbDealer = false;

	// This is static, so numbering continues across service instances within the same process.
	private static long TestPacketSequence = 1;

	public AppConfig m_AppConfig = new AppConfig();

	private String UidStr = "";

	private DealerInactivityDeterminer inactivityDeterminer;
	// --------------------
    // - TICK
    // - Test: Periodically sends test packets to the control server
    private final Runnable TestIntervalAction = new Runnable () {
        public void run ()
        {
        	try
        	{
				// Pending copies are removed first so at most one run of this action is queued.
				m_Handler.removeCallbacks(TestIntervalAction);

				if (TestIntervalActive())
				{
					
					// A zero or negative interval ends the loop here without rescheduling. It runs
					// again only if it is posted from elsewhere.
					if(m_AppConfig.getTestInterval() < 1)
					{
						return;
					}

					JSONObject TestPacket = new JSONObject();
					
					try {
						TestPacket.put("Sequence", TestPacketSequence);
						TestPacket.put("TestInterval", m_AppConfig.getTestInterval());
						if(m_AppConfig.getTestPayload() > 0) {
							// The payload is getTestPayload() copies of 'X'; for example, 4 gives
							// "XXXX". This varies the packet size.
							char[] charArray = new char[m_AppConfig.getTestPayload()];
							java.util.Arrays.fill(charArray, 'X');
							String payload = new String(charArray);
							TestPacket.put("Payload", payload);
						}
					} catch (JSONException e) {
						Logger.crit("JSONException: " + e.toString());
					}

					// The sequence number advances only when the send reports success, so the next
					// packet reuses a failed packet's number.
					if(m_ControlServer.SendTestPacket(TestPacket))
						TestPacketSequence++;
					// uptimeMillis does not advance during deep sleep, so the interval counts only
					// awake time.
					if(!m_Handler.postAtTime(this, SystemClock.uptimeMillis() + m_AppConfig.getTestInterval())) {
						Logger.warn("Next TestIntervalAction failed");
					}
				}
        	} catch (Exception ex) {
        		// Exceptions are only logged. If one is thrown before postAtTime, the next run is
        		// not queued and the loop stops.
        		Logger.dev("Exception " + ex.getMessage()); 
        	}
        }
        
    };

    private GameType gameType = new Single();

	private SpinnerInfoSimplified preferredSpinner;
	private PreferencesHelper prefs;

    private String m_LastPlayerRegisterError = null;

	private boolean m_GetMachineStatOnConnectionDone = false;

    public boolean reconnectRequested = false;
    private long mLastTimeIssue = 0;
    private boolean mLastProblemState = false;
    private boolean m_ServerConnectionProblem = true;

	private DealerBatteryManager batteryManager = new DealerBatteryManager(integer -> {
		ToastHelper.showLong(SpinnerService.this, "Please add battery charger \nOnly " + integer + "% battery left");
		ToastHelper.showLong(SpinnerService.this, "Please add battery charger now");
		// The Kotlin function type expects a Unit result.
		return Unit.INSTANCE;
	});
											
	BluetoothAdapter m_BluetoothAdapter;

	private VirtualPlayer m_VirtualPlayer = new VirtualPlayer(m_GameController);
	private DealerManager dealerManager = new DealerManager();
	private String currentRSSI = "";
	private String mServerUrl = "";

    private boolean shouldSendLog = true;

    public PowerMode powerMode = new StubPowerMode();

	// - Periodical statistics collection
	private Runnable writeStat = new Runnable() {
		public void run() {
			try {
				m_Handler.removeCallbacks(writeStat);
				// The next run is queued before writing, so the 60000 ms (one minute) period is
				// measured from the start of each write.
				m_Handler.postAtTime(this,
							SystemClock.uptimeMillis() + 60000);
			} catch (Exception ex) {
				Logger.dev("Exception " + ex.getMessage());
			}
			m_Spinner.writeStat();
		}
	};

	private boolean mWiFiDisabled = false;

	private BroadcastReceiver adapterStateChangeReceiver = new AdapterStateChangeReceiver(new AdapterStateChangeReceiver.WifiStateChangeCallback() {
		@Override
		public void onTurnOff() {
            onFailed();
            // The flag is set before the batch-mode check, so it is kept even when batch mode
            // skips the rest.
            mWiFiDisabled = true;
            if (isBatchModeEnabled()) {
                return;
            }

            // Online-only mode marks a connection problem instead of falling back to offline mode.
            // Listeners are told only when a game callback is registered.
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
			// Turning back on only matters in offline mode. Cached boards are synced; without any,
			// offline mode is simply left.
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
	boolean mWasBoardsSync = false;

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

	private boolean isLinkedAsMaster = true;
	private boolean isMasterSlave = false;

	private BTState m_BTState = BTState.INIT;

	private Spinner m_SpinnerToVerify = null;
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
				// The state is read from the adapter, not from the intent. The intermediate
				// turning-on and turning-off states change nothing.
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
	
	
	private final com.caltalor.SpinnerApp.Spinner.EventCallback m_SpinnerToVerifyCallback = new com.caltalor.SpinnerApp.Spinner.EventCallback() {
		
		@Override
		public void OnStartConnectionDone(final boolean Connected, String gameId) {
			if(m_SpinnerToVerify == null) {
				return; // object not ready
			}

			Logger.dev("OnStartConnectionDone, Succes = " + Connected);
			// The timeout is cancelled first so OnSearchVerifyDone is not reported twice, once as
			// a result and once as a timeout.
			m_Handler.removeCallbacks(SpinnerVerifyTimeoutAction);
			
			// The result is handled on the handler's thread after this callback returns, not
			// inside it.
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
	
	
	// This reports a failed verification when no connection result arrives before it fires.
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
					// Updates take the same path as newly found devices.
					OnNewDeviceScanned(BTMAC, DeviceInfo);		
		}
	};


	// --------------------
	// - TICK
	// - Pass events to service caller
	private final Runnable TickInterval = new Runnable() {
		public void run() {
			try {
				m_Handler.removeCallbacks(TickInterval);
				SendEvent(Event.SERVER_INFO_CHANGED);
				// The action repeats every 1000 ms, so callers get SERVER_INFO_CHANGED once a
				// second.
				if (!m_Handler.postAtTime(this,
						SystemClock.uptimeMillis() + 1000)) {
					Logger.warn("Next TickInterval failed");
				}
			} catch (Exception ex) {
				Logger.dev("Exception " + ex.getMessage());
			}
		}
	};

    private int m_StartAppFindMeFlashCounter = 0;
	private String m_SelectedTournamentID = "";
	private String m_SelectedSessionID = "";
	private String m_SelectedTableID = "";
	public int m_TablesAmount = 0;

	private boolean mProblem = false;

	SharedPreferences.OnSharedPreferenceChangeListener m_SharedPreferencesListener = (preferences, key) -> {
        Logger.info("onSharedPreferenceChanged " + key);
        // A change to any of these three server keys recomputes the URL and clears the selected
        // tournament, session and table. This stops a selection made against the previous server
        // from being kept.
        if (key.equals("pref_server_addr_custom") 
        		|| key.equals("pref-use-custom")
        		|| key.equals("pref_server_addr")) {
        	SetServerUrl();
        	ClearSelectedTournamentSessionTable();
    	}
    };

	private boolean m_TournamentsListUpdating;
	private boolean m_SessionsListUpdating;
	private boolean m_ApplyTableSelectionInProgress;
	private List<SimpleTournamentInfo> m_TournamentsList;
	private JSONArray m_SessionsList;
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

				// The log file is handled before sending, and the pair repeats every 5000 ms.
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
				// The status is resent at the status interval from the app config.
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
}
