package com.caltalor.SpinnerApp;

import android.app.Activity;
import android.app.Service;
import android.os.Binder;
import android.os.Handler;
import android.os.SystemClock;
import com.caltalor.SpinnerApp.batch.OfflineGameServer;
import com.caltalor.SpinnerApp.dealer_settings.DealerManager;
import com.caltalor.SpinnerApp.dealer_settings.SpinnerInfoSimplified;
import com.caltalor.SpinnerApp.dialog.AdjustOfflineDialog;
import com.caltalor.SpinnerApp.entities.AppConfig;
import com.caltalor.SpinnerApp.entities.AppStatus;
import com.caltalor.SpinnerApp.entities.Board;
import com.caltalor.SpinnerApp.entities.EjectCardMethod;
import com.caltalor.SpinnerApp.entities.Game;
import com.caltalor.SpinnerApp.game_screen.Event;
import com.caltalor.SpinnerApp.setup_table.SimpleTournamentInfo;
import com.caltalor.logging.Logger;
import com.caltalor.playerregistration.RegistrationType;
import com.caltalor.utilities.PreferencesHelper;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;

public class SpinnerService extends Service implements Runnable 
{
	private interface RemoveCallback 
	{
		void onSuccess();
	}
	
	public interface EventCallback
	{
		void OnNewEvent(Event event);
	}
	
	private SpinnerService getSelf()
	{
		return this;
	}
	
	class LocalBinder extends Binder 
	{
		SpinnerService getService() 
		{
			return SpinnerService.this;
		}
	}

	/**
	 * Created when the service is constructed, so posted runnables run on that thread's looper.
	 */
	Handler m_Handler = new Handler();

	private boolean        mIsPlayingGame;
	
	public Spinner m_Spinner = new Spinner(GetNewTargetCom(""));
	private ControlServer  m_ControlServer = new MasterControlServer(this,"");
	private GameServer     m_GameServer = new MasterGameServer(this,"");
	/**
	 * Field initializers run in declaration order, so m_Spinner and m_GameServer must be declared
	 * above this line.
	 */
	private GameController m_GameController = new GameController(m_Spinner, m_GameServer, this);
	private File           m_LogFilePath = null;
	private AppStatus      m_AppStatus = null;
	public AppConfig	   m_AppConfig = new AppConfig();
	private VirtualPlayer  m_VirtualPlayer = new VirtualPlayer(m_GameController);
	private DealerManager dealerManager = new DealerManager();
	private SpinnerInfoSimplified lastDealer;
	private PreferencesHelper prefs;

	private RegistrationType currentClubFederation;

	/**
	 * Server time in seconds, 0 while unknown; the update time is in elapsedRealtime milliseconds.
	 */
	private long m_ServerTimestamp = 0L;
	private long m_ServerTimestampUpdateTime = 0L;
	private boolean m_developerEnabled = false;

	// Server time in seconds, advanced by the time elapsed since the last server update
	private long CurrentServerTimeStamp()
	{
		long timestamp = m_ServerTimestamp;
		if (timestamp == 0L) {
			return 0L;
		}
		// Elapsed milliseconds are truncated to whole seconds, so a server time of 1000 with 2500
		// ms elapsed gives 1002. Zero means no server time has been received.
		return timestamp + (SystemClock.elapsedRealtime() - m_ServerTimestampUpdateTime) / 1000L;
	}

	private Date CurrentServerTime()
	{
		long timestamp = m_ServerTimestamp;
		if (timestamp == 0L) {
			return null;
		}
		// Keeps millisecond precision: a server time of 1000 with 2500 ms elapsed gives 1002500
		// ms.
		long millis = timestamp * 1000L + (SystemClock.elapsedRealtime() - m_ServerTimestampUpdateTime);
		return new Date(millis);
	}

	public void enableDeveloperMode()
	{
		if (!m_developerEnabled) {
			toggleDeveloperMode();
		}
	}

	public void toggleDeveloperMode()
	{
		// XOR with true flips the flag.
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

	public void toggleVirtualPlayer()
	{
		if (m_VirtualPlayer.isPlaying()) {
			m_VirtualPlayer.stop();
		} else {
			m_VirtualPlayer.start();
		}
	}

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

	private String mServerUrl = "";

	
	public String getServerUrl() 
	{
		// Only null falls back to the default; an empty string is returned as it is.
		if (mServerUrl == null) 
		{
			return getDefaultServer();
		}
		return mServerUrl;
	}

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

	public boolean isLogSuspended()
	{
		return GetCurrentSpinnerInfo().isLogSuspended();
	}

	public String getSelectedTournamentName()
	{
		String name = getSelectedTournamentNameNotInfo();
		// The separator is added only when a name was found.
		if (name.isEmpty()) {
			return "";
		}
		return name + ", ";
	}
	
	public String getSelectedTournamentNameNotInfo()
	{
		String tour = GetTournamentSelection();
		List<SimpleTournamentInfo> list = GetTournamentsList();

		if (list == null) {
			return "";
		}

		// The first matching id wins; entries that raise a NullPointerException are skipped.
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

	private boolean isLinkedAsMaster = true;
	private boolean isMasterSlave = false;
	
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

	}

	private String m_SelectedTableID = "";

	/**
	 * Only the switch to offline copies the old server's pending commands, and master-slave tables
	 * never switch to offline.
	 */
	synchronized public void setBatchModeActivated(boolean isBatch) {
		ArrayList<SpinnerServer.Command> commands = null;
		if (isBatch && !isMasterSlave) {
			commands = m_GameServer.takeCopyCommands();
			m_GameServer = new OfflineGameServer(this, "");
			m_ControlServer = new OfflineControlServer(this, "");
		} else {
			JSONObject linkedResponse = getLinkedTable();
			// With no linked-table response the table acts as master.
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

		// The offline server starts from the game already in progress.
		if (m_GameServer instanceof OfflineGameServer) {
			((OfflineGameServer)m_GameServer).newGame(m_GameController.getCurrentGame());
		}

		SetServerUrl();
		// The controller must get the new server, or it keeps sending to the replaced one.
		m_GameController.setGameServer(m_GameServer);
		// Commands pending on the previous server fail once it is replaced by the offline one
		if (commands != null) {
			for (SpinnerServer.Command command : commands) {
				// Commands without a callback have nobody to notify.
				if (command == null) continue;
				if (command.Callback == null) continue;
				command.Callback.Failed("offline", "Wi-Fi disabling");
			}
		}
	}

	private boolean mNotNeededOfflineMode;
	private boolean mProblem = false;
	private boolean mbOfflineMode;
	private boolean mbOfflineModeStop;
	private int mRetryOfflineCount;
	private int mRetryOfflineOldCount;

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

	/**
	 * Both pending stop runnables are cancelled so neither fires after the switch back online.
	 */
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

	public void stopOfflineModeBackground() {
		// Offline mode is kept while a game is running with boards still to sync, or in batch
		// mode.
		if (hasPlayedBoards() && mIsPlayingGame) {
			return;
		}
		if (mIsPlayingGame && isBatchModeEnabled()) {
			return;
		}
		stopOfflineModeNow();
	}

	private final Runnable mStopOfflineModeByTime;
	
	/**
	 * Reschedules itself every 5 seconds until the UI is back at its start state and no boards are
	 * waiting to sync during a game.
	 */
	private void stopOfflineModeByTime(boolean force) {
		m_Handler.removeCallbacks(mStopOfflineModeByTime);
		if (m_GameController.getUIState() != GameController.UIState.UI_START) {
			m_Handler.postDelayed(mStopOfflineModeByTime, 5000);
		} else {
			if(!hasPlayedBoards() && !isSyncingBoards() || !mIsPlayingGame) {
				if (!mbOfflineMode) return;
				if(mNotNeededOfflineMode) return;
				if (mIsPlayingGame && isBatchModeEnabled()) return;
				clearWasBoardsSync();
				if (!force) {
					Logger.warn("Stopping offline mode");
				}
				// Clears the guard so stopOfflineMode can arm a timer again.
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
					// Re-arms the forced 45-second timer instead of going online now.
					mRetryOfflineOldCount = mRetryOfflineCount;
					stopOfflineMode(true);
				}
			} else {
				m_Handler.postDelayed(mStopOfflineModeByTime, 5000);
			}
		}
	}

	private final Runnable mStopOfflineMode;

	public void stopOfflineMode(boolean force) {
		if (!mbOfflineMode) 
		{
			return;
		}

		// Only one stop timer may be armed at a time; later calls do nothing until the timer runs.
		if (mbOfflineModeStop) 
		{
			return;
		}
		
		mbOfflineModeStop = true;
		// A forced stop skips the sync check and waits only on the timed path.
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

	public void startOfflineMode(StartOfflineModeCallback whenStarted) 
	{
		if (isUseOnlyOnline()) 
		{
			return;
		}
		if (!mIsPlayingGame) return;
		if (mNotNeededOfflineMode) return;
		// The counter rises even when offline mode is already on, so a pending timed stop sees the
		// mismatch and waits another period.
		mRetryOfflineCount = mRetryOfflineCount + 1;
		if (!mbOfflineMode && !isBatchModeEnabled()) 
		{
			m_Spinner.disableSendingDealerState();
			// Matches the stop check to this start, so the first timed stop may go online.
			mRetryOfflineOldCount = mRetryOfflineCount;
			Logger.warn("Starting offline mode");
			mbOfflineMode = true;
			// The switch runs 100 ms later on the handler thread; removeCallbacks drops any
			// duplicate post of this runnable.
			m_Handler.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					m_Handler.removeCallbacks(this);
					// Servers are swapped before useOnline(false), so the offline server is active
					// when online use is turned off.
					setBatchModeActivated(true);
					useOnline(false);
					Game game = m_GameController.getCurrentGame();
					int lastBoardNumber = 0;
					if (game != null) {
						EjectCardMethod ejectCardMethod = game.getEjectCardMethod();
						boolean ejectWait = ejectCardMethod == EjectCardMethod.NotFirstRoundAuto && !m_GameController.isFirstBoard();
						// && binds tighter than ||, so the FirstRoundAuto check applies only on
						// the first board while it has not yet been ejected.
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
								if (m_Spinner.Info.m_Status.CurrentBoardUID.get() == m_GameController.GetDealID(boardNum) && m_GameController.isNewRound()) {
									current.GetWait().startWait(current.GetRound());
								}
							} catch (NullPointerException e) {
								// spinner status not available yet
							}
						}
						// Stays 0 when there is no current game.
						lastBoardNumber = game.boardsPlayed();
					}
					m_GameServer.createCache(lastBoardNumber, game.GetSessionID(), game.GetTableID(),
							new GameServer.UpdateCacheCallback() {
						@Override
						public void onCacheCreated() {

						}

						@Override
						public void onError() {

						}

						@Override
						public void onBoardsArePlayed() {
							// Waits 3 seconds before asking for the boards to be synced.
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
					// Only the offline server keeps a table info cache.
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
			// Already offline or in batch mode: the servers stay as they are, and the callback
			// runs at once.
			useOnline(false);
			if (whenStarted != null) {
				whenStarted.onStarted();
			}
		}
	}

	public void setFederation(RegistrationType current) {
		currentClubFederation = current;
	}

	public RegistrationType getCurrentFederation() {
		RegistrationType currentFederation = currentClubFederation;
		// NEW_USER is reported as BPM; the stored value is not changed.
		if (currentFederation == RegistrationType.NEW_USER) {
			currentFederation = RegistrationType.BPM;
		}
		return currentFederation;
	}
}
