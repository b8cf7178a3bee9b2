package com.caltalor.SpinnerApp;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.view.Window;
import com.caltalor.SpinnerApp.board_results.BoardResult;
import com.caltalor.SpinnerApp.board_results.ResultsRepository;
import com.caltalor.SpinnerApp.dealer_settings.DealerManager;
import com.caltalor.SpinnerApp.dealer_settings.SpinnerInfoSimplified;
import com.caltalor.SpinnerApp.entities.AppConfig;
import com.caltalor.SpinnerApp.entities.AppStatus;
import com.caltalor.SpinnerApp.entities.DealerErrorInfo;
import com.caltalor.SpinnerApp.entities.Game;
import com.caltalor.SpinnerApp.game_screen.BTState;
import com.caltalor.SpinnerApp.game_screen.Event;
import com.caltalor.SpinnerApp.server.RankData;
import com.caltalor.SpinnerApp.settings.GameServerInfo;
import com.caltalor.SpinnerApp.settings.GameServerInfoHolder;
import com.caltalor.SpinnerApp.setup_table.SimpleTournamentInfo;
import com.caltalor.TargetCom;
import com.caltalor.TargetComBluetoothLE;
import com.caltalor.bt_scanner.BTDeviceScanner;
import com.caltalor.bt_scanner.BTLEDeviceScanner;
import com.caltalor.common_callbacks.SuccessCallback;
import com.caltalor.logging.Logger;
import com.caltalor.playerregistration.RegistrationType;
import com.caltalor.powermode.PowerMode;
import com.caltalor.powermode.PowerModeCreatorImp;
import com.caltalor.powermode.StubPowerMode;
import com.caltalor.utilities.DateUtils;
import com.caltalor.utilities.PreferencesHelper;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import org.json.JSONArray;
import org.json.JSONException;

public class SpinnerService extends Service implements Runnable {

	private SpinnerInfoSimplified				lastDealer;
	Handler										m_Handler = new Handler();
	public Spinner								m_Spinner = new Spinner(GetNewTargetCom(""));
	private ControlServer						m_ControlServer = new MasterControlServer(this, "");
	private GameServer							m_GameServer = new MasterGameServer(this, "");
	private BTDeviceScanner						m_SpinnerScanner = GetNewDeviceScanner();
	private GameController						m_GameController = new GameController(m_Spinner, m_GameServer, this);
	private File								DEALER_LOG_PATH = null;
	private AppStatus							m_AppStatus = null;
	public AppConfig							m_AppConfig = new AppConfig();
	private boolean								m_GetMachineStatOnConnectionDone = false;
	private DealerManager						dealerManager = new DealerManager();
	private String								mServerUrl = "";
	private String								mDealerName = "";	// Dealer name saved while trial mode is active
	private String								mDealerBT = "";		// Dealer BT MAC saved while trial mode is active
	private Boolean								mbUseTrialMode = null;
	public PowerMode							powerMode = new StubPowerMode();
	private BTState								m_BTState = BTState.INIT;

	private List< SimpleTournamentInfo >		m_TournamentsList = null;	// Server: our tournaments
	private JSONArray							m_SessionsList = null;		// Server: our sessions

	private String								m_SelectedTournamentID = "";
    private String								m_SelectedSessionID	= "";	// Selected session
    private String								m_SelectedTableID	= "";	// Selected table
	private boolean								isMasterSlave = false;
	private boolean								isLinkedAsMaster = true;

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
				return false;
			}
		});
	}

	private boolean								shouldSendLog = true;

    public void setShouldSendLog(boolean shouldSendLog) {
		this.shouldSendLog = shouldSendLog;
	}

    private int									mLastBoardNumber = 0;

    public void applyBatteryMode(View layoutPanel, View priPanel, View res, Activity activity) {
		Game currentGame =  GetGameController().getCurrentGame();
		int manulBatterymode =  getPowerMode();
		int boardsLeft = currentGame.GetTotalBoards() - currentGame.boardsPlayed();
		Window window = activity.getWindow();
		PowerModeCreatorImp powerModeCreator = new PowerModeCreatorImp(this, boardsLeft, layoutPanel, priPanel, res, window);
		powerMode = powerModeCreator.create(PowerMode.Mode.createFrom(manulBatterymode));
		powerMode.apply();
	}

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

	private RegistrationType currentClubFederation;
	private PreferencesHelper prefs;
	private long dealId;
	public void setCurrentAsPreferred() {
		preferredSpinner = new SpinnerInfoSimplified(GetCurrentSpinnerInfo());
		prefs.setPreferredDealer(preferredSpinner);
	}

	public boolean isSetAsPreferred() {
		return GetCurrentSpinnerInfo().isPreferred();
	}

	public void unsetCurrentAsPreferred() {
		preferredSpinner = new SpinnerInfoSimplified();
	}

	private SpinnerInfoSimplified preferredSpinner;

	public SpinnerInfoSimplified getPreferredSpinnerInfo() {
		return preferredSpinner;
	}

	public void stopReceivingLog() {
		m_Spinner.stopReceivingLog();
	}

	public void ejectCards() {
		m_Spinner.Reset();
	}

	private boolean mIsPlayingGame;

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

    public void toggleLogging() {
        m_Spinner.SuspendLog(!m_Spinner.Info.isLogSuspended());
    }

    public long getLastDealId() {
        return dealId;
    }

    public void rankApp(RankData rankData, SpinnerServer.CommandCallback callback) {
        m_GameServer.sendAppRank(rankData, callback);
    }
 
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
 
	public void getPastResults(final SuccessCallback<List<BoardResult>> success) {
		Game currentGame = m_GameController.getCurrentGame();
		String club = currentGame.GetTableID();

		int round = 0;
		int table = 0;
		try {
			String undecodedTable = currentGame.GetTable();

			// A leading section letter adds 1000 per letter (A = 1000, B = 2000, ...)
			if (!undecodedTable.contains("T")) {
				String alpha = undecodedTable.substring(0,1);
				if (alpha.length() > 0) {
					Integer intAlpha = alpha.codePointAt(0) - "A".codePointAt(0) + 1;
					table = intAlpha * 1000;
				}
			}

			String decodedTable = undecodedTable.replaceAll("[A-Z]*", "");
			table += Integer.parseInt(decodedTable);
		} catch (Throwable t) {
			success.success(new ArrayList<>());
			return;
		}

		ResultsRepository db = SpinnerApp.get().boardResultsRepo(m_GameServer);
		if (!currentGame.isBarometerSet()) {
			if (m_GameController.getUIState() == GameController.UIState.UI_CONTRACT && !m_GameController.isCurrentBoardLast()) {
			    round = currentGame.getPreviousBoardStruct().GetRound();
		    } else {
			    round = currentGame.GetCurrentBoard().GetRound();
		    }
			if (round == 0) {
			    if (success != null) {
			        success.success(new ArrayList<>());
                }
                return;
            }
		}

		db.getResults(club, table, round, mLastBoardNumber, results -> {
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


	private TargetCom GetNewTargetCom(String forcedName) {
    	return new TargetComBluetoothLE(this, forcedName);
    }
    
    private BTDeviceScanner GetNewDeviceScanner() {
		BTLEDeviceScanner bt = new BTLEDeviceScanner( this );
		bt.SetValidationServiceUUID(UUID.fromString("00035000-FDCC-44B4-8223-CEBBCC8F4862"), true);
		return bt;
    }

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

	private int getDealerLogLevel() {
		int level = 7;
		if (m_AppConfig != null) {
			level = m_AppConfig.getLogLevelDealer().val();
		}
		return level;
	}

	private void GetApplicationSettings() {
		Logger.info("Loading application settings");
		
 		String dealerName = prefs.getCurrentDealerName("No current dealer");
		String dealerMac = prefs.getCurrentMacAddress();
		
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

		m_Spinner.SetTempName(dealerName);
		m_Spinner.SetBTMAC(dealerMac);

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

	private String getLogFilesCount(File path) {
		if (path == null || path.listFiles() == null || path.listFiles().length <= 0) {
			return "0";
		}

		return String.valueOf(path.listFiles().length - 1);
	}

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
}
