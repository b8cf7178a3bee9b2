package com.caltalor.SpinnerApp;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.content.FileProvider;

import com.google.gson.Gson;
import com.caltalor.SpinnerApp.dealer_settings.TableManager;
import com.caltalor.SpinnerApp.dealerinactivity.DealerInactivityDeterminer;
import com.caltalor.SpinnerApp.entities.AppConfig;
import com.caltalor.SpinnerApp.feature_controller.FeatureControllerHolder;
import com.caltalor.SpinnerApp.game_screen.Event;
import com.caltalor.SpinnerApp.setup_table.SimpleTournamentInfo;
import com.caltalor.common_callbacks.SuccessCallback;
import com.caltalor.core.GameType;
import com.caltalor.core.Single;
import com.caltalor.logging.Logger;
import com.caltalor.utilities.FileUtils;
import com.caltalor.utilities.PreferencesHelper;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Background Service that maintains Communication with the Spinner Device,
// Communication with the Spinner Server,
// the Dealer Logic,
// and the State of the App
// Activities should not implement any business logic!
// It should only implement the user interface and use the Service.
public class SpinnerService extends Service implements Runnable {

    public boolean              m_GetResultsPending = false;
	
	/**
	 * The no-argument Handler binds to the looper of the thread that constructs the service, which
	 * is the main thread, so TestIntervalAction runs there.
	 */
	Handler 					m_Handler = new Handler();
	public Spinner 				m_Spinner = new Spinner(GetNewTargetCom(""));
    private ControlServer       m_ControlServer = new MasterControlServer(SpinnerService.this, "");
    private GameServer          m_GameServer = new MasterGameServer(this, "");
	/**
	 * Declared after m_Spinner and m_GameServer because field initializers run in order; moving it
	 * above them would hand the controller nulls.
	 */
	private GameController 	    m_GameController = new GameController( m_Spinner, m_GameServer, this );

	public AppConfig            m_AppConfig = new AppConfig();
	public boolean					        reconnectRequested = false;
	private GameType gameType = new Single();

	private DealerInactivityDeterminer inactivityDeterminer;

	/**
	 * Starts true, so onFailed reports nothing until this flag has been cleared to false.
	 */
	private boolean m_ServerConnectionProblem = true;
	private String					        mServerUrl = "";
    private String                          m_SelectedTournamentID = "";
    private String                          m_SelectedSessionID = "";
    private String     			            m_SelectedTableID = "";
	public int                              m_TablesAmount = 0;

    private boolean     m_TournamentsListUpdating = false;
    private boolean     m_SessionsListUpdating = false;
    private boolean     m_ApplyTableSelectionInProgress = false;

    private List<SimpleTournamentInfo>      m_TournamentsList = null;   // Control Server Response
    private JSONArray                       m_SessionsList = null;      // Control Server Response

	/**
	 * Acts only on the change from connected to failing. Repeated failures while the problem lasts
	 * send no further events and do not restart offline mode.
	 */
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

	private void initFastLogFeature() {
		if (FeatureControllerHolder.INSTANCE.getFeatureConfig().isFastLogEnabled()) {
			inactivityDeterminer.start();
		} else {
			// The state is passed to the determiner before stop(), not after.
			inactivityDeterminer.stateChanged(257, 257);
			inactivityDeterminer.stop();
		}

	}

	private void ReadBatteryStatus() {
        // A null receiver returns the current sticky battery broadcast without registering
        // anything, so there is nothing to unregister.
        Intent batteryStatus = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int status      = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                status == BatteryManager.BATTERY_STATUS_FULL;

        int chargePlug  = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        boolean usbCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_USB;
        boolean acCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_AC;

        // Counts as charging if the status says charging or full, or if a USB or AC plug is
        // reported, even when the status disagrees.
        getAppStatus().BatteryCharging = isCharging || usbCharge || acCharge;

        int level       = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale       = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

        // -1 is the default for a missing extra. The float division avoids integer truncation to
        // 0: level 45, scale 100 gives 45, and level 2, scale 3 gives 66 because the cast
        // truncates.
        if (level != -1 && scale != -1 ) {
            getAppStatus().BatteryLevel = (int)(((float)level / (float)scale) * 100.0f);
        } else {
            getAppStatus().BatteryLevel = 0;
        }
    }

    public int getVersionCode() {
        try {
            PackageManager manager = this.getPackageManager();
            PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
            return info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // -1 stands for a version code that could not be read.
            return -1;
        }
    }

    public String GetAppUidStr() {
        return getAppStatus().GetAppUidStr();
    }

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

    /**
     * Looks up the selected session, then the selected table inside it. Every miss yields a "Not
     * selected" variant, and any exception, including from a malformed array entry, yields "Not
     * selected (error)".
     */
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
	                    // Marked when the tablet is linked neither as primary nor as secondary.
	                    // The link role is appended only if the game type asks for it.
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

    /**
     * Returns "" for every miss and logs malformed entries instead of throwing.
     */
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

    /**
     * Returns null on any miss or malformed entry. As a side effect, m_TablesAmount is updated to
     * the table count of the selected session, but only when the table is found.
     */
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

    public void SetupTableDone() {
        SendEvent( Event.INFOSTRING_CHANGE );
    }

	public boolean IsHelpRequestPending() {
        return getAppStatus().HelpRequest;
    }

    /**
     * The server is told only on the change from false to true. Logs are dumped on every call, and
     * a failing dump is logged, not thrown.
     */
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

    public void ClearHelpRequest() {
        boolean statusChanged = getAppStatus().HelpRequest;
        getAppStatus().HelpRequest = false;
        if(statusChanged) {
            SendStatusToServer();
        }
    }

    public void RequestResults( final GetResultsCallback callback ) {
		Logger.warn( "RequestResults" );
		// Clears the pending flag so GetResults issues a new request even while an earlier one is
		// outstanding. Both callbacks may then fire.
		m_GetResultsPending = false;
        GetResults( callback );
    }

    public boolean TestIntervalActive() {
        return getAppStatus().TestActive;
    }

    private void StartTestInterval( int interval ) {
        // postAtTime uses the uptime clock, which pauses in deep sleep, so the delay can stretch.
        // TestActive is set only if the post was accepted.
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
        // Drops every pending post of this runnable, so a stop also cancels the next scheduled
        // tick.
        m_Handler.removeCallbacks(TestIntervalAction);
		getAppStatus().TestActive = false;
    }

    public boolean AppUpdateReady() {
        return getAppStatus().AppUpdateReady;
    }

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

    /**
     * While a request is in flight, this returns true without sending another. The list is emptied
     * and TOURNAMENTSLIST_CHANGED is sent at once so the UI clears.
     */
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
                    // A missing "Tournaments" key or an unparsable body lands in the catch and
                    // leaves an empty list.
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
		// Set after the request is issued, so the callback must arrive after this method returns.
		// A synchronous callback would have its result overwritten here.
		m_TournamentsListUpdating = true;
        m_TournamentsList = new ArrayList<>();
        SendEvent( Event.TOURNAMENTSLIST_CHANGED );
		return m_TournamentsListUpdating;
    }

    public boolean RefreshSessionsList() {
        return RefreshSessionsList(null);
    }

    /**
     * On failure, SESSIONSLIST_CHANGED is sent even when a callback is given. The callback always
     * receives null arguments, so only the success or failure path carries meaning.
     */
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

    /**
     * Always fetches fresh data for the current tournament and replaces m_SessionsList. Failure or
     * bad JSON delivers an empty TableManager. If no session matches the selection, the callback
     * is not called at all.
     */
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

    /**
     * Returns true while a request is pending, including right after issuing one. An empty body
     * gives an empty JSONObject, while a parse error or a failed request gives null, so callers
     * tell failure apart by null.
     */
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
        // Asks for the previous board of the current game at the selected table.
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

    public boolean setTournamentSelection( String tournamentID, boolean needSessionsList ) {
        // Only a changed ID triggers a sessions refresh, and the return value reports whether it
        // changed. A null ID throws from compareTo.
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

    /**
     * Returns true whether or not the selection changed, and never refreshes any list.
     */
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

    /**
     * Stored without comparison. The session selection and the cached lists are left as they are.
     */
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

	/**
	 * Returns true without a second request while a link is in progress. It returns false only
	 * when no table is selected. The in-progress flag is set after the call, so the callback must
	 * arrive later.
	 */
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

	public void changeServer(boolean master){
    	// Runs before the servers are built, and they read mServerUrl. Both servers are replaced
    	// together so the control and game sides never point at different modes.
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

}
