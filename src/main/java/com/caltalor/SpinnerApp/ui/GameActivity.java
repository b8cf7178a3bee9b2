/*
 * Runs the game screen: a full-screen WebView loads a bundled HTML page that calls native code
 * through the JavaScript interface registered as AppGame, and native code drives the page back
 * with javascript: URLs such as PlayAction. onCreate installs a change callback and an event
 * callback on SpinnerServiceConnection, then binds the service. The change callback caches the
 * SpinnerService in the service field, and the event callback turns service events into dialogs,
 * board-timer changes and page refreshes. The public Start* entry points hop to the UI thread and
 * share 500 ms debounce deadlines. Registration, teaching, offline or batch synchronisation and
 * results flows are chained through dialog callbacks back into this activity.
 */
package com.caltalor.SpinnerApp.ui;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.arch.lifecycle.ViewModelProviders;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.caltalor.AppPage;
import com.caltalor.AppPageInstance;
import com.caltalor.LauncherScope;
import com.caltalor.SpinnerApp.CardEjectOption;
import com.caltalor.SpinnerApp.GameController;
import com.caltalor.SpinnerApp.GameJSInterface;
import com.caltalor.SpinnerApp.GameServer;
import com.caltalor.SpinnerApp.MyWebChromeClient;
import com.caltalor.SpinnerApp.R;
import com.caltalor.SpinnerApp.Spinner;
import com.caltalor.SpinnerApp.SpinnerApp;
import com.caltalor.SpinnerApp.SpinnerServer;
import com.caltalor.SpinnerApp.SpinnerService;
import com.caltalor.SpinnerApp.SpinnerServiceConnection;
import com.caltalor.SpinnerApp.batch.OfflineGameServer;
import com.caltalor.SpinnerApp.batch.Synchronization;
import com.caltalor.SpinnerApp.batch.WifiController;
import com.caltalor.SpinnerApp.dialog.AcceptDialog;
import com.caltalor.SpinnerApp.dialog.AdjustOfflineDialog;
import com.caltalor.SpinnerApp.dialog.BoardInfoGridDialog;
import com.caltalor.SpinnerApp.dialog.BoardResultsDialog;
import com.caltalor.SpinnerApp.dialog.CallTournamentDirectorDialog;
import com.caltalor.SpinnerApp.dialog.ConfirmationDialog;
import com.caltalor.SpinnerApp.dialog.CustomDialogBuilder;
import com.caltalor.SpinnerApp.dialog.DealErrorDialog;
import com.caltalor.SpinnerApp.dialog.DialogCardEjectOption;
import com.caltalor.SpinnerApp.dialog.DialogCardEjectOptionCallback;
import com.caltalor.SpinnerApp.dialog.DialogLostCallback;
import com.caltalor.SpinnerApp.dialog.DialogLostCallbackSimple;
import com.caltalor.SpinnerApp.dialog.DialogLostConnectionSimple;
import com.caltalor.SpinnerApp.dialog.DialogRequestAccess;
import com.caltalor.SpinnerApp.dialog.ErrorDialog;
import com.caltalor.SpinnerApp.dialog.GameDialogs;
import com.caltalor.SpinnerApp.dialog.GridableDialogBuilder;
import com.caltalor.SpinnerApp.dialog.HandRecordDialog;
import com.caltalor.SpinnerApp.dialog.InfoDialog;
import com.caltalor.SpinnerApp.dialog.LeadInfoDialog;
import com.caltalor.SpinnerApp.dialog.ListDialog;
import com.caltalor.SpinnerApp.dialog.MultipleRegistrationDialog;
import com.caltalor.SpinnerApp.dialog.PastBoardResultsDialog;
import com.caltalor.SpinnerApp.dialog.PauseDialog;
import com.caltalor.SpinnerApp.dialog.PlayScreenMenuDialog;
import com.caltalor.SpinnerApp.dialog.RepeatDialog;
import com.caltalor.SpinnerApp.dialog.SelectUserDialog;
import com.caltalor.SpinnerApp.dialog.SkipBoardDialog;
import com.caltalor.SpinnerApp.dialog.StrangeLeadDialog;
import com.caltalor.SpinnerApp.dialog.TeachingDialogBuilder;
import com.caltalor.SpinnerApp.dialog.UserDialog;
import com.caltalor.SpinnerApp.dialog.VCallback;
import com.caltalor.SpinnerApp.dialog.VideoInstructionViewer;
import com.caltalor.SpinnerApp.dialog.VideoItem;
import com.caltalor.SpinnerApp.dialog.WrongLeadDialog;
import com.caltalor.SpinnerApp.dialog.endofsession.EndOfSessionDialog;
import com.caltalor.SpinnerApp.dialog.endofsession.ProvisionalResult;
import com.caltalor.SpinnerApp.dialog.endofsession.Side;
import com.caltalor.SpinnerApp.dialog.endofsession.WizardData;
import com.caltalor.SpinnerApp.dialog.endofsession.WizardPlayerInfo;
import com.caltalor.SpinnerApp.entities.AlertInfo;
import com.caltalor.SpinnerApp.entities.AppConfig;
import com.caltalor.SpinnerApp.entities.Board;
import com.caltalor.SpinnerApp.entities.Game;
import com.caltalor.SpinnerApp.entities.Player;
import com.caltalor.SpinnerApp.entities.ScoreType;
import com.caltalor.SpinnerApp.entities.Team;
import com.caltalor.SpinnerApp.entities.TournamentType;
import com.caltalor.SpinnerApp.feature_controller.FeatureControllerHolder;
import com.caltalor.SpinnerApp.interactors.LeftMenuInteractor;
import com.caltalor.SpinnerApp.tray.TrayPreview;
import com.caltalor.SpinnerExceptionHandler;
import com.caltalor.alert_panel.AlertCallback;
import com.caltalor.alert_panel.AlertPanelDialog;
import com.caltalor.common_callbacks.SuccessCallback;
import com.caltalor.custom_views.simpledrawermenu.SimpleDrawerMenu;
import com.caltalor.enums.GameOverOption;
import com.caltalor.logging.Logger;
import com.caltalor.mailchimp.MailChimpActivity;
import com.caltalor.playerregistration.PlayerRegistrationInfo;
import com.caltalor.playerregistration.RegisterUserDialog;
import com.caltalor.playerregistration.RegistrationType;
import com.caltalor.playerregistration.RegistrationTypesDialog;
import com.caltalor.receivers.BatteryLevelReceiver;
import com.caltalor.receivers.ChargingStateReceiver;
import com.caltalor.search.FoundUser;
import com.caltalor.search.PlayerRegistrationSearchFragment;
import com.caltalor.search.SearchRegisteringViewModel;
import com.caltalor.teaching.InteractorCallback;
import com.caltalor.teaching.StubTeachingInteractor;
import com.caltalor.teaching.TeacherCommentsController;
import com.caltalor.teaching.TeachingInteractor;
import com.caltalor.teaching.TeachingInteractorImpl;
import com.caltalor.teaching.TeachingServerOption;
import com.caltalor.teaching.screen_controller.TeachingDataResponse;
import com.caltalor.usecase.registration.EmptyOneByOneRegistering;
import com.caltalor.usecase.registration.OneByOneRegisteringBase;
import com.caltalor.utilities.BluetoothUtils;
import com.caltalor.utilities.BoardSyncFactory;
import com.caltalor.utilities.BoardSynchronizator;
import com.caltalor.utilities.ConnectivityHelper;
import com.caltalor.utilities.GameUtils;
import com.caltalor.utilities.Power;
import com.caltalor.utilities.PreferencesHelper;
import com.caltalor.utilities.RepeatableTimer;
import com.caltalor.utilities.ToastHelper;
import com.caltalor.utilities.utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity implements the callback interfaces of its dialogs so that each dialog reports back
 * here. As View.OnClickListener, any view it is attached to ejects cards from the dealer.
 */
public class GameActivity extends BaseActivity implements GameDialogs.Listener,
		DialogLostCallback, DialogLostCallbackSimple, VideoInstructionViewer.Callback,
		RepeatDialog.Callback, CallTournamentDirectorDialog.Callback, ErrorDialog.Callback,
		View.OnClickListener {
	
	/**
	 * Request codes for UserDialog, routed in UserDialogPositiveClick. GAMEACTION_STOP opens a
	 * second confirmation (GAMEACTION_STOP_SURE) or a password dialog, so stopping always takes
	 * two steps.
	 */
	static final int GAMEACTION_STOP = 1;
	static final int GAMEACTION_STOP_SURE = 2;
	private static final String REGISTRATION_TYPE = "RegistrationType";
	public static final String BUNDLE_TITLE = "Title";
	public static final String BUNDLE_MSG = "Msg";
	public static final String BUNDLE_CANCELABLE = "Cancelable";
	public static final String BUNDLE_IS_SERVER_PROBLEM = "isServerProblem";
	/**
	 * Set in the service change callback once the service connects. Many methods dereference it
	 * without a check, so they may only run after that callback has fired.
	 */
	SpinnerService service;
	private SimpleDrawerMenu leftMenu;
	private LeftMenuInteractor leftMenuInteractor;
	/**
	 * Passed again to StartRegisterPlayer when OnErrorOK retries a failed registration.
	 */
	private VCallback mVCallback = null;
	/**
	 * Auto-dismiss timer of the game pop-up. The pop-up's dismiss listener and onDestroy cancel
	 * it.
	 */
	private RepeatableTimer mDismissTimer = null;
	/**
	 * Only one error dialog is kept: showErrorDialog and showErrorDialogWithSync dismiss the
	 * previous one before assigning a new instance here.
	 */
	ErrorDialog CurrentErrorDialog = null;
	private DealErrorDialog mDealError = null;
	/**
	 * Starts as a stub so teaching calls made before the service connects have an object to call.
	 * Dealer builds replace it in the change callback: TeachingInteractorImpl for teacher
	 * tournaments, a fresh stub otherwise.
	 */
	private TeachingInteractor teachInteractor = new StubTeachingInteractor();
	private TrayPreview mTrayPreview = null;
	private WebView webView = null;
	private TextView mBoardTimeView = null;
	private View mBoardTimerView = null;
	/**
	 * Elapsed board time in seconds. The Timer thread increments it, and setBoardTime formats it
	 * on the main thread.
	 */
	private int mCurrentBoardTime = 0;
	/**
	 * A single java.util.Timer for the whole activity. Tasks are cancelled and replaced on it, and
	 * the Timer itself is cancelled only in onDestroy.
	 */
	private Timer mBoardTimer = new Timer();
	private TimerTask mBoardTimerTask = null;
	private boolean mbBoardTimerPaused = false;
	/**
	 * True between onSaveInstanceState and the next onResume or onRestoreInstanceState. While it
	 * is set, Wait and the connection-lost handling skip showing fragments, because fragment
	 * transactions after the state is saved throw IllegalStateException.
	 */
	private boolean mbSavedInstanceState = false;
	private SpinnerServiceConnection m_SpinnerServiceCon = new SpinnerServiceConnection();
	/**
	 * Set when the page finishes loading. onBackPressed calls the page's back-key handler only
	 * after that.
	 */
	private boolean m_PageFinished = false;
	private DialogLostConnectionSimple mConnectionLostDialog = null;
	/**
	 * Prevents a second connection-lost dialog while one is showing. OK, stop tournament and a
	 * detected reconnection each clear it.
	 */
	private boolean mbConnectionLostDialogShowed = false;
	/**
	 * Exposed to the page as AppGame. It is handed the game controller's JS interface on connect
	 * and null on disconnect.
	 */
	public GameJSInterface m_GameJSInterface = new GameJSInterface(self());
	/**
	 * Registration data: a "Players" array whose entries carry Pos, PosTitle and Name, plus
	 * BoardID and SessionID. The registration methods below read it.
	 */
	public JSONObject m_PlayersRegisterInfo = null;

	/**
	 * Returns this. It lets lambdas and anonymous classes reach the activity where this would name
	 * the inner object.
	 */
	private GameActivity self() {
		return this;
	}

	/**
	 * The single wait dialog. Wait dismisses any earlier one before replacing it, and
	 * hideWaitDialog clears it.
	 */
	private GameDialogs.WaitDialog mCurrentWaitDialog = null;
	/**
	 * Deadline in SystemClock.elapsedRealtime milliseconds before which StartRegisterPlayers
	 * ignores new calls.
	 */
	private long registrationDebounceUntil = 0;
	/**
	 * Deadline shared by the dialog entry points. Any accepted call pushes it 500 ms ahead for all
	 * of them.
	 */
	private long dialogDebounceUntil = 0;
	/**
	 * Latest percentage from BatteryLevelReceiver. It is 0 until the first broadcast arrives after
	 * onStart, so in onCreate setDefaultChargingStatus can only yield 0 or 1.
	 */
	private int currentDeviceBatteryLevel = 0;
	// 0 - not charging, 1 - charging, 2 - full
	private int currentDeviceChargingStatus = 2;
	/**
	 * Connected callback installed by connectToService. It is kept so that it is created once and
	 * removed after it fires.
	 */
	private SpinnerServiceConnection.ConnectedCallback callback = null;
	private BatteryLevelReceiver batteryLevelReceiver = null;
	private ChargingStateReceiver chargingStateReceiver = null;
	/**
	 * Guard for the card-eject options dialog: true while that dialog is being offered, cleared
	 * when the user dismisses it or starts.
	 */
	private boolean mCardEjectOptions = false;
	/**
	 * Guard against repeated ejects. finishEjectCard clears it 2500 ms after each eject attempt
	 * ends.
	 */
	private boolean mCardEject = false;
	/**
	 * Set when the dealer reports state 515 during DEALING_PROGRESS_CHANGED. The first later
	 * non-515 state then starts the board timer.
	 */
	private boolean mbTakeCards = false;
	/**
	 * While true, DEAL_ERROR_SHOW with the same non-zero error code is ignored. mDealErrorRunnable
	 * clears it.
	 */
	private boolean mbDealError = false;
	/**
	 * Blocks repeated DEAL_ERROR_USER_CALL dialogs until the user presses Continue or the dialog
	 * fails to show.
	 */
	private boolean mbDealErrorUserCall = false;
	private boolean mMenuShown = false;
	/**
	 * Error code shown last, compared with the spinner's current Errorcode to decide whether to
	 * replace the dialog.
	 */
	private int mLastError = 0;
	private Handler mHandler = new Handler();
	/**
	 * Clears mbDealError so the same error can appear again. It is posted 120000 ms (two minutes)
	 * after Continue or after a failed show, and a user call cancels a pending post.
	 */
	private Runnable mDealErrorRunnable = new Runnable() {
		@Override
		public void run() {
			mHandler.removeCallbacks(mDealErrorRunnable);
			mbDealError = false;
		}
	};
	/**
	 * Default no-op registering strategy. registerNextPlayer is called after every successful
	 * REGISTER_PLAYER_DONE.
	 */
	private OneByOneRegisteringBase oneByOneRegistering = new EmptyOneByOneRegistering();
	/**
	 * Callback for TeachingInteractorImpl. onStopGame stops the game on the service and closes the
	 * activity.
	 */
	private InteractorCallback teachingInteractorCallback = new InteractorCallback() {
		@Override
		public void onStopGame() {
			m_SpinnerServiceCon.GetService().StopGame();
			finish();
		}

		@Override
		public void onSyncBoards(SuccessCallback callback) {
			try {
				GameServer gameServer = m_SpinnerServiceCon.GetService().getGameServer();
				if (gameServer instanceof OfflineGameServer &&
						!((OfflineGameServer) gameServer).isGameFullyPlayed()) {
					// Retry until the offline game is fully played
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							mHandler.removeCallbacks(this);
							onSyncBoards(callback);
						}
					}, 1000);
					return;
				}
			} catch (NullPointerException ignored) {
			}
			synchronizeBoardsInTeaching(callback);
		}
	};

	/**
	 * Wi-Fi is enabled first. Synchronization runs from the Wi-Fi callback, so it starts only
	 * after the controller has answered.
	 */
	private void synchronizeBoardsInTeaching(SuccessCallback callback) {
		WifiController.INSTANCE.setWifiEnabled(
				this,
				true,
				m_SpinnerServiceCon.GetService().getGameServer(),
				aBoolean -> Synchronization.INSTANCE.synchronizeBoards(
						getFragmentManagerCustom(),
						service,
						callback,
						false,
						false
				)
		);
	}

	@Override
	public void onReconnectClicked() {
		// A Bluetooth restart is attempted only when the service is bound.
		if (m_SpinnerServiceCon.IsServiceConnected())
			BluetoothUtils.restart(null);
	}

	@Override
	public void onGetInstructionsClicked() {
		// Shows static instructions from a layout. The only button closes the dialog without
		// further action.
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		View message = LayoutInflater.from(this).inflate(
				R.layout.dialog_connection_lost_instructions,
				null
		);
		AlertDialog dialogInstance = dialog.setTitle("Instructions")
				.setIcon(R.drawable.ic_launcher_dark)
				.setView(message)
				.setCancelable(true)
				.setPositiveButton(R.string.ok, null)
				.create();
		utils.customizeDialogDivider(
				dialogInstance
		)
				.show();
	}

	@Override
	public void onCallTournamentDirectorClicked() {
		// Opens the director dialog directly, without setting a help request as OnHelp does.
		CallTournamentDirectorDialog.newInstance().show(
				getFragmentManagerCustom(),
				"");
	}

	/**
	 * Creates the dialog lazily and reuses it. isAdded and mbConnectionLostDialogShowed together
	 * keep it from being shown twice, and an IllegalStateException (e.g. after the state is saved)
	 * is only logged.
	 */
	public void showConnectionLostDialog() {
		if (mConnectionLostDialog == null)
			mConnectionLostDialog = new DialogLostConnectionSimple();
		if (!mConnectionLostDialog.isAdded() && !mbConnectionLostDialogShowed) {
			mbConnectionLostDialogShowed = true;
			try {
				mConnectionLostDialog.show(getFragmentManagerCustom(),
						"");
			} catch (IllegalStateException ex) {
				Logger.exception(ex);
			}
		}
	}

	@Override
	public void onOKClicked() {
		// Clearing the flag lets the next connection loss show the dialog again.
		mbConnectionLostDialogShowed = false;
	}

	@Override
	public void onStopTournamentClicked() {
		// The stop confirmation opens first, and the lost-connection dialog is closed afterwards.
		// A dismissal that throws IllegalStateException is logged.
		showStopGameConfirmationDialog();
		try {
			mbConnectionLostDialogShowed = false;
			if (mConnectionLostDialog != null)
				mConnectionLostDialog.dismiss();
		} catch (IllegalStateException ex) {
			Logger.exception(ex);
		}
	}

	/**
	 * The message is chosen by number: 99 gives the first confirmation question string, and any
	 * other value the second. OK runs onYesClickListener, and Cancel does nothing.
	 */
	public void showConfirmationDialog(int confirmationNumber,
									   DialogInterface.OnClickListener onYesClickListener) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		AlertDialog dialogInstance = dialog.setTitle("Please confirm change")
				.setIcon(R.drawable.ic_launcher_dark)
				.setMessage(confirmationNumber == 99 ? R.string.msg_dialog_confirmation_question_1 :
						R.string.msg_dialog_confirmation_question_2)
				.setPositiveButton(R.string.ok, onYesClickListener)
				.setNegativeButton(R.string.cancel, null)
				.create();
		utils.customizeDialogDivider(
				dialogInstance
		)
				.show();
	}

	public void openLink(String url) {
		// One fixed newsletter address opens the in-app newsletter activity. Every other URL goes
		// to an ACTION_VIEW intent, which throws ActivityNotFoundException when no app handles it;
		// the WebView client catches that.
		if (url.equals("http://newsletter.example/newsletter/")) {
			startActivity(new Intent(this, MailChimpActivity.class));
		} else {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(url));
			startActivity(intent);
		}
	}

	public void openVideoInstruction() {
		// Both language entries carry the same video id. The viewer reports the chosen link
		// through onLinkSelected.
		List<VideoItem> videoItems = new ArrayList<>();
		videoItems.add(new VideoItem("Danish", "AmdJOSBIGlg"));
		videoItems.add(new VideoItem("English", "AmdJOSBIGlg"));
		VideoInstructionViewer viewer = new VideoInstructionViewer(videoItems);
		viewer.selectLanguage(this, self());
	}

	@Override
	public void onLinkSelected(String url) {
		// The link is handed to the page's play-action path as a VideoLink field.
		m_GameJSInterface.PlayAction("{'VideoLink' : '" + url + "'}");
	}

	/**
	 * Shows the alert panel for a bid sequence. If the current board already holds an alert
	 * sequence, the "!" marks are carried over by position. The panel's callback stores the new
	 * alert on the current board with its board and session ids, then calls
	 * GameChangeAction(false).
	 */
	public void showAlert(String alertString, int ALERT_TYPE) {
		AlertCallback alertCallback = alertInfo -> {
			GameController gameController = m_SpinnerServiceCon.GetService().GetGameController();
			Game currentGame = gameController.getCurrentGame();
			Board currentBoard = currentGame.GetCurrentBoard();
			alertInfo.setBoardId(currentBoard.GetBoardID());
			alertInfo.setSessionId(currentGame.GetSessionID());
			currentBoard.GetState().setAlertInfo(alertInfo);
			gameController.GameChangeAction(false);
		};
		// Any failure while reading the stored alert leaves this empty, and the merge is skipped.
		String oldSequence = "";
		try {
			AlertInfo oldAlertInfo = m_SpinnerServiceCon.GetService().GetGameController()
					.getCurrentGame().GetCurrentBoard().GetState().getAlertInfo();
			oldSequence = oldAlertInfo.getAlertBidSequence();
		} catch (Throwable ignored) {
		}
		// Merge example: old "1C!-1H" and new "1C-1H-1S" produce "1C!-1H-1S-", and the trailing
		// dashes are stripped to "1C!-1H-1S". A mark is dropped where the new sequence is shorter:
		// old "1C-1H!" and new "1C" give "1C".
		if (!oldSequence.isEmpty()) {
			String[] oldArray = oldSequence.split("-");
			String[] newArray = alertString.split("-");
			int min = Math.min(oldArray.length, newArray.length);
			int max = Math.max(oldArray.length, newArray.length);
			String result = "";
			for (int i = 0; i < max; i++) {
				String oldValue = i < oldArray.length ? oldArray[i] : "";
				String newValue = i < newArray.length ? newArray[i] : "";
				result += newValue;
				if (oldValue.contains("!") && !newValue.isEmpty()) {
					result += "!";
				}
				result += "-";
			}
			if (result.endsWith("-!"))
				result.replace("-!", "");
			alertString = result;
			// Removes every trailing "-", including the extras left by positions where the new
			// sequence was empty.
			while (alertString.endsWith("-")) {
				alertString = alertString.substring(0, alertString.length() - 1);
			}
		}
		AlertPanelDialog alertPanelDialog = new AlertPanelDialog(this, alertString,
				alertCallback, ALERT_TYPE);
		utils.customizeDialogDivider(alertPanelDialog).show();
	}

	@Override
	public void repeatFormer(int positiveButton) {
	}

	@Override
	public void repeatLast(int pos, long dealId) {
		// Forgets the saved distribution for this deal id.
		PreferencesHelper.get(this).removeDistribution(dealId);
	}

	@Override
	public void onDisappearClicked() {
	}

	private BoardInfoGridDialog boardInfoGridDialog;
	private RepeatDialog boardInfoGridDialogRedeal;

	/**
	 * There are three cases. The first call creates the dialog and shows it unless isGone. While
	 * it is showing, its data is refreshed. Once closed, it is shown again unless isGone, and the
	 * data is then refreshed. With isGone true the data is only refreshed, or a hidden instance is
	 * created.
	 */
	public void showBoardsInfoDialog(boolean isGone) {
		List<BoardInfoGridDialog.BoardInfo> items = getBoardsInfoItems();
		if (boardInfoGridDialog == null) {
			boardInfoGridDialog = BoardInfoGridDialog.newInstance(items);
			if (!isGone)
				boardInfoGridDialog.show(getFragmentManagerCustom(), null);
		} else if (boardInfoGridDialog.getDialog() != null) {
			boardInfoGridDialog.setData(items);
		} else if (!isGone) {
			boardInfoGridDialog.show(getFragmentManagerCustom(), null);
			try {
				boardInfoGridDialog.setData(items);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Builds one BoardInfo per sync status of the current table. Integer.parseInt needs numeric
	 * board numbers and throws NumberFormatException otherwise.
	 */
	private List<BoardInfoGridDialog.BoardInfo> getBoardsInfoItems() {
		List<BoardSynchronizator.BoardStatus> statuses = BoardSyncFactory.getInstance()
				.getStatusesForTable(m_SpinnerServiceCon.GetService()
						.GetGameController()
						.getCurrentGame()
						.GetTableID());
		List<BoardInfoGridDialog.BoardInfo> items = new ArrayList<>();
		for (BoardSynchronizator.BoardStatus status : statuses) {
			BoardInfoGridDialog.BoardInfo boardInfo =
					new BoardInfoGridDialog.BoardInfo(Integer.parseInt(status.getBoardNumber()));
			boardInfo.setAccepted(status.isAccepted());
			boardInfo.setDealing(status.getDealingProgress());
			boardInfo.setDealt(status.isDealt());
			boardInfo.setPlaying(status.isPlaying());
			boardInfo.setSubmittedToDealer(status.isSentBoardDone());
			boardInfo.setReceivedOnTablet(status.isReceivedBoardDone());
			boardInfo.setRedealing(status.getRedealingProgress());
			boardInfo.setRedealt(status.isRedealt());
			boardInfo.setDealerError(status.getDealerError());
			boardInfo.setDealerState(status.getDealerState());
			boardInfo.cardsHaveEjected(status.haveCardsEjected());
			boardInfo.cardsHaveTaken(status.haveCardsTaken());
			items.add(boardInfo);
		}
		return items;
	}

	/**
	 * Same show-or-refresh logic as showBoardsInfoDialog, for the redeal dialog. It also sets the
	 * current and next board numbers, registers this activity as listener, and stamps the
	 * service's last deal id on every call.
	 */
	public void showBoardsInfoDialogRedeal(boolean isGone, Game currentGame) {
		List<BoardInfoGridDialog.BoardInfo> items = getBoardsInfoItems();
		if (boardInfoGridDialogRedeal == null) {
			boardInfoGridDialogRedeal = RepeatDialog.newInstance(items);
			boardInfoGridDialogRedeal.setBoardNumber(currentGame.GetCurrentBoard()
					.GetBoardNum());
			boardInfoGridDialogRedeal.setNextBoardNumber(currentGame.GetNextBoard().GetBoardNum());
			boardInfoGridDialogRedeal.setListener(this);
			if (!isGone)
				boardInfoGridDialogRedeal.show(getFragmentManagerCustom(), null);
		} else if (boardInfoGridDialogRedeal.getDialog() != null) {
			boardInfoGridDialogRedeal.setData(items);
			boardInfoGridDialogRedeal.setBoardNumber(currentGame.GetCurrentBoard().GetBoardNum());
			boardInfoGridDialogRedeal.setNextBoardNumber(currentGame.GetNextBoard().GetBoardNum());
		} else if (!isGone) {
			boardInfoGridDialogRedeal.show(getFragmentManagerCustom(), null);
		}
		long lastDealId = m_SpinnerServiceCon.GetService().getLastDealId();
		boardInfoGridDialogRedeal.setDealId(lastDealId);
	}

	public void showBidConfirmationDialog() {
		// Yes sends the page its back-key handler. Cancel leaves the current stage as it is.
		final ConfirmationDialog dialog = new ConfirmationDialog.Builder(this)
				.withMessage(R.string.msg_go_to_bid)
				.withNegative(R.string.cancel)
				.build();
		dialog.setPositive(getString(R.string.yes));
		dialog.setCallback(() -> webView.loadUrl("javascript:OnAndroidBackKey()"));
		dialog.show(getFragmentManagerCustom(), null);
	}

	@SuppressLint("ClickableViewAccessibility")
	public void enableWebView(boolean b) {
		m_SpinnerServiceCon.GetService().isLinkedAsMaster();
	}

	@Override
	public void onClick(View v) {
		// Ejects from the dealer of the current game controller. A click before the service
		// connects throws NullPointerException.
		m_SpinnerServiceCon.GetService().GetGameController().getDealer().Eject();
	}

	public SpinnerServiceConnection getConnection() {
		return m_SpinnerServiceCon;
	}

	@Override
	public void helpCanceled() {
		cancelHelpRequest();
	}

	@Override
	public void onOkPressed() {
		OnErrorOK();
	}

	@Override
	public void onSync() {
		service.wasBoardsSync();
		// After Wi-Fi is on, boards are synchronised. Whatever the result, offline mode then stops
		// at once and the results dialog is reloaded.
		WifiController.INSTANCE.setWifiEnabled(
				self(),
				true,
				service.getGameServer(),
				aBoolean -> Synchronization.INSTANCE.synchronizeBoards(
						getFragmentManagerCustom(),
						service,
						aBoolean1 -> {
							service.stopOfflineModeNow();
							onResults();
						},
						false,
						false
				)
		);
	}

	public void showBoardEndComments(View.OnClickListener listener) {
		teachInteractor.showBoardEndComments(listener);
	}

	/**
	 * Both service callbacks are set before BindService is called. The content view and WebView
	 * are set up after that, so service events can arrive before the page has loaded.
	 */
	@SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Logger.dev("onCreate");

		super.onCreate(savedInstanceState);
		ActionBar actionBar = getActionBar();
		if (actionBar != null)
			actionBar.hide();
		AppPageInstance.INSTANCE.setPage(AppPage.Game);

		// On disconnect the page loses its game controller link. On connect the service is cached,
		// spinner callbacks are installed, and teaching and game state are prepared in the order
		// below.
		m_SpinnerServiceCon.SetChangeCallBack(() -> {
			if (!m_SpinnerServiceCon.IsServiceConnected()) {
				Logger.dev("----SpinnerServiceCon DISCONNECT");
				m_GameJSInterface.SetGameCtrlJSIF(null);
				return;
			}
			if (m_SpinnerServiceCon != null) {
				SpinnerService service = m_SpinnerServiceCon.GetService();
				if (service != null && service.m_Spinner != null) {
					// notCalibrated shows the service's calibration dialog. calibAuto turns the
					// event into instruction text via textAuto and shows it in the manual
					// calibration dialog.
					service.m_Spinner.setCalibCallback(new Spinner.AOnCalibCallback() {
						@Override
						public void notCalibrated() {
							getService().showSpinnerNotCalibratedDialog();
						}

						@Override
						public void cycleCalibCallback(final int cycles) {

						}

						@Override
						public void calibAuto(final int event) {

							String newText = textAuto(event);

							service.showManualCalibrationDialog(newText);

						}
					});
					// Spinner issue messages are toasted, except null text or messages from a
					// virtual spinner.
					service.m_Spinner.setIssueCallback(text -> {
						if (text == null || m_SpinnerServiceCon.GetService().isVirtualSpinner()) {
							return;
						}
						ToastHelper.showShort(getApplicationContext(), text);
					});
				}
			}
			this.service = m_SpinnerServiceCon.GetService();
			service.clearWasBoardsSync();
			// Uncaught exceptions on any thread go to SpinnerExceptionHandler, which is given the
			// app version.
			Thread.setDefaultUncaughtExceptionHandler(
					new SpinnerExceptionHandler(service.getAppStatus().AppVersion));
			initLeftMenuInteractor();
			enableWebView(
					service.GetGameController().getUIState() == GameController.UIState.UI_BIDDING);
			Logger.dev("----SpinnerServiceCon CONNECT");
			m_GameJSInterface.SetGameCtrlJSIF(service.GetGameControllerJSIF());
			// Marks the service as playing and stops log sending. onDestroy restores both.
			service.emptyPlayedBoards();
			service.setIsPlayingGame(true);
			service.setShouldSendLog(false);
			mBoardTimerView = findViewById(R.id.board_timer);
			// The service's battery mode gets the black overlay view, the board timer view and the
			// WebView.
			service.applyBatteryMode(findViewById(R.id.view_black), mBoardTimerView, webView, self());
			boolean isTeacherTournament = service.GetGameController().getCurrentGame().tournamentType() == TournamentType.TEACHER;
			GameController gameController = m_SpinnerServiceCon.GetService().GetGameController();
			// The controller is given the interactor held at this moment, before the dealer-build
			// choice below.
			gameController.setTeachInteractor(teachInteractor);
			// Dealer builds pick the real teaching interactor only for teacher tournaments,
			// switched to batch when batch mode is on. Other builds keep the interactor they
			// already hold.
			if (AppConfig.Companion.isDealerVersion()) {
				if (isTeacherTournament) {
					teachInteractor = new TeachingInteractorImpl(
							self(),
							service,
							getFragmentManagerCustom(),
							teachingInteractorCallback
					);
					if (service.isBatchModeEnabled()) {
						teachInteractor.useBatch();
					}
				} else {
					teachInteractor = new StubTeachingInteractor();
				}
			}
			// Tray builds start the game as soon as the service is connected.
			if (AppConfig.Companion.isTrayVersion()) {
				gameController.startGame();
			}
			// With false, the same call as the "Before GAME" cell of the teaching grid.
			teachInteractor.showBeforeAfterGameComments(false);
		});

		// Events are dropped while the service is disconnected. Each case below maps one service
		// event to a UI action.
		m_SpinnerServiceCon.SetEventCallBack(e -> {
			if (!m_SpinnerServiceCon.IsServiceConnected())
				return;
			switch (e) {
				case SHOW_ADJUST_OFFLINE_DIALOG:
					showAdjustOfflineDialog();
					break;
				case SHOW_EJECT_OFFLINE_AGAIN:
					// Resets the guard so onCardEjectOptions opens the options dialog again
					// instead of hiding it.
					mCardEjectOptions = false;
					onCardEjectOptions();
					break;
				case BOARDS_SYNCED:
					hideWaitDialog();
					break;
				case GET_FINAL_RESULTS:
					Wait("Loading session results", "Please, wait...");
					break;
				case UPDATE_GAME_UI:
				// These events only make the page re-run PlayAction with an empty object.
				case ACTIVE_CARD_EJECT_OPTION:
					CallPlayAction();
					break;
				case GAME_SHOW_GAME_POP_UP:
					onShowGamePopUp();
					break;
				case GAME_SHOW_TOAST:
					Toast.makeText(this, service.getToastMessage(), Toast.LENGTH_LONG).show();
					break;
				case REGISTER_PLAYER_DONE:
					// Repeats the connection check already done on entry; if it ever fails, the
					// outcome is still reported as a failure.
					if (!m_SpinnerServiceCon.IsServiceConnected()) {
						// This should never happen but...
						Logger.crit("No service");
						RegisterPlayerDone(false, "No service");
					} else {
						RegisterPlayerDone(service.GetLastPlayerRegisterResult(), service.GetLastPlayerRegisterResultString());
						// The next player is registered only after a result has been reported, so
						// the one-by-one registrations never overlap.
						oneByOneRegistering.registerNextPlayer();
					}
					break;
				case GAME_CON_PROBLEM:
					Logger.dev("GAME_CON_PROBLEM");
					// With device connectivity present, the problem is reported as a server
					// problem, which changes the pause dialog text.
					pauseGame(ConnectivityHelper.isConnected(this));
					break;
				case GAME_CON_PROBLEM_RESOLVED:
					Logger.dev("GAME_CON_PROBLEM_RESOLVED");
					resumeGame();
					break;
				case GAME_PLAYER_UPDATE_DONE:
					PlayerUpdateDone();
					break;
				case GAME_PLAYER_UPDATE_FAILED:
					PlayerUpdateFailed();
					break;
				case VIRTUAL_PLAYER_EVENT:
					CallPlayAction();
					break;
				case BOARD_ACCEPTED:
					// An accepted board ends the timing: take-cards tracking resets and the timer
					// stops in red.
					mbTakeCards = false;
					stopBoardTimer();
					break;
				case CURRENT_SPINNER_CONNECTION_CHANGED:
					// The three loss states are read before the saved-state check. After
					// onSaveInstanceState nothing is done here, and onResume and
					// onRestoreInstanceState later close a stale dialog if the spinner is
					// connected.
					boolean connectionLost = service.GetCurrentSpinnerInfo().isConnectionLost();
					boolean isOutRange = service.GetCurrentSpinnerInfo().IsOutOfRange();
					boolean connectionClosed =
							service.GetCurrentSpinnerInfo().IsConnectionClosed();
					if (mbSavedInstanceState) {
						return;
					}
					try {
						// On any loss the service is asked to reconnect, and the lost dialog is
						// shown once.
						if (connectionLost || isOutRange || connectionClosed) {
							service.ConnectSpinner();
							try {
								if (mConnectionLostDialog == null)
									mConnectionLostDialog = new DialogLostConnectionSimple();
								if (!mConnectionLostDialog.isAdded() && !mbConnectionLostDialogShowed) {
									mbConnectionLostDialogShowed = true;
									try {
										mConnectionLostDialog.show(getFragmentManagerCustom(),
												"");
									} catch (IllegalStateException ex) {
										Logger.exception(ex);
									}
								}
							} catch (Exception ex) {
								Logger.exception(ex);
							}
						} else if (service.GetCurrentSpinnerInfo().IsConnected() &&
								mConnectionLostDialog != null && !mbSavedInstanceState &&
								mbConnectionLostDialogShowed) {
							try {
								mConnectionLostDialog.dismiss();
							} catch (Throwable ignore) {
								Logger.crash(ignore);
							}
							mConnectionLostDialog = null;
							mbConnectionLostDialogShowed = false;
						}
					} catch (IllegalStateException ex) {
						Logger.exception(ex);
					}
					break;
				case INFOSTRING_CHANGE:
					changeDeviceSettings();
					break;
				case LOW_WIFI_SIGNAL:
					SpinnerApp.get().showLowWifiDialog(this);
					break;
				case HIGH_LATENCY:
					SpinnerApp.get().showHighLatencyDialog(this);
					break;
				case DEALING_PROGRESS_CHANGED:
					// 515 - the dealer is dealing cards
					int state = service.m_Spinner.Info.m_Status.SpinnerState.get();
					// Example: states 515, 515, then another value start the timer once.
					// startBoardTimer clears mbTakeCards, so later non-515 states do not restart
					// it.
					if (state == 515 && !mbTakeCards) {
						mbTakeCards = true;
					}
					if (state != 515 &&
							mbTakeCards &&
							mCurrentBoardTime == 0) {
						mCurrentBoardTime = 0;
						startBoardTimer();
					}
					break;
				case BID_UPDATED:
					handleUpdatedBidEvent(service);
					break;
				case LEAD_CONFIRM:
					showLeadConfirmDialog();
					break;
				case LEAD_SELECTED_NOT_ACCEPTED:
					showTeacherLeadInformation();
					break;
				case BID_SELECTED_NOT_ACCEPTED:
					showBidDialog();
					break;
				case BOARD_SYNC:
					if (mCardEjectOptions) {
						finishSetCardEjectOption();
					}
					break;
				case DEAL_ERROR_SHOW:
					// Shown when no deal error is flagged, when the error code has changed, or
					// when it is 0. With 0, showDealErrorDialog only hides the current dialog.
					if (!mbDealError ||
							service.m_Spinner.Info.m_Status.Errorcode.get() != mLastError ||
							service.m_Spinner.Info.m_Status.Errorcode.get() == 0) {
						mbDealError = true;
						showDealErrorDialog();
					}
					break;
				case DEAL_ERROR_USER_CALL:
					// A user call shows the dialog once until Continue and cancels any pending
					// clear of mbDealError.
					if (!mbDealErrorUserCall) {
						mbDealErrorUserCall = true;
						mHandler.removeCallbacks(mDealErrorRunnable);
						showDealErrorDialog();
					}
					break;
				case DEAL_ERROR_HIDE:
					hideDealErrorDialog();
					break;
				case BID_SELECTED_CAN_BE_OVER:
					showBidOverridingConfirmDialog();
					break;
				case REQUEST_SHOW_FINAL_RESULTS:
					StartShowFinalResult();
					break;
				case TEACH_NEED_SYNC_BOARDS:
					// After the sync dialog completes, the game switches to online and final
					// results are requested. The page is then told to show final results and the
					// approve-next control.
					showSynchronizationDialog(isDone -> {
						useOnline();
						StartShowFinalResult();
						service.getGameController().getJSInterface().showFinalResults();
						service.getGameController().getJSInterface().showApproveNext();
					});
					break;
				case BATCH_NEED_SYNC_BOARDS:
					showSynchronizationDialog(null);
					break;
				case START_OFFLINE_GAME:
					onOfflineStarted();
					break;
				case STOP_OFFLINE_GAME:
					showStopOfflineDialog();
					break;
				default:
					break;
			}
		});

		// Binding starts here, so the callbacks above can fire from now on.
		m_SpinnerServiceCon.BindService(this);

		setContentView(R.layout.webview);
		// The WebView reference is taken once from the layout and then reused for the rest of the
		// activity.
		if (webView == null)
			webView = findViewById(R.id.webView1);


		mBoardTimeView = findViewById(R.id.board_timer_label);
		// Tray builds hide the whole board timer.
		if (AppConfig.Companion.isTrayVersion()) {
			findViewById(R.id.board_timer).setVisibility(View.GONE);
			mBoardTimerView = null;
		}
		ImageView btnMinimize = findViewById(R.id.board_timer_control);
		// The control button toggles only the time label, not the timer.
		btnMinimize.setOnClickListener((v) -> {
			if (mBoardTimeView.isShown())
				mBoardTimeView.setVisibility(View.GONE);
			else
				mBoardTimeView.setVisibility(View.VISIBLE);
		});
		// Long press toggles pause and resume. Resuming keeps the elapsed count.
		mBoardTimeView.setOnLongClickListener((v) -> {
			if (mbBoardTimerPaused)
				startBoardTimer();
			else
				pauseBoardTimer();
			return true;
		});
		btnMinimize.setBackgroundResource(android.R.color.transparent);

		// On first creation the WebView is configured and the page is loaded. On recreation only
		// its saved state is restored from the bundle.
		if (savedInstanceState == null) {
			m_PageFinished = false;

			// Every touch is reported to the service's power mode, then passed on as a click for
			// accessibility.
			webView.setOnTouchListener((v, t) -> {
				if (m_SpinnerServiceCon.IsServiceConnected())
					m_SpinnerServiceCon.GetService().powerMode.onTouchEvent();
				return v.performClick();
			});

			webView.setBackgroundColor(0xFF000000);
			// The page reaches native code as window.AppGame. JavaScript must be on for the page
			// to run at all.
			webView.addJavascriptInterface(m_GameJSInterface, "AppGame");
			webView.getSettings().setJavaScriptEnabled(true);

			// The universal file-URL access setting exists only from API 16 onward.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				webView.getSettings().setAllowUniversalAccessFromFileURLs(true);
			}

			webView.setWebChromeClient(new MyWebChromeClient(this));


			// Bundled asset URLs load inside the WebView. Any other URL goes to openLink, whose
			// failures are logged. Returning true means the WebView never handles navigation by
			// itself.
			webView.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					Logger.dev("shouldOverrideUrlLoading: " + url);
					if (url != null && url.startsWith("file:///android_asset/")) {
						view.loadUrl(url);
					} else if (url != null) {
						try {
							openLink(url);
						} catch (Exception ex) {
							Logger.exception(ex);
						}
					}
					return true;
				}

				@Override
				public void onPageCommitVisible(WebView view, String url) {
					Logger.dev("(GP) onPageCommitVisible " + url);
					super.onPageCommitVisible(view, url);
				}

				@Override
				public void onPageFinished(WebView view, String url) {
					Logger.dev("(GP) onPageFinished " + url);
					// Marks the page as ready for back-key calls, then asks the page for the timer
					// position of its '.content' element.
					m_PageFinished = true;
					if (webView != null) {
						webView.post(
								() -> webView.loadUrl(
										"javascript:GetBoardTimerPosition({'Name': '.content'})"
								)
						);
					}
				}
			});

			int apiVersion = Build.VERSION.SDK_INT;

			webView.loadUrl("file:///android_asset/www/index.cpphtml");
			Logger.dev("---------webView.loadUrl-------");
		} else {
			webView.restoreState(savedInstanceState);
		}

		// When the navigation panel is hidden, the system UI is hidden again 2500 ms after it
		// becomes visible, i.e. when the FULLSCREEN flag is cleared.
		if (!FeatureControllerHolder.INSTANCE.getFeatureConfig().isShowNavigationPanel()) {
			getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(
					visibility -> {
						if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
							GameActivity self = self();
							new Handler().postDelayed(
									self::hideSystemUI,
									2500
							);
						}
					}
			);
		}
		leftMenu = findViewById(R.id.simple_drawer_menu);
		if (!FeatureControllerHolder.INSTANCE.getFeatureConfig().isShowNavigationPanel())
			hideSystemUI();
		// Runs before any battery broadcast has arrived, so only the charger state counts here.
		setDefaultChargingStatus();
	}

	private void showAdjustOfflineDialog() {
		// Starts from the service's current sensitivity and stores the chosen value back while the
		// service is still set.
		new AdjustOfflineDialog(offlineSensitive -> {
			if (service != null)
				service.setOfflineSensitive(offlineSensitive);
		}, service.getOfflineSensitive()).show(
				getFragmentManagerCustom(),
				"ad_off"
		);
	}

	/**
	 * The title "Are you sure?" adds Cancel and labels the positive button OK; any other title
	 * gets a single Return button. The positive button passes true to the service's pop-up
	 * callback. A positive pop-up time arms a RepeatableTimer that dismisses the pop-up, and the
	 * dismiss listener cancels that timer.
	 */
	private void onShowGamePopUp() {
		if (service != null) {
			CustomDialogBuilder popUpBuilder = new CustomDialogBuilder(this);
			popUpBuilder.setTitle(service.getGamePopUpTitle())
					.setIcon(R.drawable.ic_launcher_dark)
					.setMessage(Html.fromHtml(service.getGamePopUpMessage()));
			String popUpPositiveButton;
			if (service.getGamePopUpTitle().equals("Are you sure?")) {
				popUpBuilder.setNegativeButton(
						"Cancel",
						null
				);
				popUpPositiveButton = "OK";
			} else {
				popUpPositiveButton = "Return";
			}
			popUpBuilder
					.setPositiveButton(
							popUpPositiveButton,
							(d, w) -> {
								if (service != null) {
									PopupCallback popUpCallback = service.getGamePopUpCallback();
									if (popUpCallback != null)
										popUpCallback.onSelected(true);
								}
							});
			popUpBuilder.setOnDismissListener(dialog -> {
				if (mDismissTimer != null)
					mDismissTimer.cancel();
			});
			AlertDialog popUp = popUpBuilder.create();
			if (service.getGamePopUpTime() > 0) {
				mDismissTimer = new RepeatableTimer(
						service.getGamePopUpTime(),
						1000,
						popUp::dismiss
				);
				mDismissTimer.start();
			}
			utils.customizeDialogDivider(popUp)
					.show();
		}
	}

	/**
	 * Cancels any earlier task and schedules a new one every 1000 ms with no initial delay, so the
	 * first tick lands at once. Example: resuming from 65 s shows 01:06 immediately. The label
	 * turns green.
	 */
	private void startBoardTimer() {
		mbTakeCards = false;
		mbBoardTimerPaused = false;
		if (mBoardTimerTask != null) {
			mBoardTimerTask.cancel();
		}
		mBoardTimerTask = new TimerTask() {
			@Override
			public void run() {
				mCurrentBoardTime++;
				setBoardTime();
			}
		};
		mBoardTimeView.setTextColor(Color.rgb(0, 204, 0));
		mBoardTimer.schedule(mBoardTimerTask, 0, 1000);
	}

	/**
	 * The Timer thread cannot touch views, so formatting and setText are posted to the main-thread
	 * handler. Example: 125 s shows "02:05".
	 */
	private void setBoardTime() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mHandler.removeCallbacks(this);
				int minutes = mCurrentBoardTime / 60;
				int sec = mCurrentBoardTime % 60;
				@SuppressLint("DefaultLocale") String time = String.format(
						"%02d:%02d",
						minutes,
						sec
				);
				mBoardTimeView.setText(time);
			}
		});
	}

	/**
	 * Cancelling the task freezes the count. The label turns yellow to mark the pause.
	 */
	private void pauseBoardTimer() {
		mbBoardTimerPaused = true;
		if (mBoardTimerTask != null) {
			mBoardTimerTask.cancel();
		}
		mBoardTimeView.setTextColor(Color.rgb(204, 204, 0));
	}

	/**
	 * Refreshes the label, cancels the task, resets the count to 0 and turns the label red.
	 */
	private void stopBoardTimer() {
		setBoardTime();
		if (mBoardTimerTask != null) {
			mBoardTimerTask.cancel();
		}
		mCurrentBoardTime = 0;
		mBoardTimeView.setTextColor(Color.rgb(204, 0, 0));
	}

	/**
	 * Counts as user activity for power mode. If dismiss throws, the failure is logged and
	 * mDealError keeps its dialog.
	 */
	private void hideDealErrorDialog() {
		service.powerMode.onTouchEvent();
		if (mDealError != null) {
			try {
				mDealError.dismiss();
				mDealError = null;
			} catch (Throwable e) {
				Logger.crash(e);
			}
		}
	}

	private void showDealErrorDialog() {
		// A different error code first closes the dialog of the old code.
		if (mLastError != service.m_Spinner.Info.m_Status.Errorcode.get())
			hideDealErrorDialog();
		mLastError = service.m_Spinner.Info.m_Status.Errorcode.get();
		// Code 0 means no error: any open dialog is closed and nothing new is shown.
		if (mLastError == 0) {
			if (mDealError != null)
				hideDealErrorDialog();
			return;
		}
		// Stops the power-mode timer while the error is on screen. Continue resumes it through
		// onTouchEvent.
		service.powerMode.pauseTimer();
		mDealError = DealErrorDialog.newInstance(
				service.m_Spinner.Info.m_Status.Errorcode.get(),
				new DealErrorDialog.DealErrorDialogCallback() {
					@Override
					public void onContinue() {
						// Continue lets the user call path work again and tells the service about
						// the new error. The same error is then blocked for two minutes before it
						// may reappear.
						mbDealErrorUserCall = false;
						service.newError();
						service.powerMode.onTouchEvent();
						mHandler.postDelayed(mDealErrorRunnable, 120000);
					}
				}
		);
		try {
			mDealError.show(
					getFragmentManagerCustom(),
					"deal_error_dialog"
			);
		} catch (Throwable ignored) {
			// If the dialog cannot be shown, both guards reset at once, and the same two-minute
			// clear is still scheduled.
			mbDealErrorUserCall = false;
			mbDealError = false;
			mHandler.postDelayed(mDealErrorRunnable, 120000);
			ignored.printStackTrace();
		}
	}

	/**
	 * Unless quiet, a wait dialog is shown for 2 s. This also re-arms the stop-offline guard
	 * (at once when quiet).
	 * Teacher tournaments switch the interactor to batch.
	 */
	private void onOfflineStarted() {
		if (!service.useQuiet()) {
			Wait("Starting offline game", "Please, wait...");
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					mHandler.removeCallbacks(this);
					mbStopOfflineDialog = false;
					hideWaitDialog();
				}
			}, 2000);
		} else {
			mbStopOfflineDialog = false;
		}
		try {
			if (service.getGameController().getCurrentGame().tournamentType() ==
					TournamentType.TEACHER && teachInteractor != null)
				teachInteractor.useBatch();
		} catch (Throwable ignored) {
		}
	}

	private boolean mbStopOfflineDialog = false;

	/**
	 * mbStopOfflineDialog lets one stop sequence run until onOfflineStarted clears it on the next
	 * start (2 s after it unless quiet). After 2 s: sync if boards were played. Batch mode goes off
	 * at once when no boards were played; after a sync it goes off only when not quiet.
	 */
	private void showStopOfflineDialog() {
		if (!mbStopOfflineDialog) {
			mbStopOfflineDialog = true;
			final boolean useQuiet = service.useQuiet();
			if (!useQuiet)
				Wait("Stopping offline game", "Please, wait...");
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					mHandler.removeCallbacks(this);
					// The service is read again here, because 2 s have passed and it may have
					// disconnected. Without it nothing is synchronised or switched off.
					SpinnerService service = m_SpinnerServiceCon.GetService();
					if (!useQuiet)
						hideWaitDialog();
					if (service == null)
						return;
					if (service.hasPlayedBoards()) {
						showSynchronizationDialog(aBoolean -> {
							if (!useQuiet) {
								service.setBatchModeActivated(false);
							}
						});
					} else {
						service.setBatchModeActivated(false);
					}
				}
			}, 2000);
		}
	}

	/**
	 * A new receiver is made on every onStart. A full level while charging upgrades the status to
	 * 2 before the values are pushed to the game controller.
	 */
	private void registerBatteryChangesReceiver() {
		batteryLevelReceiver = new BatteryLevelReceiver();
		batteryLevelReceiver.addCallback(level -> {
			currentDeviceBatteryLevel = level;
			if (currentDeviceBatteryLevel == 100 && currentDeviceChargingStatus == 1) {
				currentDeviceChargingStatus = 2;
			}
			updateBatteryInfo();
		});
		IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		registerReceiver(batteryLevelReceiver, filter);
	}

	/**
	 * Example: charger connected and level 100 gives 2; connected at any other level gives 1; no
	 * charger gives 0.
	 */
	private void setDefaultChargingStatus() {
		boolean isConnectedToCharger = Power.isConnected(this);
		int connectedStatus =
				isConnectedToCharger ? 1 : 0;
		currentDeviceChargingStatus =
				isConnectedToCharger && currentDeviceBatteryLevel == 100 ? 2 :
						connectedStatus;
	}

	/**
	 * Power connected gives 2 at level 100 and 1 otherwise. Power disconnected gives 0. Each
	 * change is pushed at once.
	 */
	private void registerBatteryStatusReceiver() {
		chargingStateReceiver = new ChargingStateReceiver();
		chargingStateReceiver.addCallback(isCharging -> {
			if (isCharging) {
				if (currentDeviceBatteryLevel == 100) {
					currentDeviceChargingStatus = 2;
				} else {
					currentDeviceChargingStatus = 1;
				}
			} else {
				currentDeviceChargingStatus = 0;
			}
			updateBatteryInfo();
		});
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_POWER_CONNECTED);
		filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
		registerReceiver(chargingStateReceiver, filter);
	}

	/**
	 * Without a service or game controller the values are kept and connectToService arranges a
	 * retry. Otherwise both values go to the controller.
	 */
	private void updateBatteryInfo() {
		if (m_SpinnerServiceCon.GetService() == null ||
				m_SpinnerServiceCon.GetService().getGameController() == null) {
			connectToService();
		} else {
			GameController gameController =
					m_SpinnerServiceCon.GetService().getGameController();
			gameController.updateDeviceBatteryLevel(currentDeviceBatteryLevel);
			gameController.updateDeviceChargingStatus(currentDeviceChargingStatus);
		}
	}

	/**
	 * The callback is created once and reused. When connected it pushes the battery values;
	 * otherwise it retries updateBatteryInfo after 1000 ms. Either way it unregisters itself after
	 * the first call.
	 */
	private void connectToService() {
		if (callback == null)
			callback = connected -> {
				if (connected) {
					updateBatteryInfo();
				} else {
					GameActivity self = self();
					new Handler().postDelayed(
							self::updateBatteryInfo,
							1000
					);
				}
				removeConnectedCallback();
			};
		m_SpinnerServiceCon.setConnectedCallback(callback);
	}

	private void removeConnectedCallback() {
		if (callback != null) {
			m_SpinnerServiceCon.removeConnectedCallback(callback);
			callback = null;
		}
	}

	/**
	 * Created at most once per activity and bound to the drawer menu and the service. Later
	 * reconnects keep the first instance.
	 */
	private void initLeftMenuInteractor() {
		if (leftMenuInteractor == null) {
			leftMenuInteractor = new LeftMenuInteractor(
					leftMenu,
					service
			);
			leftMenuInteractor.bind();
		}
	}

	/**
	 * The first time, the lead dialog and the lead-comments dialog are offered and the controller
	 * marks them shown. After that, only the lead buttons are enabled.
	 */
	private void showTeacherLeadInformation() {
		TeacherCommentsController teacherCommentsController =
				m_SpinnerServiceCon.GetService().GetGameController().getCurrentGame()
						.getTeacherCommentsController();
		if (!teacherCommentsController.getShownDialogOnce()) {
			showTeacherLead();
			showTeacherLeadCommentsConfirmation();
			teacherCommentsController.setShownDialogOnce(true);
		} else {
			teacherCommentsController.setShouldShowLeadButtons(true);
		}
	}

	private void showTeacherLead() {
		boolean showTeacherLeadComments = m_SpinnerServiceCon.GetService().GetGameController()
				.getCurrentGame().teachingConfig().getShowTeachLeadComments();
		// Skipped unless the teaching config allows teacher lead comments. Yes makes the
		// controller show the teacher's lead.
		if (!showTeacherLeadComments) {
			return;
		}

		AlertDialog alertDialog = new TeachingDialogBuilder(this)
				.setTitle("Show teacher's lead")
				.setMessage("Do you want to see teacher's opening lead?")
				.setPositiveButton(
						android.R.string.yes,
						(dialog, which) -> m_SpinnerServiceCon.GetService().GetGameController()
								.getCurrentGame().getTeacherCommentsController()
								.setShowTeachersLead(true)
				)
				.setNegativeButton(android.R.string.no, null)
				.show();
	}

	private void showTeacherLeadCommentsConfirmation() {
		Game currentGame = m_SpinnerServiceCon.GetService().GetGameController().getCurrentGame();
		boolean isCommentLeadEmpty = TextUtils.isEmpty(currentGame.teachingData().getCommentLead());
		boolean showTeacherLeadComments = currentGame.teachingConfig().getShowTeachLeadComments();
		// Skipped unless lead comments are allowed and the teacher's lead comment has text.
		if (!showTeacherLeadComments || isCommentLeadEmpty) {
			return;
		}
		new TeachingDialogBuilder(this)
				.setTitle("Show teacher's lead comments")
				.setMessage("Do you want to see comments to teacher opening lead?")
				.setPositiveButton(
						android.R.string.yes,
						(dialog, which) -> teachInteractor.showOverrideLeadInDialog(self(), false)
				)
				.setNegativeButton(android.R.string.no, null)
				.show();
	}

	/**
	 * Does nothing unless the teaching config lets the teacher overrule the opening lead. The
	 * payload starts with the player's lead and Confirmed=true. Every path that sends it also
	 * calls CallPlayAction.
	 */
	private void showLeadConfirmDialog() {
		Game game =
				m_SpinnerServiceCon.GetService().GetGameController().getCurrentGame();
		if (!game.teachingConfig().getOverruleOpeningLead())
			return;
		String selected = game.GetCurrentBoard().getLead();
		String suggested = game.teachingData().getSuggestedLeadCard();
		JSONObject data = new JSONObject();
		String selectedSuit = GameUtils.INSTANCE.leadToSuit(selected);
		String suggestedSuit = GameUtils.INSTANCE.leadToSuit(suggested);
		SpannableStringBuilder builder = new SpannableStringBuilder("Your selection ")
				.append(prepareSpannableSuit(selectedSuit))
				.append(" will be overruled with teacher's ")
				.append(prepareSpannableSuit(suggestedSuit))
				.append("\n")
				.append("\n")
				.append("After you press \"OK\" you can change your lead");
		try {
			data.put("OpeningLeadDone", selected);
			data.putOpt("Confirmed", true);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Only a non-empty teacher lead that differs from the player's needs a decision. The
		// player's lead is saved on the board state first. OK sends the teacher's card and "No,
		// use our lead" sends the player's; otherwise the player's lead is sent at once.
		if (!suggested.isEmpty() && !suggested.equals(selected)) {
			game.GetCurrentBoard().GetState().setUserLead(selected);
			new TeachingDialogBuilder(this)
					.setTitle("Confirm lead")
					.setMessage(builder)
					.setPositiveButton(
							android.R.string.ok,
							(dialog, which) -> {
								try {
									data.put("OpeningLeadDone", suggested);
								} catch (JSONException e) {
									e.printStackTrace();
								}
								m_GameJSInterface.PlayAction(data.toString());
								CallPlayAction();
							}
					)
					.setNegativeButton(
							"No, use our lead",
							(dialog, which) -> {
								m_GameJSInterface.PlayAction(data.toString());
								CallPlayAction();
							}
					)
					.show();
		} else {
			m_GameJSInterface.PlayAction(data.toString());
			CallPlayAction();
		}

	}

	/**
	 * Replaces suit text with an image span, then doubles its size for the dialog text.
	 */
	private SpannableString prepareSpannableSuit(String cardValue) {
		SpannableString suit = GameUtils.INSTANCE.replaceSuitToImageSpan(
				self(),
				cardValue
		);
		return GameUtils.INSTANCE.getDoubleSizedSpan(suit);
	}

	private void showBidCommentsDialog() {
		teachInteractor.showBidCommentsDialog(self());
	}

	private void showBidDialog() {
		AlertDialog bidShowDialog = new TeachingDialogBuilder(this)
				.setTitle("Show teacher's bid comments")
				.setMessage("Do you want to see comments to teacher's bid sequence?")
				.setPositiveButton(
						android.R.string.yes,
						(dialog, which) -> {
							showBidCommentsDialog();
						}
				)
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}

	/**
	 * Compares the player's not-yet-approved contract with the teacher's final bid after both pass
	 * through finalBidToSuit. Equal contracts send the player's bid without asking. Otherwise the
	 * player's selection is copied to the board state: OK sends the teacher's bid, and "No, use
	 * our bid" sends the player's.
	 */
	private void showBidOverridingConfirmDialog() {
		Game game =
				m_SpinnerServiceCon.GetService().GetGameController().getCurrentGame();
		String selected = game.GetCurrentBoard().getNotApprovedContract();
		String suggested = game.teachingData().getFinalBid();
		suggested = GameUtils.INSTANCE.finalBidToSuit(suggested);
		selected = GameUtils.INSTANCE.finalBidToSuit(selected);
		SpannableStringBuilder builder = new SpannableStringBuilder("Your selection ")
				.append(prepareSpannableSuit(selected))
				.append(" will be overruled with teacher's ")
				.append(prepareSpannableSuit(suggested))
				.append("\n")
				.append("\n")
				.append("After you press \"OK\" you can change your bid");
		if (suggested != null && suggested.equals(selected)) {
			m_GameJSInterface.PlayAction(getBiddingObject(true).toString());
			CallPlayAction();
			return;
		}
		game.GetCurrentBoard().copyUserSelectionToBoardState();
		new TeachingDialogBuilder(this)
				.setTitle("Confirm Teacher's final bid will overrule entered bid")
				.setMessage(builder)
				.setPositiveButton(
						android.R.string.ok,
						(dialog, which) -> {
							m_GameJSInterface.PlayAction(getBiddingObject(false).toString());
							CallPlayAction();
						}
				)
				.setNegativeButton(
						"No, use our bid",
						(dialog, which) -> {
							m_GameJSInterface.PlayAction(getBiddingObject(true).toString());
							CallPlayAction();
						}
				)
				.show();
	}

	/**
	 * true takes the bidding sequence and contract from the current board's not-approved
	 * selection; false takes them from the teaching data. putOpt skips null values, and any
	 * failure yields an object without the missing keys.
	 */
	private JSONObject getBiddingObject(boolean notApproved) {
		Game game =
				m_SpinnerServiceCon.GetService().GetGameController().getCurrentGame();
		TeachingDataResponse teachingDataResponse = game.teachingData();
		JSONObject data = new JSONObject();
		try {
			String biddingSeq =
					notApproved ? game.GetCurrentBoard().getNotApprovedBidStr() :
							teachingDataResponse.getBidStr();
			String finalBid =
					notApproved ? game.GetCurrentBoard().getNotApprovedContract() :
							teachingDataResponse.getFinalBid();
			data.putOpt("BiddingDone", biddingSeq);
			data.putOpt("Contract", finalBid);
		} catch (Throwable ignore) {
		}
		return data;
	}

	/**
	 * Acts only during bidding. Once this part of the bidding is done the page just refreshes.
	 * Otherwise bidding is unblocked on the page and a "Your turn" dialog appears.
	 */
	private void handleUpdatedBidEvent(SpinnerService service) {
		GameController gameController = service.GetGameController();
		if (gameController.getUIState() != GameController.UIState.UI_BIDDING)
			return;
		if (gameController.getCurrentGame().GetCurrentBoard().GetState()
				.isPartBiddingDone()) {
			CallPlayAction();
			return;
		}
		unblockBidding();
		new CustomDialogBuilder(this)
				.setTitle("Your turn")
				.setPositiveButton(android.R.string.ok, null)
				.show();
	}

	/**
	 * Keeps the screen on while the app config disables inactivity, and clears the flag otherwise.
	 * Without a service the NullPointerException is swallowed and the window flags stay unchanged.
	 */
	private void changeDeviceSettings() {
		try {
			if (m_SpinnerServiceCon.GetService().getAppConfig().isDisableInactive()) {
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			} else {
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		} catch (NullPointerException e) {
		}
	}

	/**
	 * Decision order: no-prompt exit closes at once. A master device whose page does not want an
	 * exit and whose teaching needs no confirmation checks the lead or trick stage, then the
	 * page's own back handler. Every other case asks for stop confirmation.
	 */
	@Override
	public void onBackPressed() {
		Logger.dev("User presses back button");
		if (!m_SpinnerServiceCon.IsServiceConnected()) {
			Logger.crit("No SpinnerServiceCon");
			return;
		}
		SpinnerService service = m_SpinnerServiceCon.GetService();

		if (service.GetGameControllerJSIF().ExitOnBackKeyNoPrompt()) {
			finish();
		} else if (!service.GetGameControllerJSIF().ExitOnBackKey() &&
				service.isLinkedAsMaster() &&
				!teachInteractor.shouldShowConfirmationDialog()) {
			// During the lead, or during tricks while not entering the lead card, the bid-review
			// dialog opens if the game allows reviewing the bidding; otherwise stop confirmation
			// opens.
			if (shouldShowBidConfirmationDialog()) {
				if (service.GetGameController().getCurrentGame().allowReviewBidding())
					showBidConfirmationDialog();
				else
					showStopGameConfirmationDialog();
			} else if (m_PageFinished) {
				webView.loadUrl("javascript:OnAndroidBackKey()");
			}
		} else {
			showStopGameConfirmationDialog();
		}
	}

	/**
	 * Closes and drops the connection-lost dialog once the spinner reports connected. onResume and
	 * onRestoreInstanceState call it because the event handler skips dialogs while the state is
	 * saved.
	 */
	private void fix() {
		try {
			if (service.GetCurrentSpinnerInfo().IsConnected() && mConnectionLostDialog != null) {
				mConnectionLostDialog.dismiss();
				mConnectionLostDialog = null;
			}
		} catch (NullPointerException ignore) {
		}
	}

	/**
	 * First step of stopping. The positive click arrives in UserDialogPositiveClick with
	 * GAMEACTION_STOP.
	 */
	public void showStopGameConfirmationDialog() {
		UserDialog alarmDialog = UserDialog.newInstance(
				"Stop game",
				"This will stop the active game!",
				GAMEACTION_STOP
		);
		alarmDialog.show(
				getFragmentManagerCustom(),
				"GAMEACTION_STOP"
		);
	}

	/**
	 * True at the lead stage, or at the tricks stage when the game does not ask for the lead card
	 * to be entered.
	 */
	private boolean shouldShowBidConfirmationDialog() {
		GameController controller = m_SpinnerServiceCon.GetService().GetGameController();
		GameController.UIState state = controller.getUIState();
		boolean isEnterLeadCard = controller.getCurrentGame().isEnterLeadCard();
		return state == GameController.UIState.UI_LEAD ||
				(state == GameController.UIState.UI_TRICKS && !isEnterLeadCard);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Logger.dev("onConfigurationChanged  " + newConfig.toString());
	}

	// When the device is rotated or otherwise reconfigured, we save and restore the state of the
	// WebView.
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		// The saved state no longer applies once the activity is being restored, so dialogs may be
		// shown again.
		mbSavedInstanceState = false;
		super.onRestoreInstanceState(savedInstanceState);
		if (savedInstanceState != null && webView != null) {
			webView.restoreState(savedInstanceState);
		}
		fix();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Set before the framework saves state, so any later show attempt is skipped instead of
		// throwing.
		mbSavedInstanceState = true;
		super.onSaveInstanceState(outState);
		if (outState != null && webView != null) {
			webView.saveState(outState);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (webView != null) {
			webView.onResume();
		}
		// Fragment transactions are allowed again. The service is marked as playing again in case
		// another screen changed it.
		mbSavedInstanceState = false;
		if (m_SpinnerServiceCon.IsServiceConnected()) {
			m_SpinnerServiceCon.GetService().setShouldSendLog(false);
			m_SpinnerServiceCon.GetService().setIsPlayingGame(true);
		}
		fix();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Registered in onStart and removed in onStop, so each onStart/onStop pair registers and
		// unregisters exactly one pair of receivers.
		registerBatteryChangesReceiver();
		registerBatteryStatusReceiver();
	}

	@Override
	protected void onStop() {
		super.onStop();
		unregisterReceiver(chargingStateReceiver);
		unregisterReceiver(batteryLevelReceiver);

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Screen touches outside the WebView also count as activity for power mode.
		if (m_SpinnerServiceCon.IsServiceConnected())
			m_SpinnerServiceCon.GetService().powerMode.onTouchEvent();
		return super.onTouchEvent(event);
	}

	@Override
	public void onDestroy() {
		Logger.dev("onDestroy");
		// Service cleanup runs inside one try block: a missing service throws NullPointerException
		// and the rest of the block, including the pop-up timer cancel, is skipped.
		try {
			m_SpinnerServiceCon.GetService().clearGameInfoOnLoggers();
			m_SpinnerServiceCon.GetService().destroyPowerMode();
			m_SpinnerServiceCon.GetService().setIsPlayingGame(false);
			m_SpinnerServiceCon.GetService().setShouldSendLog(true);
			useOnline();
			AppPageInstance.INSTANCE.setPage(AppPage.Main);
			if (mDismissTimer != null)
				mDismissTimer.cancel();
		} catch (NullPointerException ignored) {
		}

		// The Timer thread is stopped before unbinding. The WebView is destroyed last and its
		// field nulled, so later posted calls that check for null skip it.
		mBoardTimer.cancel();
		m_SpinnerServiceCon.UnbindService(this);

		if (webView != null) {
			webView.destroy();
			webView = null;
		}
		super.onDestroy();
	}

	public void UserDialogPositiveClick(int requestCode) {
		Logger.dev("UserDialogPositiveClick: " + requestCode);
		final SpinnerService service = m_SpinnerServiceCon.GetService();
		final Game game = service.GetGameController().getCurrentGame();
		final String leaveTournamentPassword = game.getLeaveTournamentPassword();
		final int leaveTournamentOption = game.getLeaveTournamentOption();
		if (requestCode == GAMEACTION_STOP) {
			// With leave option 0 a second Yes/No dialog follows. Any other option requires the
			// game's leave password, and the game closes once it is accepted.
			if (leaveTournamentOption == 0) {
				UserDialog.newInstance(
						"Stop game",
						"You are about to stop" + " the current game!" + "\n\nAre you sure you " +
								"want to do this?\n",
						GAMEACTION_STOP_SURE
				).show(
						getFragmentManagerCustom(),
						"GAMEACTION_STOP_SURE"
				);
			} else {
				new DialogRequestAccess.Builder(this, leaveTournamentPassword)
						.withPositiveCallback(() -> {
							finish();
						})
						.withTitle("You are about to stop" + " the current game!")
						.withContent("Please enter password to confirm this action")
						.build()
						.show();
			}
		} else if (requestCode == GAMEACTION_STOP_SURE) {
			// Final stop. An offline server with played boards must synchronise first: quiet mode
			// is turned off for that dialog, then restored before closing. An offline server with
			// no played boards only gets Wi-Fi back on. Any error is logged, and the activity
			// still closes.
			try {
				GameServer gameServer =
						m_SpinnerServiceCon.GetService().GetGameController().getGameServer();
				m_SpinnerServiceCon.GetService().clearWasBoardsSync();
				if (gameServer instanceof OfflineGameServer) {
					if (((OfflineGameServer) gameServer).isPlayedSomeBoards()) {
						boolean useQuiet = service.useQuiet();
						service.setUseQuiet(false);
						showSynchronizationDialog(aBoolean -> {
							service.setUseQuiet(useQuiet);
							finish();
						});
						return;
					} else {
						WifiController.INSTANCE.setWifiEnabled(
								this,
								true,
								gameServer,
								null
						);
					}
				}
			} catch (Throwable e) {
				Logger.crash(e);
			}
			finish();
		}
	}

	public void Wait(String title, String msg) {
		try {
			// Nothing is shown after the state is saved. An earlier wait dialog is replaced, and
			// any failure is swallowed.
			if (!mbSavedInstanceState) {
				if (mCurrentWaitDialog != null) {
					mCurrentWaitDialog.dismiss();
					mCurrentWaitDialog = null;
				}

				mCurrentWaitDialog = GameDialogs.WaitDialog.newInstance(
						title,
						msg,
						false
				);
				mCurrentWaitDialog.show(getFragmentManagerCustom(), "CurrentWaitDialog");
			}
		} catch (Throwable e) {
		}
	}

	public void hideWaitDialog() {
		try {
			if (mCurrentWaitDialog != null) {
				// While the activity is not visible, dismissal is retried every 2000 ms until it
				// is.
				if (isVisible()) {
					mCurrentWaitDialog.dismiss();
					mCurrentWaitDialog = null;
				} else {
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							mHandler.removeCallbacks(this);
							hideWaitDialog();
						}
					}, 2000);
				}
			}
		} catch (Throwable ignored) {
		}
	}

	@SuppressWarnings("SameParameterValue")
	private void showErrorDialog(String msg) {
		try {
			if (CurrentErrorDialog != null) {
				CurrentErrorDialog.dismiss();
				CurrentErrorDialog = null;
			}
			CurrentErrorDialog = ErrorDialog.newInstance(msg);
			CurrentErrorDialog.show(
					getFragmentManagerCustom(),
					"CurrentErrorDialog"
			);
		} catch (Throwable ignored) {
		}

	}

	@SuppressWarnings("SameParameterValue")
	private void showErrorDialogWithSync(String msg) {
		try {
			if (CurrentErrorDialog != null) {
				CurrentErrorDialog.dismiss();
				CurrentErrorDialog = null;
			}
			// Same as showErrorDialog, but the dialog is created with its second flag set to true.
			CurrentErrorDialog = ErrorDialog.newInstance(msg, true);
			CurrentErrorDialog.show(
					getFragmentManagerCustom(),
					"CurrentErrorDialog"
			);
		} catch (Throwable ignored) {
		}
	}

	/**
	 * Called when the error dialog's OK is pressed. Each pending follow-up is handled
	 * independently: a stored registration is retried, and the first final-results failure opens
	 * the end-of-session dialog without results.
	 */
	void OnErrorOK() {
		if (m_RegisterUserData != null) {
			// Try again
			StartRegisterPlayer(
					m_RegisterUserData,
					mVCallback
			);
		}
		if (mFinalFailed && !mFinalFailedAccepted) {
			mFinalFailedAccepted = true;
			onFinalResults(null);
		}
		// A pending info-sync callback is used once: sync is deferred and the callback gets false.
		if (mOnInfoSynchronization != null) {
			SuccessCallback<Boolean> onInfoSynchronization = mOnInfoSynchronization;
			mOnInfoSynchronization = null;
			service.syncLater(true);
			onInfoSynchronization.success(false);
		}
	}

	/**
	 * The accepted call replaces the registration data, drops any pending retry and starts with
	 * OnPlayerSelected(1).
	 */
	public void StartRegisterPlayers(final JSONObject obj) {
		Logger.dev("StartRegisterPlayers");
		runOnUiThread(() -> {
			// 500 ms debounce: a call arriving within 500 ms of an accepted one is dropped.
			// registrationDebounceUntil guards only player registration.
			if (registrationDebounceUntil <= SystemClock.elapsedRealtime()) {
				registrationDebounceUntil = SystemClock.elapsedRealtime() + 500;
				m_PlayersRegisterInfo = obj;
				m_RegisterUserData = null;
				startRegisteringPlayers();
			} else {
				Logger.dev("SKIP StartRegisterPlayerList");
			}
		});
	}

	/**
	 * 1 is not the list request (2), so this opens the multiple-registration path at position 1.
	 */
	private void startRegisteringPlayers() {
		OnPlayerSelected(1);
	}

	/**
	 * After the shared debounce, OnHelp flags a help request on the service and opens the director
	 * dialog.
	 */
	public void StartCallingDirector() {
		Logger.dev("StartCallingDirector");
		runOnUiThread(
				() -> {
					// dialogDebounceUntil is shared by the director call, results, hand record, lead dialogs,
					// player swap and the final-results reply. Any one of them blocks the others
					// for 500 ms.
					if (dialogDebounceUntil <=
							SystemClock.elapsedRealtime()) {
						dialogDebounceUntil = SystemClock.elapsedRealtime() + 500;
						OnHelp();
					} else {
						Logger.dev("SKIP OnHelp");
					}
				}
		);
	}

	/**
	 * past selects previous-board results; otherwise the current results load. Both use the shared
	 * debounce.
	 */
	public void StartShowResult(final boolean past) {
		Logger.dev("StartShowResult");
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (dialogDebounceUntil <= SystemClock.elapsedRealtime()) {
					dialogDebounceUntil = SystemClock.elapsedRealtime() + 500;
					if (past)
						onPastBoardClick();
					else
						onResults();
				} else {
					Logger.dev("SKIP Results");
				}
			}
		});
	}

	public void StartShowHandRecord() {
		Logger.dev("StartShowHandRecord");
		runOnUiThread(
				() -> {
					if (dialogDebounceUntil <=
							SystemClock.elapsedRealtime()) {
						dialogDebounceUntil = SystemClock.elapsedRealtime() + 500;
						onShowHandRecord();
					} else {
						Logger.dev("SKIP StartShowHandRecord");
					}
				}
		);
	}

	public void StartWrongLeadDialog(com.caltalor.SpinnerApp.dialog.Callback callback, int caseNum) {
		Logger.dev("StartWrongLeadDialog");
		runOnUiThread(() -> {
			if (dialogDebounceUntil <= SystemClock.elapsedRealtime()) {
				dialogDebounceUntil = SystemClock.elapsedRealtime() + 500;
				OnWrongLeadDialog(callback, caseNum);
			} else {
				Logger.dev("SKIP Results");
			}
		});
	}

	public void StartStrangeLeadDialog(com.caltalor.SpinnerApp.dialog.Callback callback, int caseNum) {
		Logger.dev("StartStrangeLeadDialog");
		runOnUiThread(() -> {
			if (dialogDebounceUntil <= SystemClock.elapsedRealtime()) {
				dialogDebounceUntil = SystemClock.elapsedRealtime() + 500;
				OnStrangeLeadDialog(callback, caseNum);
			} else {
				Logger.dev("SKIP Results");
			}
		});
	}

	public void StartLeadInfoDialog(com.caltalor.SpinnerApp.dialog.Callback callback, String message) {
		Logger.dev("StartStrangeLeadDialog");
		runOnUiThread(() -> {
			if (dialogDebounceUntil <= SystemClock.elapsedRealtime()) {
				dialogDebounceUntil = SystemClock.elapsedRealtime() + 500;
				OnLeadInfoDialog(callback, message);
			} else {
				Logger.dev("SKIP Results");
			}
		});
	}

	/**
	 * Nothing happens after a failure the user has already acknowledged. Results are requested
	 * only on the last board, and only when teaching allows the regular final dialog.
	 */
	public void StartShowFinalResult() {
		if (mFinalFailedAccepted && mFinalFailed) {
			return;
		}
		final GameController gameController = service.GetGameController();
		if (gameController.isCurrentBoardLast()) {
			if (teachInteractor.shouldShowRegularFinalResultDialog()) {
				mFinalFailed = false;
				service.setNotNeededOfflineMode();
				// Results are fetched at once online, or when the server holds no boards. In
				// offline or batch mode with boards, they are fetched only after the user chose
				// LATER or a sync failed; otherwise nothing is requested.
				if ((!service.isOfflineMode() && !service.isBatchModeEnabled()) ||
						(!service.getGameServer().hasBoards())) {
					gameController.getFinalResult(m_ReplyFinalBoardDone);
				} else if (!service.isOfflineMode() && !service.isBatchModeEnabled()) {
					gameController.getFinalResult(m_ReplyFinalBoardDone);
				} else if (service.isSyncLater()) {
					gameController.getFinalResult(m_ReplyFinalBoardDone);
				} else if (service.syncFailed) {
					gameController.getFinalResult(m_ReplyFinalBoardDone);
				}
			}
		}
	}

	public void StartConfirmDialog(final String message, final com.caltalor.SpinnerApp.dialog.Callback callback) {
		Logger.dev("StartConfirmDialog");
		// Runs on the main thread through LauncherScope, without the debounce used by the other
		// entry points.
		LauncherScope.INSTANCE.launchOnMain(() -> OnConfirmDialog(
				message,
				callback
		));
	}

	/**
	 * Set when the final-results request fails. With mFinalFailedAccepted (set by OnErrorOK) it
	 * blocks further StartShowFinalResult calls.
	 */
	private boolean mFinalFailed = false;
	private boolean mFinalFailedAccepted = false;
	/**
	 * Callback of an info synchronisation that has not succeeded yet. OnErrorOK consumes it.
	 */
	private SuccessCallback<Boolean> mOnInfoSynchronization;
	/**
	 * Chains multiple registrations: RegisterPlayerDone takes the next entry after each success.
	 */
	private Iterator<PlayerRegistrationInfo> multipleRegisterIterator;

	/**
	 * Succeeded moves to the UI thread, hides the wait dialog and, after the debounce, parses the
	 * reply as JSON (an empty reply becomes an empty object) for the end-of-session dialog. A
	 * JSONException skips the after-game comments. Failed records the failure so OnErrorOK can
	 * show the dialog without results.
	 */
	SpinnerServer.CommandCallback m_ReplyFinalBoardDone =
			new SpinnerServer.CommandCallback() {
				@Override
				public void Succeeded(final byte[] data, int uid) {
					Logger.info("Final board done: Succeeded: " +
							SpinnerServer.ByteArray2String(data));

					Logger.dev("StartShowFinalResult");
					runOnUiThread(() -> {
						hideWaitDialog();
						if (dialogDebounceUntil <= SystemClock.elapsedRealtime()) {
							dialogDebounceUntil = SystemClock.elapsedRealtime() + 500;
							try {
								if (data.length > 0)
									onFinalResults(new JSONObject(
											SpinnerServer.ByteArray2String(data)));
								else
									onFinalResults(new JSONObject());
								teachInteractor.showBeforeAfterGameComments(true);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						} else {
							Logger.dev("SKIP Results");
						}
					});

				}

				@Override
				public boolean Failed(String errorcode, final String msg) {
					Logger.info("Final board done: failed: " + msg);
					hideWaitDialog();
					showErrorDialog("Failed to load session results");
					mFinalFailed = true;
					return false;
				}
			};

	/**
	 * Uses the shared debounce. Skipped calls are not logged.
	 */
	public void StartPlayerSwap(String boardId, boolean north, Team team, boolean directEvenly) {
		Logger.dev("(GP) StartPlayerSwap");
		runOnUiThread(() -> {
			if (dialogDebounceUntil <= SystemClock.elapsedRealtime()) {
				dialogDebounceUntil = SystemClock.elapsedRealtime() + 500;
				OnPlayerSwap(boardId, north, team, directEvenly);
			}
		});
	}

	/**
	 * We finished trying to update the player assignments.
	 */
	private void PlayerUpdateDone() {
		hideWaitDialog();
	}

	private void PlayerUpdateFailed() {
		hideWaitDialog();
		// The message does not depend on server state, except for the retry hint shown when the
		// server connection is not OK.
		if (service.IsServerConnectionOk()) {
			showErrorDialog("Failed to update players.");
		} else {
			String msg = "Failed to update players. Please try again.";
			showErrorDialog(msg);
		}
	}

	/**
	 * Registration sent most recently. It is set when the service accepts the request, cleared on
	 * success, and retried by OnErrorOK after a failure.
	 */
	private PlayerRegistrationInfo m_RegisterUserData = null;
	/**
	 * On success the next queued multiple registration runs, or, once the queue is empty, a
	 * PlayerChange with -1 for every position is sent for the current board. On failure the error
	 * shows, and its OK retries the stored registration.
	 */
	private void RegisterPlayerDone(boolean bSucceeded, String errorString) {
		hideWaitDialog();
		if (bSucceeded) {
			m_RegisterUserData = null;
			if (multipleRegisterIterator != null && multipleRegisterIterator.hasNext()) {
				RegisterPlayer(multipleRegisterIterator.next(), null);
			} else {
				SpinnerService service = m_SpinnerServiceCon.GetService();

				String strBoardId = service.GetGameControllerJSIF().GetBoardID();
				service.GetGameControllerJSIF()
						.PlayerChange(
								strBoardId, -1, -1, -1,
								-1
						);
			}
		} else {
			showErrorDialog(errorString);
		}
	}

	public void StartRegisterPlayerList() {
		ArrayList<String> items = new ArrayList<>();
		Logger.dev("StartRegisterPlayerList");
		try {
			// Items read "Player <PosTitle> (<Name>)", with "????" for missing fields. A missing
			// Players array logs a warning and stops.
			JSONArray players = m_PlayersRegisterInfo.optJSONArray("Players");
			if (players == null) {
				Logger.warn("No players to register");
				return;
			}
			for (int i = 0; i < players.length(); i++) {
				JSONObject curPlayer = players.getJSONObject(i);
				String title = "Player " + curPlayer
						.optString("PosTitle", "????");
				items.add(title + " (" + curPlayer.optString("Name", "????") +")");
			}
		} catch (JSONException e) {
			Logger.crit("JSONException: " + e.toString());
			return;
		}

		// Single player? Just signal that we selected it (OnPlayerSelected)
		if (items.size() > 1) {
			SelectUserDialog.newInstance(true, items)
					.show(getFragmentManagerCustom(), "SelectUserDialog");
		} else if (items.size() == 1) {
			OnPlayerSelected(0);
		}
	}

	/**
	 * 2 reopens the player list. Any other number starts type selection in multiple mode at that
	 * position.
	 */
	public void OnPlayerSelected(int playerNum) {
		if (playerNum == 2) {
			StartRegisterPlayerList();
		} else {
			StartPlayerRegistrationTypeSelect(null, true, 0, playerNum);
		}
	}

	/**
	 * Multiple mode goes straight to the multiple-registration dialog with the service's current
	 * federation. Single mode shows RegistrationTypesDialog, where "with federation" means the
	 * current federation exists and its number is not 0.
	 */
	public void StartPlayerRegistrationTypeSelect(JSONObject playerInfo, boolean multipleReg, final int playerNumber, int pos) {
		String name = !multipleReg ? playerInfo.optString("Name") : "";
		boolean isWithFederation = service.getCurrentFederation() != null && service.getCurrentFederation().number() != 0;
		RegistrationType regType = service.getCurrentFederation();

		if (multipleReg) {
			showDialogToRegisterMultiple(
					regType,
					pos,
					playerNumber,
					null
			);
			return;
		}
		Game game = m_SpinnerServiceCon.GetService().GetGameController().getCurrentGame();
		RegistrationTypesDialog registrationTypesDialog =
				new RegistrationTypesDialog(
						this,
						multipleReg,
						isWithFederation,
						name,
						regType.name(),
						game.isAllowRegistrationNewUser(),
						game.isAllowLoginByUserName(),
						(selectedRegType) -> {
							// Choosing the current-federation entry keeps the service's
							// federation. A player whose info already has a UserID is asked to
							// confirm editing first.
							RegistrationType resultRegType = regType;
							if (selectedRegType != RegistrationType.REG_IN_CURRENT_FEDERATION) {
								resultRegType = selectedRegType;
							}
							if (multipleReg) {
								handleRegTypeSelecting(playerNumber, resultRegType, true);
							} else if (alreadyRegistered(playerInfo)) {
								String finalName = name;
								RegistrationType finalRegType = resultRegType;
								askWhetherUserWantsToEditPlayer(finalName, (result) ->
										handleRegTypeSelecting(playerNumber, finalRegType, false));
							} else {
								handleRegTypeSelecting(playerNumber, resultRegType, false);
							}
						}
				);
		utils.customizeDialogDivider(registrationTypesDialog)
				.show();
	}

	/**
	 * The two select types list a fixed set of nine federation types, and the chosen index maps
	 * back into that same array. The current-federation type resolves to the service's federation.
	 * Other types pass through unchanged.
	 */
	private void handleRegTypeSelecting(int playerNumber, RegistrationType regType, boolean multipleReg) {
		if (regType == RegistrationType.SELECT_FROM_OTHER_FEDERATION || regType == RegistrationType.SELECT_FEDERATION) {
			ListDialog.Builder selectFederationDialogBuilder =
					new ListDialog.Builder(self());
			RegistrationType[] regTypes = new RegistrationType[]{RegistrationType.ACBL,
					RegistrationType.DBF,
					RegistrationType.EBU,
					RegistrationType.IBF,
					RegistrationType.NBF,
					RegistrationType.SBF,
					RegistrationType.TBF,
					RegistrationType.PBF,
					RegistrationType.SBU,
			};
			String[] items = new String[regTypes.length];
			for (int i = 0; i < regTypes.length; i++) {
				RegistrationType type = regTypes[i];
				items[i] = getString(type.stringResource());
			}
			ListDialog.Callback selectedFederationCallback =
					(index) -> OnPlayerRegistrationTypeSelected(
							playerNumber,
							regTypes[index],
							multipleReg,
							null
					);
			selectFederationDialogBuilder
					.withTitle(R.string.caption_select_federation)
					.withItems(items)
					.withNegative(R.string.cancel)
					.withCallback(selectedFederationCallback)
					.build()
					.show(
							getFragmentManager(),
							null
					);
		} else if (regType == RegistrationType.REG_IN_CURRENT_FEDERATION) {
			OnPlayerRegistrationTypeSelected(playerNumber, service.getCurrentFederation(), multipleReg, null);
		} else {
			OnPlayerRegistrationTypeSelected(playerNumber, regType, multipleReg, null);
		}
	}

	public void changePlayer(int playerNumber, RegistrationType regType, VCallback callback) {
		// Registers a single player under the service's current federation and hands callback to
		// the registration dialog.
		OnPlayerRegistrationTypeSelected(playerNumber, service.getCurrentFederation(), false, callback);

	}

	/**
	 * The callback runs only on Yes. Cancel ends the flow without a call.
	 */
	private void askWhetherUserWantsToEditPlayer(String finalName, SuccessCallback<Boolean> callback) {
		AlertDialog alertDialog = new CustomDialogBuilder(self())
				.setMessage(
						String.format(
								"The user %s is already registered.\n" +
										"Do you want to edit it?", finalName)
				)
				.setPositiveButton(
						android.R.string.yes,
						(dialog, which) -> callback.success(true)
				)
				.setNegativeButton(
						R.string.cancel,
						null
				)
				.show();
	}

	public void askWhetherUserWantsToChangePlayer(String finalName, SuccessCallback<Boolean> callback) {
		AlertDialog alertDialog = new CustomDialogBuilder(self())
				.setMessage(
						String.format(
								"The player %s is already registered.\n" +
										"Do you want to change it?", finalName)
				)
				.setPositiveButton(
						android.R.string.yes,
						(dialog, which) -> callback.success(true)
				)
				.setNegativeButton(
						R.string.cancel,
						null
				)
				.show();
	}

	public boolean alreadyRegistered(JSONObject playerInfo) {
		// Registered means a non-empty UserID. optString returns "" for a missing key, which also
		// counts as not registered.
		return !TextUtils.isEmpty(playerInfo.optString("UserID"));
	}

	/**
	 * Multiple mode opens the multiple-registration dialog at position 0. In single mode,
	 * registration info is filled from the player whose Pos equals playerNumber. Example: with Pos
	 * 0 to 3, playerNumber 2 fills from the Pos 2 entry.
	 */
	public void OnPlayerRegistrationTypeSelected(int playerNumber, RegistrationType regType, boolean multiple, VCallback callback) {


		if (multiple) {
			showDialogToRegisterMultiple(
					regType,
					0,
					playerNumber,
					null
			);
			return;
		}
		PlayerRegistrationInfo regUserData = new PlayerRegistrationInfo();

		try {
			JSONArray players = m_PlayersRegisterInfo.optJSONArray("Players");
			if (players == null) {
				Logger.warn("No players to register");
				return;
			}

			// A number beyond the array returns without any dialog. If no entry matches, the info
			// keeps only its defaults and still goes to StartRegisterPlayer.
			if (playerNumber >= players.length())
				return;

			for (int i = 0; i < players.length(); i++) {
				JSONObject curPlayer = players.getJSONObject(i);
				if (curPlayer.optInt("Pos") == playerNumber) {
					String title = "Register by number " + curPlayer
							.optString("PosTitle", "????");
					// Name-only registration asks for a name; every other type asks for a number.
					if (regType == RegistrationType.BPM)
						title = "Enter a name for player " + curPlayer
								.optString("PosTitle", "????");

					regUserData.setTitle(title + " (" + curPlayer.optString("Name", "????") +")");
					regUserData.setPlayerPos(curPlayer.optInt("Pos", 4));
					regUserData.setBoardId(m_PlayersRegisterInfo.optString("BoardID", ""));
					regUserData.setRegType(regType);
					regUserData.setRegistrationTypeValue(regType.number());
					regUserData.setPlayerIndex(playerNumber);
				}
			}
		} catch (JSONException e) {
			Logger.crit("JSONException: " + e.toString());
			return;
		}
		StartRegisterPlayer(regUserData, callback);

	}

	/**
	 * SEARCH opens the search fragment, whose shared ViewModel reports the chosen user. Its
	 * observer lives as long as the fragment, and clearing the selection keeps a user from being
	 * delivered twice. Every other type opens RegisterUserDialog.
	 */
	private void StartRegisterPlayer(PlayerRegistrationInfo regUserData, VCallback callback) {
		if (regUserData.getRegType() == RegistrationType.SEARCH) {
			SearchRegisteringViewModel searchRegisteringViewModel = ViewModelProviders.of(this).get(SearchRegisteringViewModel.class);
			PlayerRegistrationSearchFragment playerRegistrationSearchFragment = new PlayerRegistrationSearchFragment();

			searchRegisteringViewModel.getSelectedUser().observe(
					playerRegistrationSearchFragment,
					foundUser -> {
						if (foundUser != null) {
							showFederationSelectingDialog(
									regUserData,
									foundUser
							);
							searchRegisteringViewModel.clearSelectedUser();
						} else {
							searchRegisteringViewModel.clearSelectedUser();
						}
					});
			playerRegistrationSearchFragment.show(
					getSupportFragmentManager(),
					null
			);
		} else {
			RegisterUserDialog.newInstance(
					regUserData,
					callback
			).show(
					getFragmentManagerCustom(),
					"StartRegisterPlayer"
			);
		}
	}

	/**
	 * With no organizations, a message is shown and OK restarts selection for the same player.
	 * Otherwise the chosen organization string must equal a RegistrationType constant name, or
	 * valueOf throws IllegalArgumentException. The member id becomes the login number.
	 */
	private void showFederationSelectingDialog(PlayerRegistrationInfo regUserData, FoundUser foundUser) {
		String[] organizationsTitles = foundUser.getOrganizationTitles();
		if (organizationsTitles.length == 0) {
			new CustomDialogBuilder(self())
					.setMessage(
							R.string.title_user_should_be_registered
					)
					.setPositiveButton(
							android.R.string.ok,
							(dialog, which) -> OnPlayerSelected(regUserData.getPlayerIndex())
					)
					.show();
		} else {
			new CustomDialogBuilder(self())
					.setTitle(
							R.string.title_select_federation
					)
					.setItems(
							organizationsTitles,
							(dialog, which) -> {
								String selectedOrganizationTitle = organizationsTitles[which];
								FoundUser.Member organizationByName =
										foundUser.getOrganizationByName(
												selectedOrganizationTitle
										);
								RegistrationType foundedRegType =
										RegistrationType.valueOf(organizationByName.getOrganization());
								regUserData.setRegType(foundedRegType);
								regUserData.setRegistrationTypeValue(foundedRegType.number());
								regUserData.setNumberLogin(
										String.valueOf(organizationByName.getMemberId())
								);
								RegisterPlayer(
										regUserData,
										null
								);
							}
					)
					.show();
		}
	}

	/**
	 * Each type checks its required field and toasts what is missing. On a missing field the
	 * registration input reopens with the same data but without callback. Unknown types are logged
	 * and dropped.
	 */
	public void RegisterPlayer(PlayerRegistrationInfo regUserData, VCallback callback) {
		RegistrationType type = regUserData.getRegType();
		boolean isAlert = false;
		switch (type) {
			case DBF:
				if (regUserData.getNumberLogin().isEmpty()) {
					Toast.makeText(
							this,
							"Please enter DBF member number",
							Toast.LENGTH_LONG
					).show();
					isAlert = true;
				}
				break;
			case SBU:
				if (regUserData.getNumberLogin().isEmpty()) {
					Toast.makeText(
							this,
							"Please enter SBU member number",
							Toast.LENGTH_LONG
					).show();
					isAlert = true;
				}
				break;
			case NBF:
				if (regUserData.getNumberLogin().isEmpty()) {
					Toast.makeText(
							this,
							"Please enter NBF member number",
							Toast.LENGTH_LONG
					).show();
					isAlert = true;
				}
				break;
			case ACBL:
				if (regUserData.getNumberLogin().isEmpty()) {
					Toast.makeText(
							this,
							"Please enter ACBL member number",
							Toast.LENGTH_LONG
					).show();
					isAlert = true;
				}
				break;
			case SBF:
				if (regUserData.getNumberLogin().isEmpty()) {
					Toast.makeText(
							this,
							"Please enter SBF member number",
							Toast.LENGTH_LONG
					).show();
					isAlert = true;
				}
				break;
			case IBF:
				if (regUserData.getNumberLogin().isEmpty()) {
					Toast.makeText(
							this,
							"Please enter IBF member number",
							Toast.LENGTH_LONG
					).show();
					isAlert = true;
				}
				break;
			case EBU:
				if (regUserData.getNumberLogin().isEmpty()) {
					Toast.makeText(
							this,
							"Please enter EBU member number",
							Toast.LENGTH_LONG
					).show();
					isAlert = true;
				}
				break;
			case TBF:
				if (regUserData.getNumberLogin().isEmpty()) {
					Toast.makeText(
							this,
							"Please enter TBF member number",
							Toast.LENGTH_LONG
					).show();
					isAlert = true;
				}
				break;
			case PBF:
				if (regUserData.getNumberLogin().isEmpty()) {
					Toast.makeText(
							this,
							"Please enter PBF member number",
							Toast.LENGTH_LONG
					).show();
					isAlert = true;
				}
				break;
			case HBF:
				if (regUserData.getNumberLogin().isEmpty()) {
					Toast.makeText(
							this,
							"Please enter HBF member number",
							Toast.LENGTH_LONG
					).show();
					isAlert = true;
				}
				break;
			case NEW_USER:
				if (regUserData.getEmail().isEmpty()) {
					Toast.makeText(
							this,
							"Missing email!",
							Toast.LENGTH_LONG
					).show();
					isAlert = true;
				} else if (regUserData.getFName().isEmpty()) {
					Toast.makeText(
							this,
							"Missing first name!",
							Toast.LENGTH_LONG
					).show();
					isAlert = true;
				}
				break;
			// Name-only registration carries the entered name in the email field, as
			// showDialogToRegisterMultiple also does.
			case BPM:
				if (regUserData.getEmail().isEmpty()) {
					Toast.makeText(
							this,
							"Please enter name!",
							Toast.LENGTH_LONG
					).show();
					isAlert = true;
				}
				break;

			case LOGIN:
				if (regUserData.getEmail().isEmpty()) {
					Toast.makeText(
							this,
							"Missing email!",
							Toast.LENGTH_LONG
					).show();
					isAlert = true;
				} else if (regUserData.getPassword().isEmpty()) {
					Toast.makeText(
							this,
							"Missing Password!",
							Toast.LENGTH_LONG
					).show();
					isAlert = true;
				}
				break;
			default:
				Logger.warn("Unknown RegistrationType: " + type);
				return;
		}
		if (isAlert) {
			StartRegisterPlayer(
					regUserData,
					null
			);
			return;
		}
		// Without a service, or without registration info, the attempt is logged and dropped.
		if (!m_SpinnerServiceCon.IsServiceConnected()) {
			Logger.crit("No SpinnerServiceCon");
			return;
		}
		regUserData.setRegistrationTypeValue(type.number());
		if (m_PlayersRegisterInfo == null) {
			Logger.crit("m_PlayersRegisterInfo is null");
			return;
		}
		regUserData.setSessionId(m_PlayersRegisterInfo.optString("SessionID", ""));

		boolean offlineMode = m_SpinnerServiceCon.GetService()
				.isOfflineMode() || m_SpinnerServiceCon.GetService()
				.isBatchModeEnabled();

		// Online, the data is kept for retry and a wait dialog shown only if the service accepted
		// the request. Offline or batch mode sends nothing and only explains that registration is
		// unavailable.
		if ((!offlineMode) &&
				(m_SpinnerServiceCon.GetService().RegisterPlayer(regUserData,
						callback
				))) {
			m_RegisterUserData = regUserData;
			Wait(
					"Register player",
					""
			);
		}
		if (offlineMode) {
			InfoDialog.newInstance(
					null,
							"Registration is not implemented in " +
							(m_SpinnerServiceCon.GetService().isBatchModeEnabled() ?
									"batch" :
									"offline") + " mode yet!"
			).show(getFragmentManagerCustom(), "reg_off");
		}
	}

	public void cancelHelpRequest() {
		if (m_SpinnerServiceCon.IsServiceConnected())
			m_SpinnerServiceCon.GetService().ClearHelpRequest();
	}

	public void OnHelp() {
		Logger.info("OnHelp");
		// Without a bound service no help request is flagged and no dialog is shown.
		if (m_SpinnerServiceCon.IsServiceConnected()) {
			m_SpinnerServiceCon.GetService().SetHelpRequest();
			CallTournamentDirectorDialog.newInstance().show(
					getFragmentManagerCustom(),
					"helper_dialog"
			);
		}
	}

	/**
	 * service.isShowSyncDialog guards against overlapping sync prompts. Every path that runs a
	 * sync, or that finds no boards, clears it. With no boards the callback gets null at once.
	 */
	public void showSynchronizationDialog(SuccessCallback<Boolean> callback) {
		if (service.isShowSyncDialog) {
			return;
		}
		service.syncFailed = false;
		service.isShowSyncDialog = true;
		try {
			final GameServer gameServer = service.GetGameController().getGameServer();
			if (!gameServer.hasBoards()) {
				service.isShowSyncDialog = false;
				if (callback != null)
					callback.success(null);
				return;
			}
			final boolean restore;
			// A quiet, fully played offline game turns quiet mode off for the duration of the
			// prompt. restore carries the old value back through LATER or YES.
			if ((gameServer instanceof OfflineGameServer) && service.useQuiet() &&
					((OfflineGameServer) gameServer).isGameFullyPlayed()) {
				service.setUseQuiet(false);
				restore = true;
			} else {
				restore = false;
			}
			if (!service.wasBoardsSync()) {
				// A fully played offline game stamps its info cache with the club and a local
				// "yyyy-MM-dd HH:mm:ss" finish time before it syncs.
				if (gameServer instanceof OfflineGameServer &&
						((OfflineGameServer) gameServer).isGameFullyPlayed()) {
					JSONObject info = new JSONObject();
					String timeStamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
							.format(new Date(System.currentTimeMillis()));
					try {
						info.put("Club", service.GetClub());
						info.put("Finished", timeStamp);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					((OfflineGameServer) gameServer).updateInfoCache(info);
				}
				// In quiet mode the sync runs without a prompt. null or false toasts a failure,
				// and the callback gets the raw result.
				if (service.useQuiet()) {
					WifiController.INSTANCE.setWifiEnabled(
							this,
							true,
							gameServer,
							aBoolean -> {
								Synchronization.INSTANCE.synchronizeBoards(
										getFragmentManagerCustom(),
										service,
										isSuccessful -> {
											service.isShowSyncDialog = false;
											if (callback != null) {
												if (isSuccessful == null ||
														(isSuccessful != null && !isSuccessful)) {
													toast("Failed to synchronise boards");
												}
												callback.success(isSuccessful);
											}
										},
										false,
										false
								);
							}
					);
				} else {
					// Non-quiet teacher tournaments on teaching server versions V1 or V2 get no
					// prompt here.
					if (service.getGameController().getTournamentType() == TournamentType.TEACHER) {
						TeachingServerOption option = service.getGameController().getCurrentGame()
								.teachingConfig().version();
						if (option == TeachingServerOption.V1 || option == TeachingServerOption.V2)
							return;
					}
					WifiController.INSTANCE.setWifiEnabled(
							this,
							true,
							gameServer,
							aBoolean ->
									new CustomDialogBuilder(this)
											.setMessage(
													R.string.instruction_board_sync
											)
											.setCancelable(false)
											.setNegativeButton(
													"LATER",
													(dialog, which) -> {
														// LATER defers syncing, restores quiet mode and
														// passes false to the callback.
														Logger.warn("SYNC LATER");
														service.syncLater(true);
														service.isShowSyncDialog = false;
														service.setUseQuiet(restore);
														if (callback != null)
															callback.success(false);
													}
											)
											.setPositiveButton(
													"YES",
													(dialog, which) ->
															Synchronization.INSTANCE.synchronizeBoards(
																	getFragmentManagerCustom(),
																	service,
																	isSuccessful -> {
																		// YES syncs immediately. On null or false syncFailed
																		// is set, which lets StartShowFinalResult fetch
																		// results anyway; the callback still gets true.
																		Logger.warn("SYNC NOW");
																		service.isShowSyncDialog = false;
																		service.syncLater(false);
																		service.setUseQuiet(restore);
																		if (callback != null) {
																			if (isSuccessful == null ||
																					(isSuccessful != null && !isSuccessful)) {
																				service.syncFailed = true;
																				toast("Failed to synchronise boards");
																			}
																			callback.success(true);
																		}
																	},
																	true,
																	false
															)
											)
											.show()
					);
				}
			}
		} catch (NullPointerException ignore) {
			Logger.crash(ignore);
		}
	}

	public void OnConfirmDialog(String message, com.caltalor.SpinnerApp.dialog.Callback callback) {
		// Confirmation uses the skip-board dialog, which reports to callback.
		SkipBoardDialog.newInstance(
				"Are you sure?",
				message,
				callback
		).show(
				getFragmentManagerCustom(),
				"skip_board_dialog"
		);
	}

	public void OnWrongLeadDialog(com.caltalor.SpinnerApp.dialog.Callback callback, int caseNum) {
		// The three lead dialogs share the tag "accept_board_dialog".
		WrongLeadDialog.newInstance(callback, caseNum).show(
				getFragmentManagerCustom(),
				"accept_board_dialog"
		);
	}

	public void OnStrangeLeadDialog(com.caltalor.SpinnerApp.dialog.Callback callback, int caseNum) {
		StrangeLeadDialog.newInstance(callback, caseNum).show(
				getFragmentManagerCustom(),
				"accept_board_dialog"
		);
	}

	public void OnLeadInfoDialog(com.caltalor.SpinnerApp.dialog.Callback callback, String leadInfo) {
		LeadInfoDialog.newInstance(callback, leadInfo).show(
				getFragmentManagerCustom(),
				"accept_board_dialog"
		);
	}

	public void OnSkipBoardConfirmed() {
		// The controller records the current board as not played, then the page is told the skip
		// was confirmed.
		if (m_SpinnerServiceCon.IsServiceConnected()) {	//	Tell GameController to skip current board
			m_SpinnerServiceCon.GetService().GetGameControllerJSIF().NewNotPlayed();
			if (webView != null) {

				webView.loadUrl("javascript:SkipBoardConfirmed()");
			}
		}
	}

	/**
	 * Runs on the UI thread and replaces any open pause dialog. The message names either the
	 * server or the internet connection. An offline hint is added unless in trial mode or a Swiss
	 * game, and a Swiss game replaces the whole message.
	 */
	private void pauseGame(boolean isServerProblem) {
		runOnUiThread(() -> {
			try {
				if (service.reconnectRequested) {
					service.reconnectRequested = false;
					hideWaitDialog();
				}
				if (CurrentPauseDialog != null) {
					CurrentPauseDialog.dismiss();
					CurrentPauseDialog = null;
				}
				boolean swiss = service.GetGameController().isSwiss();
				boolean isTrialMode = service.isTrialMode();
				boolean offlineUnavailable = isTrialMode || swiss;
				String msg = "Please verify internet/Wi-Fi connection<br>";
				if (isServerProblem) {
					msg = "Please verify server connection<br>";
				}
				if (!offlineUnavailable)
					msg += "<small>"+
							"Please notice you can select Off-line game options. See tournament Game Mode options at \"Select Tournament\" menu item" +
							"</small>";
				if (swiss)
					msg = "Off-line is not relevant for a Swiss game - please stop game and solve connection issue";
				// Power mode is paused while the game is paused. resumeGame restarts it through
				// onTouchEvent.
				service.powerMode.pauseTimer();
				CurrentPauseDialog = PauseDialog.newInstance(
						"Connection problem",
						msg,
						false,
						isServerProblem,
						!offlineUnavailable,
						new PauseDialog.OnSwitchGameMode() {
							@Override
							public void onReconnect() {
								// reconnectRequested makes the next pause or resume hide the wait
								// dialog first.
								service.reconnectRequested = true;
								service.reconnectToServer();
							}

							@Override
							public void onStopGame() {
								finish();
							}

							@Override
							public void onSwitch() {
								// Switching starts offline mode and still asks the server to
								// reconnect, on the UI thread.
								service.startOfflineMode(null);
								runOnUiThread(() -> service.reconnectToServer());
							}
						}
				);
				CurrentPauseDialog.show(
						getFragmentManagerCustom(),
						"CurrentPauseDialog"
				);
			} catch (Throwable e) {
				// If the dialog cannot be shown, the service's problem state is reset.
				Logger.crash(e);
				service.resetProblems();
			}
		});
	}

	/**
	 * Framework FragmentManager, used for most dialogs. The search fragment and EndOfSessionDialog
	 * use the support manager instead.
	 */
	private FragmentManager getFragmentManagerCustom() {
		return getFragmentManager();
	}

	PauseDialog CurrentPauseDialog = null;

	/**
	 * Counts as activity for power mode, clears a pending reconnect wait and closes the pause
	 * dialog. A dismissal that throws IllegalStateException is logged.
	 */
	private void resumeGame() {
		service.powerMode.onTouchEvent();
		if (service.reconnectRequested) {
			service.reconnectRequested = false;
			hideWaitDialog();
		}
		if (CurrentPauseDialog != null) {
			try {
				CurrentPauseDialog.dismiss();
			} catch (IllegalStateException ex) {
				Logger.exception(ex);
			}
			CurrentPauseDialog = null;
		}
	}

	public void onResults() {
		Logger.warn("OnResults");
		String table = "";
		try {
			table = m_SpinnerServiceCon.GetService().GetGameController()
					.getCurrentGame().GetTable();

			// Every "T" is removed, so "T12" becomes "12"; a missing game leaves the table empty.
			table = table.replaceAll("T","");
		} catch (NullPointerException ignore) {
		}

		// A non-cancelable indeterminate progress dialog covers the request. Every outcome
		// dismisses it.
		final ProgressDialog progressDialog = new ProgressDialog(this);
		progressDialog.setTitle("Loading results");
		progressDialog.setMessage("Please wait... ");
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(false);
		progressDialog.setProgressNumberFormat(null);
		progressDialog.setProgressPercentFormat(null);

		progressDialog.show();

		final String tableCopy = table;
		if (m_SpinnerServiceCon.IsServiceConnected()) {
			m_SpinnerServiceCon.GetService().RequestResults(
					(final JSONObject obj) -> {
						if (obj != null) {
							try {
								SpinnerService service =
										m_SpinnerServiceCon.GetService();
								// Online, a reply for another distribution than the last played
								// board (unless that is "0") means the results are still being
								// calculated, so only an info message appears.
								if (!service.lastPlayedBoard().equals(obj.optString("DistNum", "")) && !service.lastPlayedBoard().equals("0") && !service.isOfflineMode() && !service.isBatchModeEnabled()) {
									progressDialog.dismiss();
									showInfoDialog("Results are being calculated, please wait");
									return;
								}
								// Before display the reply gets two extra fields: the last played
								// board and the played-board count.
								obj.put(
										"bundle-played",
										service.lastPlayedBoard()
								);
								obj.put(
										"bundle-played-count",
										service.playedBoardCount()
								);
								showResultDialog(
										obj,
										tableCopy,
										progressDialog
								);
							} catch (Throwable e) {
								try {
									progressDialog.dismiss();
								} catch (Throwable err) {
								}
							}
						} else {
							try {
								progressDialog.dismiss();
							} catch (Throwable e) {
							}
							// A null reply counts as a connection failure and offers the error
							// dialog variant with its extra flag.
							showErrorDialogWithSync("Failed to load results due to unstable internet/server connection");
						}
					}
			);
		} else {
			progressDialog.dismiss();
		}
	}

	/**
	 * The tooltip appears only in batch or offline mode. Score type falls back to MP without a
	 * game. The dialog's sync action enables Wi-Fi, syncs, stops offline mode at once and reloads
	 * results.
	 */
	void showResultDialog(JSONObject obj, String table, ProgressDialog progressDialog) {
		boolean showToolTip = service.isBatchModeEnabled() || service.isOfflineMode();
		Game currentGame = service.getGameController().getCurrentGame();
		ScoreType scoreType =
				currentGame != null ? currentGame.getScoreType() : ScoreType.MP;
		BoardResultsDialog fragment = BoardResultsDialog.newInstance(
				obj,
				scoreType,
				table,
				progressDialog,
				showToolTip,
				service.isBatchModeEnabled(),
				() -> {
					service.wasBoardsSync();
					WifiController.INSTANCE.setWifiEnabled(
							self(),
							true,
							service.getGameServer(),
							aBoolean -> {
								Synchronization.INSTANCE.synchronizeBoards(
										getFragmentManagerCustom(),
										service,
										aBoolean1 -> {
											service.stopOfflineModeNow();
											onResults();
										},
										true,
										false
								);
							}
					);
				}
		);
		fragment.show(
				getFragmentManagerCustom(),
				"helper_dialog"
		);
	}

	public void onShowHandRecord() {
		Logger.warn("onShowHandRecord");
		try {
			GameController gameController =
					m_SpinnerServiceCon.GetService().GetGameController();
			Game currentGame = gameController.getCurrentGame();
			Board board = currentGame.getPreviousBoardStruct();
			// Shows the previous board. Board number 0, or being on the last board, switches to
			// the current one. Example text: "Board number 3 of 4 boards in round 2 of 7 rounds".
			// Any failure is ignored.
			if (board.GetBoard() == 0 || gameController.isCurrentBoardLast())
				board = currentGame.GetCurrentBoard();
			String tableRound = "Board number " + board.GetBoard() +
					" of " +
					currentGame.GetBoards() +
					" boards in round " + board.GetRound() +
					" of " + currentGame.GetRounds() + " rounds";
			HandRecordDialog.newInstance(
					board.getDdGrid(),
					board.getDistr(),
					board.getVuln(),
					board.getDealer(),
					tableRound
			).show(
					getFragmentManagerCustom(),
					"helper_dialog"
			);
		} catch (Throwable ignored) {
		}
	}

	public void onFinalResults(final JSONObject obj) {
		Logger.warn("OnFinalResults");
		// null, as passed by OnErrorOK, shows the end-of-session dialog with empty wizard data.
		decideWhatToShow(obj);

	}

	public void setM_PlayersRegisterInfo(JSONObject m_PlayersRegisterInfo) {
		this.m_PlayersRegisterInfo = m_PlayersRegisterInfo;
	}

	/**
	 * Builds the wizard from the final-results JSON. optString yields "" for any missing key, and
	 * keys are read exactly as spelled, including "Ew_Rank". Individual tournaments take each
	 * seat's player from its team; pair tournaments take north and south from the NS team and east
	 * and west from the EW team.
	 */
	private void decideWhatToShow(JSONObject results) {
		WizardData wizardData = new WizardData();

		final Game currentGame =
				m_SpinnerServiceCon.GetService().GetGameController().getCurrentGame();

		if (results != null) {
			boolean isIndividualTournament = currentGame.tournamentType() == TournamentType.INDIVIDUAL;
			String n_percentage = results.optString("N_Percentage");
			String s_percentage = results.optString("S_Percentage");
			String e_percentage = results.optString("E_Percentage");
			String w_percentage = results.optString("W_Percentage");
			String n_rank = results.optString("N_Rank");
			String s_rank = results.optString("S_Rank");
			String e_rank = results.optString("E_Rank");
			String w_rank = results.optString("W_Rank");
			String ns_percentage = results.optString("NS_Percentage");
			String ew_percentage = results.optString("EW_Percentage");
			String ns_rank = results.optString("NS_Rank");
			String ew_rank = results.optString("Ew_Rank");
			String message = results.optString("MissingText");
			Board currentBoard = currentGame.GetCurrentBoard();

			WizardPlayerInfo north = new WizardPlayerInfo(Side.N);
			north.setResult(new ProvisionalResult(n_percentage, n_rank));
			Player player =
					isIndividualTournament ? currentBoard.teamN().getPlayer() :
							currentBoard.GetTeamNS().GetPlayerNE();
			north.setPlayerType(player.getPlayerType());
			north.setName(player.GetName());
			north.setEmail(player.getEmail());
			wizardData.addPlayer(north);

			WizardPlayerInfo south = new WizardPlayerInfo(Side.S);
			south.setResult(new ProvisionalResult(s_percentage, s_rank));
			player =
					isIndividualTournament ? currentBoard.teamS().getPlayer() :
							currentBoard.GetTeamNS().GetPlayerSW();
			south.setPlayerType(player.getPlayerType());
			south.setName(player.GetName());
			south.setEmail(player.getEmail());
			wizardData.addPlayer(south);

			WizardPlayerInfo east = new WizardPlayerInfo(Side.E);
			east.setResult(new ProvisionalResult(e_percentage, e_rank));
			player = isIndividualTournament ? currentBoard.teamE().getPlayer() :
					currentBoard.GetTeamEW().GetPlayerNE();
			east.setPlayerType(player.getPlayerType());
			east.setName(player.GetName());
			east.setEmail(player.getEmail());
			wizardData.addPlayer(east);

			WizardPlayerInfo west = new WizardPlayerInfo(Side.W);
			west.setResult(new ProvisionalResult(w_percentage, w_rank));
			player = isIndividualTournament ? currentBoard.teamW().getPlayer() :
					currentBoard.GetTeamEW().GetPlayerSW();
			west.setPlayerType(player.getPlayerType());
			west.setName(player.GetName());
			west.setEmail(player.getEmail());
			wizardData.addPlayer(west);

			wizardData.setNsResult(new ProvisionalResult(ns_percentage, ns_rank));
			wizardData.setEwResult(new ProvisionalResult(ew_percentage, ew_rank));
			wizardData.setTournamentType(currentGame.tournamentType().getValue());
			// Dealer builds use the game's own game-over option; other builds always use
			// FastFinish.
			if (AppConfig.Companion.isDealerVersion()) {
				wizardData.setGameOverOption(currentGame.gameOverOption());
			} else {
				wizardData.setGameOverOption(GameOverOption.FastFinish);
			}
			wizardData.setMissingResults(message);
			// Example: round 3 of 5 gives "3 / 5"; table "T2" with 8 tables gives "T2 / T8"; board
			// 11 with 4 boards per round over 5 rounds gives "11 / 20".
			int rounds = currentGame.GetRounds();
			int currentRound = currentGame.GetCurrentBoard().GetRound();
			wizardData.getGamePlayState()
					.setRoundState(currentRound + " / " + rounds);
			int tableCount = currentGame.getNumOfTables();
			String tableNumber = currentGame.GetTable();
			wizardData.getGamePlayState()
					.setTableState(tableNumber + " / T" + tableCount);
			int boards = currentGame.GetBoards();
			int currentBoard1 = currentGame.GetCurrentBoard().GetBoardNum();
			wizardData.getGamePlayState().setBoardState((currentBoard1 + " / " + boards * rounds));
			wizardData.setShouldShowResults(currentGame.shouldShowSessionResults());
		}

		// No dialog is shown while the activity is finishing.
		if (!isFinishing()) {
			EndOfSessionDialog endOfSessionDialog =
					EndOfSessionDialog.newInstance(wizardData);
			endOfSessionDialog.show(getSupportFragmentManager(), null);
		}
	}

	/**
	 * With both team members, or an even direct swap, the change goes through at once. Otherwise
	 * the team players dialog collects the missing player; zero members is logged but also reaches
	 * that dialog.
	 */
	private void OnPlayerSwap(String boardId, boolean northSwap, Team team, boolean directEvenly) {
		Logger.info("OnPlayerSwap");

		if (team.GetTeamMemberCount() == 0)
			Logger.crit("No team members");

		if ((team.GetTeamMemberCount() == 2) || directEvenly) {
			// We have both players: just go ahead and swap
			onTeamPlayersChangeDone(true, team.GetTeamNumber(), team.GetPlayerNumSW(),
					team.GetPlayerNumNE(), northSwap, boardId, directEvenly
			);
		} else {
			// One (or none? That shouldn't happen) missing player:
			//  Show dialog.
			int tournamentType = 0;
			// The tournament type falls back to 0 when it cannot be read.
			try {
				tournamentType = m_SpinnerServiceCon.GetService()
						.GetGameController().getCurrentGame().tournamentType().getValue();
			} catch (Exception ex) {
				Logger.exception(ex);
			}
			final GameDialogs.TeamPlayersDialog dlg =
					GameDialogs.TeamPlayersDialog.newInstance(
							team,
							northSwap,
							boardId,
							tournamentType
					);
			dlg.show(getFragmentManagerCustom(), "TeamPlayersDialog");
		}
	}

	public void CallPlayAction() {
		// Posted to the WebView, so the page's PlayAction runs on the UI thread with an empty
		// object.
		if (webView != null) {
			webView.post(() -> webView.loadUrl("javascript:PlayAction({})"));
		}
	}

	public void unblockBidding() {
		// Unlike CallPlayAction there is no null check, so this needs a live WebView.
		webView.post(() -> webView.loadUrl("javascript:PlayAction({'UnblockBidding': true})"));
	}

	/**
	 * players defaults to the registration info's "Players" array. Each numbered federation type
	 * gets its own prompt title and the name-only type a name prompt. Types with no case here,
	 * such as NEW_USER or LOGIN, get a null title.
	 */
	public void showDialogToRegisterMultiple(RegistrationType regType, int pos, int playerNumber, JSONArray players) {
		if (players == null) {
			players = m_PlayersRegisterInfo.optJSONArray("Players");
		}
		String title = null;
		switch (regType) {
			case DBF:
				title = "Enter DBF member number";
				break;
			case SBU:
				title = "Enter SBU member number";
				break;
			case NBF:
				title = "Enter NBF member number";
				break;
			case ACBL:
				title = "Enter ACBL member number";
				break;
			case SBF:
				title = "Enter SBF member number";
				break;
			case IBF:
				title = "Enter IBF member number";
				break;
			case EBU:
				title = "Enter EBU member number";
				break;
			case TBF:
				title = "Enter TBF member number";
				break;
			case PBF:
				title = "Enter PBF member number";
				break;
			case HBF:
				title = "Enter HBF member number";
				break;
			case BPM:
				title = "Enter simple name";
				break;
		}
		MultipleRegistrationDialog multipleRegistrationDialog =
				MultipleRegistrationDialog.newInstance(
						regType,
						title,
						players,
						pos,
						playerNumber
				);
		multipleRegistrationDialog.show(getFragmentManagerCustom(), null);
		JSONArray finalPlayers = players;
		multipleRegistrationDialog.setCallback((memberNumber, registeringPos, callback) -> {
			List<PlayerRegistrationInfo> userRegistrationInfoList =
					new ArrayList<>();
			// Only the first entered value is used, and only for the player whose Pos equals
			// registeringPos. A blank value adds nothing, so the registration run starts with an
			// empty list.
			String firstMemberNumber = memberNumber.get(0);
			try {
				for (int i = 0; i < finalPlayers.length(); i++) {
					JSONObject player = finalPlayers.getJSONObject(i);
					int pos1 = player.getInt("Pos");
					if (pos1 == registeringPos) {
						PlayerRegistrationInfo regInfo =
								new PlayerRegistrationInfo();
						regInfo.setTitle(
								"Register User " + player.getString(
										"PosTitle") + " (" + player.getString("Name") + ")"
						);
						regInfo.setNumberLogin(firstMemberNumber);
						regInfo.setRegType(regType);
						regInfo.setPlayerPos(player.getInt("Pos"));
						regInfo.setEmail(regType == RegistrationType.BPM ? firstMemberNumber : "");
						regInfo.setBoardId(m_PlayersRegisterInfo.optString("BoardID"));
						if (!firstMemberNumber.trim().isEmpty()) {
							userRegistrationInfoList.add(regInfo);
						}
					}
				}
			} catch (JSONException e) {
				Logger.exception(e);
			}
			RegisterMultiplePlayers(userRegistrationInfoList, callback);
		});
	}

	/**
	 * Stores the iterator and registers the first entry. RegisterPlayerDone takes the next one
	 * after each success, and an empty list registers no one.
	 */
	private void RegisterMultiplePlayers(List<PlayerRegistrationInfo> userRegistrationInfoList, VCallback callback) {
		multipleRegisterIterator = userRegistrationInfoList.iterator();
		if (multipleRegisterIterator.hasNext()) {
			RegisterPlayer(multipleRegisterIterator.next(), callback);
		}

	}

	public void onPastBoardClick() {
		ProgressDialog progressDialog = new ProgressDialog(this);
		progressDialog.setTitle("Previous board results");
		progressDialog.setMessage("Please wait... ");
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(false);
		progressDialog.setProgressNumberFormat(null);
		progressDialog.setProgressPercentFormat(null);
		progressDialog.show();
		// As for current results, the tooltip and its sync action appear only in batch or offline
		// mode.
		boolean showToolTip = service.isBatchModeEnabled() || service.isOfflineMode();
		Game currentGame = service.getGameController().getCurrentGame();
		ScoreType scoreType =
				currentGame != null ? currentGame.getScoreType() : ScoreType.MP;
		service.getPastResults(results -> {
			PastBoardResultsDialog pastBoardResultsDialog =
					new PastBoardResultsDialog(
							this,
							currentGame.GetTable(),
							Integer.toString(
									currentGame.GetCurrentBoard().GetBoardNum()),
							scoreType,
							results,
							false,
							showToolTip ? () -> {
								// With played boards, the action enables Wi-Fi, syncs, stops
								// offline mode and reopens past results. Without any, it only
								// toasts that boards are synchronised.
								service.wasBoardsSync();
								if (service.hasPlayedBoards()) {
									WifiController.INSTANCE.setWifiEnabled(
											self(),
											true,
											service.getGameServer(),
											aBoolean -> {
												Synchronization.INSTANCE.synchronizeBoards(
														getFragmentManagerCustom(),
														service,
														aBoolean1 -> {
															service.stopOfflineModeNow();
															onPastBoardClick();
														},
														true,
														false
												);
											}
									);
								} else {
									Toast.makeText(self(), "Boards are synchronised", Toast.LENGTH_LONG).show();
								}

							} : null
					);
			progressDialog.dismiss();
			pastBoardResultsDialog.show();
		});
	}

	/**
	 * An even direct swap sends -1 for every position. Online, a north swap fills the first two
	 * positions and a south swap the last two. Example: northSwap, SW 3, NE 1 gives (boardId, 3,
	 * 1, -1, -1). A wait appears only when PlayerChange returns true.
	 */
	@Override
	public void onTeamPlayersChangeDone(boolean success, int teamPos, int playerPosSW,
										int playerPosNE, boolean northSwap, String boardId,
										boolean directEvenly
	) {
		Logger.dev("(GP) onTeamPlayersChangeDone: " + success + "  " + teamPos + " " +
				playerPosSW + " " + playerPosNE
		);
		if (success && m_SpinnerServiceCon.IsServiceConnected()) {

			if (directEvenly) {
				service.GetGameControllerJSIF()
						.PlayerChange(
								boardId,
								-1,
								-1,
								-1,
								-1
						);
				return;
			}
			boolean isOfflineMode = service.isOfflineMode() || service.isBatchModeEnabled();

			if (!isOfflineMode) {
				if (service.GetGameControllerJSIF()
						.PlayerChange(
								boardId,
								northSwap ? playerPosSW : -1,
								northSwap ? playerPosNE : -1,
								northSwap ? -1 : playerPosSW,
								northSwap ? -1 : playerPosNE
						)) {
					Wait(
							"Updating players",
							""
					);
				}
			}
			// Offline and batch modes cannot swap players and only show an error.
			if (isOfflineMode) {
				showErrorDialog("Swap is not implemented in " +
						(service.isOfflineMode() ? "offline" : "batch") + " mode yet!"
				);
			}
		}
	}

	/**
	 * Builds 40 cells in 4 columns (10 rows) that lay out section labels and comment buttons. A
	 * button cell is enabled only when its comment has text, and N, E, W and S also need
	 * showCommentsToPlayer. The click switch depends on these positions, so adding or removing a
	 * cell shifts every index below it.
	 */
	public void onShowTeachingDialog() {
		Game currentGame = service.GetGameController().getCurrentGame();
		boolean showCommentsToPlayer = currentGame.teachingConfig().getShowCommentsToPlayer();
		TeachingDataResponse teachingDataResponse = currentGame.teachingData();
		List<GridableDialogBuilder.GridItem> grid = new ArrayList<>();
		grid.add(new GridableDialogBuilder.GridItem("", false));
		grid.add(new GridableDialogBuilder.GridItem("", false));
		grid.add(new GridableDialogBuilder.GridItem("Comments", false,
				true));
		grid.add(new GridableDialogBuilder.GridItem("", false));
		grid.add(new GridableDialogBuilder.GridItem("Before", false, true));
		grid.add(new GridableDialogBuilder.GridItem("", false));

		grid.add(new GridableDialogBuilder.GridItem(
				"GAME",
				!TextUtils.isEmpty(teachingDataResponse.getCommentBeforeGame())
		));
		grid.add(new GridableDialogBuilder.GridItem("", false));

		grid.add(new GridableDialogBuilder.GridItem("", false));
		grid.add(new GridableDialogBuilder.GridItem("", false));
		grid.add(new GridableDialogBuilder.GridItem(
				"Board",
				!TextUtils.isEmpty(teachingDataResponse.getCommentBoard())
		));
		grid.add(new GridableDialogBuilder.GridItem("", false));

		grid.add(new GridableDialogBuilder.GridItem("Playing", false, true));
		grid.add(new GridableDialogBuilder.GridItem("", false));
		grid.add(new GridableDialogBuilder.GridItem(
				"Bid",
				!TextUtils.isEmpty(teachingDataResponse.getCommentBidding())
		));
		grid.add(new GridableDialogBuilder.GridItem("", false));

		grid.add(new GridableDialogBuilder.GridItem("", false));
		grid.add(new GridableDialogBuilder.GridItem("", false));

		grid.add(new GridableDialogBuilder.GridItem(
				"N",
				showCommentsToPlayer && !TextUtils.isEmpty(teachingDataResponse.getCommentNorth())
		));
		grid.add(new GridableDialogBuilder.GridItem("", false));

		grid.add(new GridableDialogBuilder.GridItem("", false));
		grid.add(new GridableDialogBuilder.GridItem(
				"E",
				showCommentsToPlayer && !TextUtils.isEmpty(teachingDataResponse.getCommentEast())
		));
		grid.add(new GridableDialogBuilder.GridItem("", false));

		grid.add(new GridableDialogBuilder.GridItem(
				"W",
				showCommentsToPlayer && !TextUtils.isEmpty(teachingDataResponse.getCommentWest())
		));
		grid.add(new GridableDialogBuilder.GridItem("", false));

		grid.add(new GridableDialogBuilder.GridItem("", false));
		grid.add(new GridableDialogBuilder.GridItem(
				"S",
				showCommentsToPlayer && !TextUtils.isEmpty(teachingDataResponse.getCommentSouth())
		));
		grid.add(new GridableDialogBuilder.GridItem("", false));

		grid.add(new GridableDialogBuilder.GridItem("", false));
		grid.add(new GridableDialogBuilder.GridItem("", false));

		grid.add(new GridableDialogBuilder.GridItem(
				"Lead",
				!TextUtils.isEmpty(teachingDataResponse.getCommentLead())
		));
		grid.add(new GridableDialogBuilder.GridItem("", false));

		grid.add(new GridableDialogBuilder.GridItem("After", false, true));
		grid.add(new GridableDialogBuilder.GridItem("", false));

		grid.add(new GridableDialogBuilder.GridItem(
				"Board",
				!TextUtils.isEmpty(teachingDataResponse.getCommentPostMortem())
		));
		grid.add(new GridableDialogBuilder.GridItem("", false));

		grid.add(new GridableDialogBuilder.GridItem("", false));
		grid.add(new GridableDialogBuilder.GridItem("", false));

		grid.add(new GridableDialogBuilder.GridItem(
				"GAME",
				!TextUtils.isEmpty(teachingDataResponse.getCommentAfterGame())
		));
		grid.add(new GridableDialogBuilder.GridItem("", false));

		new GridableDialogBuilder(this)
				.setGrid(
						4,
						grid,
						(parent, view, position, id) -> {
							// Positions: 6 before-game, 10 board start, 14 bidding, 18 North, 21
							// East, 23 West, 26 South, 30 lead, 34 board end, 38 after-game. The
							// seats form a compass: 18 is row 4, column 2; 21 and 23 are row 5,
							// columns 1 and 3; 26 is row 6, column 2.
							switch (position) {
								case 6:
									teachInteractor.showBeforeAfterGameComments(false);
									break;
								case 10:
									teachInteractor.showBoardStartComments();
									break;
								case 14:
									showBidCommentsDialog();
									break;
								case 18:
									teachInteractor.showPlayerComments(
											self(),
											Side.N
									);
									break;
								case 21:
									teachInteractor.showPlayerComments(
											self(),
											Side.E
									);
									break;
								case 23:
									teachInteractor.showPlayerComments(
											self(),
											Side.W
									);
									break;
								case 26:
									teachInteractor.showPlayerComments(
											self(),
											Side.S
									);
									break;
								case 30:
									teachInteractor.showOverrideLeadInDialog(self(), false);
									break;
								case 34:
									teachInteractor.showBoardEndComments(null);
									break;
								case 38:
									teachInteractor.showBeforeAfterGameComments(true);
									break;
							}
						}
				)
				.setTitle(R.string.title_select_option_if_green)
				.setPositiveButton(R.string.close, null)
				.show();
	}

	public void onShowTeachingOverrideDialog() {
		String geDialogList[] = new String[] {
				"Bid",
				"Lead"
		};
		AlertDialog dialog = new CustomDialogBuilder(this)
				.setTitle(R.string.title_select_option_simple)
				.setItems(
						geDialogList,
						(dialog1, which) -> {
							// Item 0 opens the bid overrule, item 1 the lead overrule.
							switch (which) {
								case 0:
									onShowOverruleBid();
									break;
								case 1:
									onShowOverruleLead();
							}
						}
				)
				.show();
	}

	public void onShowTeachingUserComment(String idSide) {
		teachInteractor.showPlayerComments(self(), Side.from(idSide));
	}

	public void onShowOverruleLead() {
		teachInteractor.showOverrideLeadInDialog(self(), true);
	}

	public void onShowOverruleBid() {
		teachInteractor.showOverrideBidInDialog(self());
	}

	public void onGameClicked() {
		teachInteractor.showGameCommentsSelectDialog(self());
	}

	public void onBoardClicked() {
		teachInteractor.showBoardCommentsSelectDialog(self());
	}

	public void onStartManualSync() {
		// After a manual sync, offline mode stops in the background and the controller forces a
		// board sync, whatever the sync result.
		showManualSynchronizationDialog(aBoolean -> {
			service.stopOfflineModeBackground();
			service.GetGameController()
					.forceBoardSync();
		});
	}

	public void onGameMenu() {
		// mMenuShown keeps a second menu from opening until the menu's dismiss listener clears it.
		if (m_SpinnerServiceCon.IsServiceConnected() && !mMenuShown) {
			mMenuShown = true;
			showMenu();
		}
	}

	private void showMenu() {
		PlayScreenMenuDialog.newInstance(
				service,
				dialog -> mMenuShown = false
		).show(
				getFragmentManagerCustom(),
				null
		);
	}

	public void registerSinglePlayer(int playerNumber, JSONObject playersRegisterInfo) {
		m_PlayersRegisterInfo = playersRegisterInfo;
		m_RegisterUserData = null;
		// multipleReg is true only when playerNumber equals the player count, one past the last
		// index. Example: with 4 players, 4 starts multiple registration and 0 to 3 register that
		// single player.
		JSONArray players = m_PlayersRegisterInfo.optJSONArray("Players");
		int size = players.length();

		StartPlayerRegistrationTypeSelect(
				players.optJSONObject(playerNumber),
				size == playerNumber,
				playerNumber,
				0
		);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// When the navigation panel is shown it stays visible. Otherwise regaining focus hides the
		// system UI again.
		if (FeatureControllerHolder.INSTANCE.getFeatureConfig().isShowNavigationPanel()) {
			return;
		}
		if (hasFocus) {
			hideSystemUI();
		}
	}

	// Fullscreen with hidden navigation, immersive from API 19
	private void hideSystemUI() {
		getWindow().getDecorView().setSystemUiVisibility(Build.VERSION.SDK_INT >= 19 ? 3846 : 1798);
	}

	public void onSkipCurrentRound() {
		// The wait dialog stays up until the controller reports the skip done.
		Wait("Waiting for skipping is done", "");
		service.GetGameController().skipCurrentRound(isDone -> hideWaitDialog());
	}

	public void onSkipCurrentSession() {
		service.GetGameController().skipCurrentSession();
	}

	public void onUndoSkip() {
		GameController gameController = service.GetGameController();
		// Undo is refused with a toast when the game records no skipped board.
		if (!gameController.getCurrentGame().isSkipped()) {
			toastLong("You have not skipped any board yet");
			return;
		}
		gameController.undoSkipBoard();
	}

	public void onSinglePlayerSelected(int playerNumber) {
		// Fetches fresh registration info from the page's JS interface before registering.
		registerSinglePlayer(playerNumber, m_GameJSInterface.getJSInterface().GetPlayersInfoForRegistration());
	}

	/**
	 * With no boards, only Wi-Fi is enabled and the callback gets null. A sync already in progress
	 * on an offline server makes the call return with nothing done. Quiet mode syncs without
	 * asking; otherwise the user must accept. The callback gets the sync result, and Cancel does
	 * nothing.
	 */
	private void showManualSynchronizationDialog(SuccessCallback<Boolean> callback) {
		GameServer gameServer = service.GetGameController().getGameServer();
		if (!gameServer.hasBoards()) {
			WifiController.INSTANCE.setWifiEnabled(
					self(),
					true,
					gameServer,
					aBoolean -> {
						if (callback != null)
							callback.success(null);
					}
			);

			return;
		}
		if (gameServer instanceof OfflineGameServer && ((OfflineGameServer) gameServer).isSyncProcess())
			return;
		if (service.useQuiet()) {

			WifiController.INSTANCE.setWifiEnabled(
					self(),
					true,
					gameServer,
					aBoolean -> {
						Synchronization.INSTANCE.synchronizeBoards(
								getFragmentManagerCustom(),
								service,
								aBoolean1 -> {
									if (callback != null)
										callback.success(aBoolean1);
								},
								false,
								false
						);
					}
			);

			return;
		}
		AcceptDialog dialog = AcceptDialog.newInstance(
				new AcceptDialog.Callback() {
					@Override
					public void onAccept() {
						service.wasBoardsSync();
						WifiController.INSTANCE.setWifiEnabled(
								self(),
								true,
								gameServer,
								aBoolean -> {
									Synchronization.INSTANCE.synchronizeBoards(
											getFragmentManagerCustom(),
											service,
											aBoolean1 -> {
												if (callback != null)
													callback.success(aBoolean1);
											},
											false,
											false
									);
								}
						);
					}

					@Override
					public void onCancel() {
					}
				},
				"Synchronise",
				""
		);

		dialog.show(
				getFragmentManagerCustom(),
				"manual_sync"
		);
	}

	public void onPublicLink() {
		// Builds the public results address: every "/app" is removed from the stored server
		// address, then "/public-results-details/" and the tournament selection are appended, and
		// the result opens in a browser intent.
		if (service.getAppConfig().isAllowPublicResults()) {
			if (service == null)
				return;
			String link;
			String serverLink = PreferencesHelper.get(this).getServerAddress()
					.replace(
							"/app",
							""
					);
			link = serverLink + "/public-results-details/";
			String tnt = service.GetTournamentSelection();
			link += tnt;
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(link));
			startActivity(intent);
		} else {
			InfoDialog dialog = InfoDialog.newInstance(
					null,
					"Public results are not allowed!"
			);
			dialog.show(getFragmentManagerCustom(), "public_not_allowed");
		}
	}

	public void showInfoDialog(String message) {
		// null messages are ignored. The dialog reuses the public-results dialog's tag.
		if (message == null)
			return;
		InfoDialog dialog = InfoDialog.newInstance(
				null,
				message
		);
		dialog.show(getFragmentManagerCustom(), "public_not_allowed");
	}

	/**
	 * The eject guard clears 2500 ms after the wait dialog is dismissed, so quick repeated taps
	 * are ignored.
	 */
	private void finishEjectCard() {
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				mHandler.removeCallbacks(this);
				mCardEject = false;
			}
		}, 2500);
		try {
			if (mCurrentWaitDialog != null)
				mCurrentWaitDialog.dismiss();
		} catch (Throwable e) {
			Logger.crash(e);
		}
	}

	private void finishSetCardEjectOption() {
		try {
			if (mCurrentWaitDialog != null)
				mCurrentWaitDialog.dismiss();
		} catch (Throwable e) {
			Logger.crash(e);
		}
	}

	/**
	 * Ignored while an earlier eject is still guarded. An offline server ejects with callbacks: on
	 * success the option is hidden and the game changes; on failure an error is shown. Other
	 * servers just start the round. Every outcome reaches finishEjectCard.
	 */
	public void onCardEject() {
		if (!mCardEject) {
			mCardEject = true;
			if (service != null) {
				final GameServer gameServer = service.getGameServer();
				if (gameServer != null) {
					final GameController gameController = service.getGameController();
					if (gameController != null) {
						try {
							mCurrentWaitDialog = GameDialogs.WaitDialog.newInstance(
									"",
									"Please, wait...",
									false
							);
							mCurrentWaitDialog.show(getFragmentManagerCustom(), "eject_wait");
							if (gameServer instanceof OfflineGameServer) {
								gameServer.eject(object -> {
											hideCardEjectOption();
											gameController.GameChangeAction(true);
											finishEjectCard();
										}
										, error -> {
											finishEjectCard();
											CurrentErrorDialog = ErrorDialog.newInstance("Failed to eject. Please try again.");
											CurrentErrorDialog.show(
													getFragmentManagerCustom(),
													"error_start_round"
											);
										});
							} else {
								gameController.startRound();
								finishEjectCard();
							}
						} catch (Throwable e) {
							finishEjectCard();
							Logger.crash(e);
						}
					}
				}
			}
		}
	}

	/**
	 * The page hides the option, the board's wait stops and the page refreshes. Without a WebView
	 * none of this happens.
	 */
	private void hideCardEjectOption() {
		if (webView != null) {
			webView.post(() -> webView.loadUrl("javascript:HideCardEjectOption({})"));
			if (service != null)
				try {
					service.GetGameController().getCurrentGame().GetCurrentBoard().GetWait().stopWait();
				} catch (Throwable e) {
					Logger.crash(e);
				}
			CallPlayAction();
		}
	}

	/**
	 * The first call resets the server's option to None and offers the options dialog; a call
	 * while it is being offered only hides the option instead. Starting applies the chosen option
	 * and, on success, hides it and changes the game. Any failure dismisses the wait dialog.
	 */
	public void onCardEjectOptions() {
		if (!mCardEjectOptions) {
			mCardEjectOptions = true;
			if (service != null) {
				final GameServer gameServer = service.getGameServer();
				if (gameServer != null) {
					gameServer.setCardEjectOption(CardEjectOption.None);
					final GameController gameController = service.getGameController();
					if (gameController != null) {
						try {
							DialogCardEjectOptionCallback callback =
									new DialogCardEjectOptionCallback() {
										@Override
										public void onDismiss() {
											mCardEjectOptions = false;
										}

										@Override
										public void onStart(CardEjectOption option) {
											try {
												mCardEjectOptions = false;
												mCurrentWaitDialog = GameDialogs.WaitDialog.newInstance(
														"",
														"Please, wait...",
														false
												);
												mCurrentWaitDialog.show(
														getFragmentManagerCustom(),
														"start_round_wait"
												);
												gameServer.updateCardEjectOption(
														option,
														object -> {
															hideCardEjectOption();
															gameController.GameChangeAction(true);
															finishSetCardEjectOption();
														},
														error -> {
															finishSetCardEjectOption();
															CurrentErrorDialog =
																	ErrorDialog.newInstance("Failed to set. Please try again.");
															CurrentErrorDialog.show(
																	getFragmentManagerCustom(),
																	"error_start_round"
															);
														}
												);
											} catch (NullPointerException ignored) {
												finishSetCardEjectOption();
											}
										}
									};
							DialogCardEjectOption dialog = DialogCardEjectOption.newInstance(callback);
							dialog.show(getFragmentManagerCustom(), "round_change_option");
						} catch (Throwable e) {
							finishSetCardEjectOption();
							Logger.crash(e);
						}
					}
				}
			}
		} else {
			hideCardEjectOption();
		}
	}

	/**
	 * The offset from the page is scaled by display density. Example: offset 40 at density 2 gives
	 * 80, so the timer sits at y 90. One device model ignores the offset and alternates between
	 * 120 and 150 on successive calls. Without a timer view nothing happens.
	 */
	public void boardTimerPosition(final int offset) {
		if (mBoardTimerView != null)
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mHandler.removeCallbacks(this);
					int o = offset;
					o = (int) (o *
							SpinnerApp.get().getResources().getDisplayMetrics().density);
					if (Build.MODEL.equals("Lenovo TB-7305F")) {
						if (mOffOld == 120) o = 150;
						else o = 120;
					}
					mOffOld = o;
					mBoardTimerView.setY(o + 10);
					mBoardTimerView.setVisibility(View.VISIBLE);
				}
			});
	}

	/**
	 * Last applied position, used only for the alternation on that model.
	 */
	private int mOffOld = 0;

	/**
	 * Pop-up result callback supplied by the service. The positive button reports true.
	 */
	public interface PopupCallback {

		void onSelected(boolean accepted);
	}

	public SpinnerService getService() {
		return service;
	}

	final String textAuto(int event) {
		// Event 4 asks for four specific cards; every other event asks for a sorted deck.
		if (event != 4) {
			return "Please insert a deck sorted in specific order (wait until N indicator is blinking)";
		}
		return "Please insert four special cards in next order: Five of Hearts, Seven of Hearts, Jack of Hearts, Queen of Hearts (wait until N indicator is blinking)";
	}

	public void clearWasBoardSync() {
		service.clearWasBoardsSync();
	}

	public void startReconnectingToDealer() {
		service.startReconnectingToDealer();
	}

	public void useOnline() {
		// Both the service and its game server switch to online. Without a service this does
		// nothing.
		if (service != null) {
			service.useOnline(true);
			service.getGameController().getGameServer().setUseOnline(true);
		}
	}

	/**
	 * Shows a wait dialog and keeps the callback pending. On success the pending callback is
	 * dropped and gets true. On failure it stays pending, and the error dialog's OK (OnErrorOK)
	 * calls it with false after deferring sync.
	 */
	public void showInfoSynchronizationDialog(SuccessCallback<Boolean> callback) {
		Wait(
				"",
				"Synchronisation is in progress.\n" +
						"Please wait..."
		);
		mOnInfoSynchronization = callback;

		Synchronization.INSTANCE.setCallbackIsIn(isSuccess -> {
			onEndSync(isSuccess);
			if (isSuccess != null && isSuccess)
				mOnInfoSynchronization = null;
			service.setNotNeededOfflineMode();
			if (callback != null && isSuccess != null && isSuccess)
				callback.success(true);
		});
	}

	public void onEndSync(Boolean success) {
		hideWaitDialog();
		// null counts as a failure, the same as false.
		if (success == null || (success != null && !success))
			showErrorDialog("Failed to synchronise boards. Please try later.");
	}

	public void clearSyncFlag() {
		service.isShowSyncDialog = false;
	}
}
