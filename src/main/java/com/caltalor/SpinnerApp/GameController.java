/*
 * Coordinates one table's game between the card dealer (mDealer), the game server (mServer) and
 * the scoring web UI, keeping the game in the static mGame, which is shared under m_GameLock.
 * StartGameSetup fetches and loads a game, and NewGameReady then starts the periodic
 * ServerSyncAction loop and any server wait poll. SetDistribution and DealDone drive dealing,
 * using deal IDs that put the table's numeric ID in the upper 16 bits and the board number in the
 * lower 16. UI actions arrive through JSInterface, which moves m_UIState and edits the current
 * board, then queues GameChangeAction (BoardSync) or BoardDoneAction on the handler. Server
 * replies pass through m_ReplyUpdateGame, m_ReplyBoardDone and WaitStatusReply, which update mGame
 * and notify m_EventCallback. On a failure they either flag a connection problem or switch to
 * offline mode, after which onSwitchMode replays the failed requests.
 */
package com.caltalor.SpinnerApp;

import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.caltalor.AndroidError;
import com.caltalor.LauncherScope;
import com.caltalor.SpinnerApp.batch.OfflineGameServer;
import com.caltalor.SpinnerApp.batch.ScoreMeasurer;
import com.caltalor.SpinnerApp.batch.WifiController;
import com.caltalor.SpinnerApp.cache.CacheCodes;
import com.caltalor.SpinnerApp.cache.CacheController;
import com.caltalor.SpinnerApp.entities.AppConfig;
import com.caltalor.SpinnerApp.entities.AppStatus;
import com.caltalor.SpinnerApp.entities.Board;
import com.caltalor.SpinnerApp.entities.EjectCardMethod;
import com.caltalor.SpinnerApp.entities.Game;
import com.caltalor.SpinnerApp.entities.Movement;
import com.caltalor.SpinnerApp.entities.Player;
import com.caltalor.SpinnerApp.entities.Team;
import com.caltalor.SpinnerApp.entities.TournamentType;
import com.caltalor.SpinnerApp.game.RoundController;
import com.caltalor.common_callbacks.SuccessCallback;
import com.caltalor.enums.GameOverOption;
import com.caltalor.logging.Logger;
import com.caltalor.teaching.TeachingInteractor;
import com.caltalor.teaching.TeachingLoader;
import com.caltalor.teaching.TeachingServerOption;
import com.caltalor.teaching.screen_controller.TeachingDataResponse;
import com.caltalor.utilities.BoardSyncFactory;
import com.caltalor.utilities.PreferencesHelper;

import java.util.Comparator;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The game, the last played board and the bad-connection counters are static, so every instance of
 * this class reads and replaces the same values.
 */
public class GameController {
    private static final double MAX_REPLIES = 10.0D;
    /**
     * Static, so every controller reads and writes the same game. StartServerWait's refetch
     * replaces the object outright, so a reference taken before that call may no longer be the
     * live game afterwards.
     */
    static Game mGame = new Game();
    /**
     * Copy of the board last set by onSetBoard or finished by SignalBoardDone; showFinalResults
     * sets it to the previous board. loadBoardsInCurrentRound uses its board number to mark the
     * matching round entry as played. It is null after reset().
     */
    private static Board mPlayedBoard = null;
    /**
     * Bad-latency samples counted by updateUserInfo while online with a game; at 15 or more the
     * service is switched to offline mode. It is cleared by the 2-minute watchdog, by
     * mConnectionCheck, by resetBadConnectionCount and on recovery.
     */
    private static long mBadConnectionCount = 0L;
    /**
     * Good-latency samples seen while offline with a game. It is reset whenever a bad sample is
     * counted online, and once it passes 5 offline mode is stopped.
     */
    private static long mBadConnectionResolved = 0L;
    /**
     * Reference value for mConnectionCheck's drift test; it is zeroed together with
     * mBadConnectionCount.
     */
    private static long mBadConnectionOldCount = 0L;
    /**
     * Keeps updateUserInfo from arming more than one 2-minute watchdog at a time; cleared when the
     * watchdog runs or when recovery stops offline mode.
     */
    private static boolean mBadConnectionCountCheckRun = false;
    /**
     * Orders round boards by board index. TreeSet uses this comparator for equality, so a board
     * whose index matches one already present is not added.
     */
    private final Comparator<BoardKey> boardComparator = (key, key1) -> Integer.compare(key.board.getBoardIndex(), key1.board.getBoardIndex());
    /**
     * Monitor for reads and writes of mGame and m_UIState. Java monitors are reentrant, so
     * forceBoardSync can call GameChangeAction while it already holds this lock.
     */
    final Object m_GameLock = new Object();
    /**
     * Separate monitor for m_CurrentSpinnerInfo and isBusy, taken by the dealer's OnInfoChanged
     * and by BuildUserInfo, so dealer status updates do not wait on the game lock.
     */
    private final Object mDealerInfoLock = new Object();
    /**
     * Number of the board most recently passed to SignalBoardDone; emptyPlayedBoards sets it back
     * to 0.
     */
    private int playedBoard = 0;
    /**
     * Counts the GetGame failures that StartGameSetup answered with true; it is reset before each
     * GetGame request there.
     */
    private final AtomicInteger numOfReplies = new AtomicInteger(0);
    /**
     * How many boards of the loaded round onFinal has finished. When it reaches mBoards.size() the
     * next round is loaded, and loadBoardsInCurrentRound resets it to 0.
     */
    private int mPlayedCount = 0;
    /**
     * Failure flags set by the reply handlers and the skip calls. onSwitchMode reads them after a
     * mode switch to replay the sync, BoardDone and skip requests that did not reach the server.
     */
    boolean mWasFailedBoardDone = false;
    boolean mWasFailedBoardSync = false;
    boolean mWasFailedSkipRound = false;
    boolean mWasFailedSkipSession = false;
    private boolean isHistoryBuilding;
    /**
     * Movement copied by checkMove from the first board of a freshly loaded round that carries
     * one. onSetBoard and onFinal attach it to the next current board, and onFinal clears it after
     * each finished board.
     */
    private Movement mMove = null;
    /**
     * Boards of the current round for the tray flow, each wrapped with played and current flags.
     * loadBoardsInCurrentRound replaces it and reset() clears it.
     */
    private TreeSet<BoardKey> mBoards = new TreeSet<>(this.boardComparator);
    /**
     * Round whose boards are in mBoards. A value of 0 means nothing is loaded yet, so the first
     * load takes the current board's round and each later load adds one.
     */
    private int mLastRound = 0;
    private RoundController mRoundController = null;
    /**
     * True from the moment WaitPoll sends a BoardWait until the wait is done, the board is
     * finished or the game stops. CheckForServerWait and StartServerWait refuse to start a second
     * poll loop while it is set.
     */
    boolean m_WaitPollRunning = false;
    /**
     * Created with the no-argument Handler constructor, so it posts to the looper of the thread
     * that constructs the controller. All delayed syncs, polls and checks run on that thread.
     */
    final Handler m_Handler = new Handler();
    private Spinner mDealer;
    /**
     * Set when the dealer reports cards ejected. The FirstRoundAuto eject checks in BuildUserInfo,
     * JSONGameInfo and the BoardDone reply read it, and StartGameSetup clears it.
     */
    private boolean mFirstBoardEjected = false;
    /**
     * Makes startRound stop the current wait only once per round under TabletControlled eject.
     * onUpdateGame clears it when a board of a new round has been dealt.
     */
    private boolean mRoundStarted = false;
    /**
     * Last distribution built by SetDistribution, kept for getLastDistribution. Every
     * SetDistribution call sets it to null before building a new one.
     */
    private DealerProtocol.t_distribution distribution;
    private boolean hasDistributionSet;
    /**
     * Runs every 30 seconds from construction. It first removes any queued copy of itself, so only
     * one loop exists, then zeroes the bad-connection counter when it is within 4 of
     * mBadConnectionOldCount. Example: old value 0 and count 3 give a difference of 3, so both are
     * reset; a count of 7 is kept and can still reach the offline threshold of 15.
     */
    private final Runnable mConnectionCheck = new Runnable() {
        public void run() {
            GameController.this.m_Handler.removeCallbacks(GameController.this.mConnectionCheck);
            long difference = GameController.mBadConnectionOldCount - GameController.mBadConnectionCount;
            if ((difference < 0L ? -difference : difference) < 5L) {
                GameController.mBadConnectionOldCount = 0L;
                GameController.mBadConnectionCount = 0L;
            }

            GameController.this.m_Handler.postDelayed(GameController.this.mConnectionCheck, 30000L);
        }
    };
    private UIState m_UIState;
    private GameState m_GameState;
    private GameError m_GameError;
    private String m_GameErrorMessage;
    private SpinnerInfo m_CurrentSpinnerInfo;
    private EventCallback m_EventCallback;
    private final UserInfo m_UserInfo;
    /**
     * True between a failed server command and the next successful one. GameCommandSucceeded uses
     * it so that the resolved event fires only once per outage.
     */
    private boolean m_GameServerConnectionProblem;
    /**
     * Board handed to the last BoardDoneAction. boardDone() reads it when the server confirms, to
     * decide whether all boards of the session are done.
     */
    private Board boardToBeDone;
    /**
     * Set while a game swap from the charge-wait sync is being applied. While it is true,
     * ServerSyncAction sends neither periodic request and DoPeriodicServerSync drops 1007 replies.
     * It is cleared when relinking finishes or fails.
     */
    private boolean synkPoint;
    /**
     * Set by setBusy; while it is true, OnInfoChanged reports state 514 in place of 271.
     */
    private boolean isBusy;
    /**
     * Reply handler for BoardWait requests, shared by every WaitPoll call.
     */
    private final SpinnerServer.CommandCallback m_WaitPollReply;
    private SpinnerServer.CommandCallback m_ReplyBoardDone;
    /**
     * Game server in use; setGameServer can swap it. Several branches test whether it is an
     * OfflineGameServer to choose cache and sync behaviour.
     */
    private GameServer mServer;
    private JSInterface m_JSInterface;
    private SpinnerServer.CommandCallback m_ReplyUpdateGame;
    private final Runnable ServerSyncAction;
    private final Spinner.GameCallback mDealerGameCallback;
    private TeachingInteractor teachInteractor;
    /**
     * Keeps SetDistribution from showing the teaching final results more than once when the
     * teaching config version is below 2; NewGameReady clears it.
     */
    private boolean mFinish;
    /**
     * Index of the table tried by the free-table search in StartGameSetup. It is compared with the
     * service's table count to detect that all tables have been tried.
     */
    private int mCounterTable;
    final SpinnerService mService;

    /**
     * Builds every reply handler and runnable, starts the 30-second connection check, and
     * registers the dealer callback last through setDealer, so dealer events arrive only after the
     * handlers they call exist.
     */
    GameController(Spinner dealer, GameServer server, SpinnerService service) {
        this.m_UIState = UIState.UI_START;
        this.m_GameState = GameState.GS_NO_GAME;
        this.m_GameError = GameError.GE_NO_ERROR;
        this.m_GameErrorMessage = "";
        this.m_CurrentSpinnerInfo = new SpinnerInfo();
        this.m_EventCallback = null;
        this.m_UserInfo = new UserInfo();
        this.m_GameServerConnectionProblem = false;
        this.synkPoint = false;
        this.isBusy = false;
        // Handles BoardWait replies. 4282 stores the returned wait ID, but only if the current
        // board still has a server wait. 4284 either polls again or reports an error. Any other
        // reply is a wait status, read by WaitStatusReply.
        this.m_WaitPollReply = new SpinnerServer.CommandCallback() {
            public void Succeeded(byte[] VarData, int Command) {
                if (Command == 4282) {
                    String WaitID = SpinnerServer.ByteArray2String(VarData);
                    synchronized (GameController.this.m_GameLock) {
                        if (GameController.mGame.GetCurrentBoard().HasWait() && GameController.mGame.GetCurrentBoard().GetWait().IsServerWait()) {
                            GameController.mGame.GetCurrentBoard().GetWait().setWaitID(WaitID);
                        }
                    }
                } else if (Command == 4284) {
                    // Reached after a wait request that returns no status; the wait is read here
                    // without m_GameLock. A non-empty wait ID restarts polling at once. An absent
                    // wait, like an empty ID, ends in the error below.
                    if (GameController.mGame.GetCurrentBoard().GetWait() != null && !GameController.mGame.GetCurrentBoard().GetWait().GetWaitID().isEmpty()) {
                        GameController.this.WaitPoll();
                        return;
                    }

                    GameController.this.SetGameError(GameController.GameError.GE_ERROR_MESSAGE, "Wait is empty<br>Please try to restart game</br>");
                    return;
                }

                // Every other command is treated as a wait status and handled by a new
                // WaitStatusReply, which parses it and schedules the next poll.
                new WaitStatusReply().Succeeded(VarData, Command);
            }

            public boolean Failed(String VarDesc, String Message) {
                return new WaitStatusReply().Failed(VarDesc, Message);
            }
        };
        // Reply handler for BoardDone, reached only through BoardDoneAction, which runs an
        // optional caller callback after Succeeded.
        this.m_ReplyBoardDone = new SpinnerServer.CommandCallback() {
            public void Succeeded(byte[] VarData, int Command) {
                boolean state = true;
                // Only command 4203 runs the finished-board bookkeeping in boardDone(). If the
                // service is online again but the server object is still the offline one, a sync
                // of the stored boards is started.
                if (Command == 4203) {
                    GameController.this.m_EventCallback.onBoardDone();
                    GameController.this.boardDone();
                    if (!GameController.this.mService.isOfflineMode() && GameController.this.mServer instanceof OfflineGameServer) {
                        GameController.this.mService.startCheckSync();
                    }
                }

                Logger.dev("Board sync/done succeeded " + VarData.length);
                GameController.this.GameCommandSucceeded();
                synchronized (GameController.this.m_GameLock) {
                    // Dealer builds and games that follow the server's board sequence take the
                    // full update; all others take updateWithoutCB. The third update argument is
                    // true only when the reply is not the server-sync command and the current
                    // board is the last one.
                    boolean needUseServerSequence = AppConfig.Companion.isDealerVersion() || GameController.mGame.shouldUseServerSequence();
                    if (needUseServerSequence) {
                        state = GameController.mGame.update(SpinnerServer.ByteArray2String(VarData), Command, Command != GameController.this.mServer.getServerSyncCommand() && GameController.this.isCurrentBoardLast(), true);
                    } else {
                        state = GameController.mGame.updateWithoutCB(SpinnerServer.ByteArray2String(VarData), Command, GameController.this.isCurrentBoardLast());
                    }

                    if (!state) {
                        GameController.this.SetGameError(GameController.GameError.GE_UPDATEGAME_FAILED);
                    } else {
                        // If any board of the loaded round is already marked played, the movement
                        // attached to the current board is cleared.
                        boolean wasBoardsPlayed = false;
                        if (GameController.this.mBoards != null) {
                            Iterator iterator = GameController.this.mBoards.iterator();

                            while (iterator.hasNext()) {
                                BoardKey aKey = (BoardKey) iterator.next();
                                if (aKey.isPlayed) {
                                    wasBoardsPlayed = true;
                                    break;
                                }
                            }
                        }

                        if (wasBoardsPlayed) {
                            GameController.mGame.GetCurrentBoard().setMove(null);
                        }

                        GameController.this.onUpdateGame();
                        GameController.this.updateSpinnerDisplay();
                        // With FirstRoundAuto eject, the eject option used for the first board is
                        // cleared once that board has been ejected and another board is current.
                        if (GameController.mGame.getEjectCardMethod() == EjectCardMethod.FirstRoundAuto && !GameController.this.isFirstBoard() && GameController.this.mFirstBoardEjected) {
                            GameController.this.mServer.setCardEjectOption(null);
                        }
                    }
                }

                // The flag is cleared before CheckForServerWait, so a new current board with an
                // unfinished server wait starts its own poll loop.
                GameController.this.m_WaitPollRunning = false;
                GameController.this.CheckForServerWait();
                if (GameController.this.m_EventCallback != null) {
                    GameController.this.m_EventCallback.OnGameUpdated();
                }

            }

            // Marks both the BoardDone and the sync as failed, so onSwitchMode resends both if the
            // switch to offline happens later.
            public boolean Failed(String VarDesc, String Message) {
                Logger.error("Couldn't finish board inside BoardDone: " + Message);
                GameController.this.mWasFailedBoardDone = true;
                GameController.this.mWasFailedBoardSync = true;
                // In online-only mode the failure is reported as a connection problem and its
                // result is returned. Otherwise the service goes offline and, once it has
                // switched, resends the game state and then the previous board's BoardDone, both
                // marked as started offline.
                if (GameController.this.mService.isUseOnlyOnline()) {
                    if (GameController.this.GameCommandFailed()) {
                        return true;
                    }

                    GameController.this.SetGameError(GameController.GameError.GE_SYNC_FAILED, Message);
                } else {
                    GameController.this.mService.startOfflineMode(() -> {
                        GameController.this.GameChangeAction(true);
                        GameController.this.BoardDoneAction(GameController.mGame.getPreviousBoardStruct(), true, null);
                    });
                }

                return false;
            }
        };
        this.m_JSInterface = new JSInterface();
        // Reply handler shared by BoardSync, the periodic server sync, the charge-wait check and
        // player changes. Callers that replay a payload pass their own command number.
        this.m_ReplyUpdateGame = new SpinnerServer.CommandCallback() {
            public void Succeeded(byte[] VarData, int Command) {
                // Replies that arrive after the service has stopped playing are dropped before any
                // state is touched.
                if (!GameController.this.mService.isPlayingGame()) {
                    return;
                }
                Logger.dev("(GP) Board sync/done succeeded " + VarData.length);
                GameController.this.GameCommandSucceeded();
                if (GameController.this.m_EventCallback != null) {
                    GameController.this.m_EventCallback.onBoardSync();
                }
                synchronized (GameController.this.m_GameLock) {
                    boolean isUpdateSuccessful = false;
                    // Charge-wait mode, where the reply may carry a different game. When swapGame
                    // accepts it and the game is ready to swap, further swaps are blocked and
                    // synkPoint pauses the periodic syncs. The session list is then refreshed and
                    // changeGame relinks to the new table; a failed refresh only clears synkPoint.
                    if (GameController.mGame.isPeriodicChargeWaitSync()) {
                        if (GameController.mGame.swapGame(SpinnerServer.ByteArray2String(VarData), AppConfig.Companion.isDealerVersion())) {
                            if (GameController.mGame.isReadyForSwap()) {
                                GameController.mGame.setSwapBlocked(true);
                                GameController.this.synkPoint = true;
                            }
                            GameController.this.mService.setTournamentSelection(GameController.mGame.getTourID(), false);
                            GameController.this.mService.RefreshSessionsList(new SpinnerServer.CommandCallback() {
                                public void Succeeded(byte[] VarData, int Command) {
                                    GameController.this.changeGame();
                                }

                                public boolean Failed(String VarDesc, String Message) {
                                    GameController.this.synkPoint = false;
                                    return false;
                                }
                            });
                        }
                    } else {
                        // An empty payload returns from inside the lock, which also skips
                        // CheckForServerWait and OnGameUpdated below.
                        if (VarData.length == 0) {
                            return;
                        }

                        // A UI timeout of zero from the dealer restores the dealer polling
                        // frequency from the app configuration.
                        long uiTimeout = GameController.this.getDealer().GetInfo().m_Status.uiTimeout.get();
                        if (uiTimeout == 0L) {
                            Spinner.setDealerPollingFrequency(GameController.this.mService.getAppConfig().getDealerPollingFrequency());
                        }

                        // Server-sync replies update without the callback path; all others use the
                        // full update with the dealer-version flag.
                        if (Command == GameController.this.mServer.getServerSyncCommand()) {
                            isUpdateSuccessful = GameController.mGame.updateWithoutCB(SpinnerServer.ByteArray2String(VarData), Command, GameController.this.isCurrentBoardLast());
                        } else {
                            isUpdateSuccessful = GameController.mGame.update(SpinnerServer.ByteArray2String(VarData), Command, GameController.this.isCurrentBoardLast(), AppConfig.Companion.isDealerVersion());
                        }

                        if (!isUpdateSuccessful) {
                            // If the update fails while mCounterTable equals the table count, the
                            // state becomes GS_TABLES_DONE instead of an error, and the method
                            // returns before the steps after the lock.
                            if (GameController.this.mCounterTable == GameController.this.mService.getNumberOfTables()) {
                                GameController.this.SetGameState(GameController.GameState.GS_TABLES_DONE);
                                return;
                            }

                            GameController.this.SetGameError(GameController.GameError.GE_UPDATEGAME_FAILED);
                        } else {
                            GameController.this.onUpdateGame();
                            // Changed team data is written to the server's player cache. Command
                            // 1006, which PlayersChangeAction uses, also tells the UI that the
                            // players changed.
                            if (GameController.mGame.GetCurrentBoard().isTeamUpdated()) {
                                GameController.this.mServer.updatePlayerCache(GameController.mGame.GetCurrentBoard().getPlayerJson());
                            }

                            if (GameController.this.m_EventCallback != null && Command == 1006) {
                                GameController.this.m_EventCallback.onPlayersUpdated();
                            }
                        }
                    }
                }

                // In master/slave play, a partial bid from the game is copied to the current board
                // only when it is non-empty and differs from the board's own partial bid, so the
                // UI gets onBidUpdated once per change.
                String partialBid = GameController.mGame.getPartialBidStr();
                if (GameController.mGame.isMasterSlave() && !TextUtils.isEmpty(partialBid) && !partialBid.equals(GameController.mGame.GetCurrentBoard().GetState().getPartBid())) {
                    GameController.mGame.GetCurrentBoard().GetState().setBidPart(partialBid);
                    GameController.this.m_EventCallback.onBidUpdated();
                }
                GameController.this.CheckForServerWait();
                if (GameController.this.m_EventCallback != null) {
                    GameController.this.m_EventCallback.OnGameUpdated();
                }
            }

            public boolean Failed(String VarDesc, String Message) {
                GameController.this.mWasFailedBoardSync = true;
                if (GameController.this.mService.isUseOnlyOnline()) {
                    if (GameController.this.GameCommandFailed()) {
                        return true;
                    }

                    GameController.this.SetGameError(GameController.GameError.GE_SYNC_FAILED, Message);
                } else {
                    GameController.this.mService.startOfflineMode(() -> GameController.this.GameChangeAction(true));
                }

                return false;
            }
        };
        // Self-rescheduling sync loop started by NewGameReady. Each run cancels any queued copy of
        // itself, reads the sync settings under the lock, sends at most one charge-wait check and
        // one server sync, and posts itself again.
        this.ServerSyncAction = new Runnable() {
            @Override
            public void run() {
                try {
                    GameController.this.stopSync();

                    boolean IsPeriodicServerSync;
                    boolean IsPeriodicChargeWaitSync;
                    long GetPeriodicServerSyncTime;

                    synchronized (GameController.this.m_GameLock) {
                        IsPeriodicServerSync = GameController.mGame.IsPeriodicServerSync();
                        IsPeriodicChargeWaitSync = GameController.mGame.isPeriodicChargeWaitSync();
                        GetPeriodicServerSyncTime = GameController.mGame.GetPeriodicServerSyncTime();

                        // The periodic server sync stops once the boards are done, the game is
                        // finished or in error, and it is never sent without a table ID.
                        if (IsPeriodicServerSync) {
                            switch (GameController.this.GetGameState()) {
                                case GS_BOARDS_DONE:
                                case GS_FINISHED:
                                case GS_ERROR:
                                    IsPeriodicServerSync = false;
                                    break;
                                default:
                                    IsPeriodicServerSync = !GameController.mGame.GetTableID().isEmpty();
                                    break;
                            }
                        }
                    }

                    // A charge-wait check is sent only outside a swap, when the game asks for one
                    // and the server has none in flight. A blocked swap sends nothing but keeps
                    // the game's interval. When this branch does not apply, the interval becomes
                    // 10 seconds.
                    if (!GameController.this.synkPoint && IsPeriodicChargeWaitSync && !GameController.this.mServer.IsChargeWaitSync()) {
                        if (!GameController.this.synkPoint && !GameController.mGame.isSwapBlocked()) {
                            GameController.this.doPeriodicChargeWait();
                        }
                    } else {
                        GetPeriodicServerSyncTime = 10000L;
                    }

                    // When no server sync is sent, the interval is forced to 15 seconds,
                    // overriding the value chosen above.
                    if (!GameController.this.synkPoint && IsPeriodicServerSync && !GameController.this.mServer.IsServerSync()) {
                        GameController.this.DoPeriodicServerSync();
                    } else {
                        GetPeriodicServerSyncTime = 15000L;
                    }

                    // The interval never drops below 10 seconds. Example: a game period of 3000 ms
                    // with both requests sent gives 10000 ms; with the server sync skipped it
                    // gives 15000 ms.
                    if (GetPeriodicServerSyncTime < 10000L) {
                        GetPeriodicServerSyncTime = 10000L;
                    }

                    // postAtTime returns false when the message cannot be queued, which on Android
                    // means the looper is quitting; the loop then ends.
                    if (!GameController.this.m_Handler.postAtTime(this,
                            SystemClock.uptimeMillis() + GetPeriodicServerSyncTime)) {
                        Logger.warn("postAtTime failed");
                    }
                } catch (Exception e) {
                    Logger.dev("Exception " + e.getMessage());
                }
            }
        };
        // Passes dealer events on to the controller; setDealer registers it with the dealer.
        this.mDealerGameCallback = new Spinner.GameCallback() {
            public void OnInfoChanged(SpinnerInfo Info) {
                // The received object becomes m_CurrentSpinnerInfo, so the state rewrite below
                // changes that same object. Example: after setBusy, a report of 271 is shown as
                // 514; the next report of any other state clears isBusy and is kept as sent.
                synchronized (GameController.this.mDealerInfoLock) {
                    GameController.this.m_CurrentSpinnerInfo = Info;
                    if (Info.m_Status.SpinnerState.get() == 271 && GameController.this.isBusy) {
                        GameController.this.m_CurrentSpinnerInfo.m_Status.SpinnerState.set(514);
                    } else {
                        GameController.this.isBusy = false;
                    }

                }
            }

            public void OnDealDone(int DealID) {
                Logger.info("Deal done: " + DealID);
                GameController.this.DealDone(DealID);
            }

            // Dealer statistics are forwarded to the server. A failure switches the service to
            // offline mode and is not retried here.
            public void OnStatisticsDone(DealerProtocol.t_statistics statistics) {
                GameController.this.mServer.SpinnerStatistics(statistics, new SpinnerServer.CommandCallback() {
                    public boolean Failed(String VarDesc, String Message) {
                        GameController.this.mService.startOfflineMode(null);
                        return false;
                    }

                    public void Succeeded(byte[] VarData, int Command) {
                    }
                });
            }

            // CHARGER tournaments get no distribution when the dealer asks for one.
            public void OnNeedDistribution(int DealNumber, int Flags) {
                if (GameController.mGame.tournamentType() != TournamentType.CHARGER) {
                    GameController.this.SetDistribution();
                }

            }

            public void OnWaitingForEject(int DealID) {
                GameController.this.OnSpinnerEjectWait(DealID);
            }

            public void OnWaitingForRemoveCards(int State, int DealID, boolean CWL, boolean CNL, boolean CNR, boolean CWR) {
                GameController.this.OnSpinnerRemoveCardsWait(DealID, CWL, CNL, CNR, CWR);
            }

            // m_EventCallback is used here without a null check, so SetEventCallback must have
            // been called before a dealer error is hidden.
            public void onDealErrorHide() {
                GameController.this.m_EventCallback.onDealErrorHide();
            }

            // Only sets the flag; see mFirstBoardEjected for the code that reads it.
            public void onCardsEjected() {
                GameController.this.mFirstBoardEjected = true;
            }
        };
        this.mFinish = false;
        this.distribution = null;
        this.hasDistributionSet = false;
        this.mCounterTable = 0;
        this.mServer = server;
        // Starts the 30-second connection check, which keeps reposting itself.
        this.m_Handler.postDelayed(this.mConnectionCheck, 30000L);
        this.mService = service;
        this.setDealer(dealer);
    }

    /**
     * Dealer warnings are ignored while boards are syncing, and also in offline or batch mode.
     * Otherwise, online-only setups only notify about connection issues; the others switch to
     * offline and then replay failed actions through onSwitchMode.
     */
    public void onWarning(int code, byte[] data) {
        if (this.mService.isSyncingBoards()) {
            return;
        }

        if (!this.mService.isOfflineMode() && !this.mService.isBatchModeEnabled()) {
            Logger.warn("Go to offline by warning");
            if (this.mService.isUseOnlyOnline()) {
                this.mService.notifyAboutConnectionIssues();
            } else {
                this.mService.startOfflineMode(() -> {
                    this.onSwitchMode();
                });
            }
        }

    }

    public boolean isSwiss() {
        return mGame.isSwiss();
    }

    public void resetProblems() {
        this.m_GameServerConnectionProblem = false;
    }

    public void stopSync() {
        this.m_Handler.removeCallbacks(this.ServerSyncAction);
    }

    public void setHasDistributionSet(boolean hasDistributionSet) {
        this.hasDistributionSet = hasDistributionSet;
    }

    public void updateDeviceBatteryLevel(int deviceBatteryLevel) {
        this.m_UserInfo.deviceBatteryLevel = (float) deviceBatteryLevel;
    }

    public void updateDeviceChargingStatus(int deviceChargingStatus) {
        this.m_UserInfo.deviceChargingStatus = (float) deviceChargingStatus;
    }

    public boolean hasDistributionSet() {
        return this.hasDistributionSet;
    }

    /**
     * Reports the current board number when it is the last board, otherwise the game's previous
     * board.
     */
    String buildPlayedBoardsInfo() {
        return String.valueOf(this.isCurrentBoardLast() ? mGame.GetCurrentBoard().GetBoardNum() : mGame.getPreviousBoard());
    }

    void emptyPlayedBoards() {
        this.playedBoard = 0;
    }

    public int getPlayedBoard() {
        return this.playedBoard;
    }

    /**
     * Registers the game callback on the given dealer, so a replacement dealer reports its events
     * here.
     */
    void setDealer(Spinner dealer) {
        this.mDealer = dealer;
        this.mDealer.SetGameCallBack(this.mDealerGameCallback);
    }

    /**
     * Resets the online and offline counters but leaves mBadConnectionOldCount and the watchdog
     * flag untouched.
     */
    public void resetBadConnectionCount() {
        mBadConnectionCount = 0L;
        mBadConnectionResolved = 0L;
    }

    /**
     * Copies latency and signal data into the status shown to the UI. The server connection field
     * is -1 whenever the service reports the connection as not OK.
     */
    void updateUserInfo(AppStatus status, boolean offlineCheck) {
        boolean isOk = this.mService.IsServerConnectionOk();
        this.m_UserInfo.internetConnection = status.internetLatency;
        this.m_UserInfo.serverConnection = isOk ? status.LastStatusTime : -1;
        this.m_UserInfo.wifiConnection = status.wifiStrength;
        // With offlineCheck, any sample taken while the bad counter is 0 arms one 2-minute
        // watchdog. If the counter is still above 0 when the watchdog runs and the service is
        // online, it restarts from 0, so the 15 bad samples have to build up before that reset.
        if (offlineCheck) {
            if (mBadConnectionCount == 0L && !mBadConnectionCountCheckRun) {
                mBadConnectionCountCheckRun = true;
                this.m_Handler.postDelayed(new Runnable() {
                    public void run() {
                        GameController.this.m_Handler.removeCallbacks(this);
                        if (GameController.mBadConnectionCount > 0L && !GameController.this.mService.isOfflineMode()) {
                            GameController.mBadConnectionCount = 0L;
                        }

                        GameController.mBadConnectionCountCheckRun = false;
                    }
                }, 120000L);
            }

            // Batch mode skips the latency rules entirely.
            if (!this.mService.isBatchModeEnabled()) {
                // While online with a game, a latency of 0 or below, or above the offline
                // sensitivity, counts as bad. Example: NewGameReady sets the sensitivity to 200,
                // so a reading of 350 ms, or no reading at all, counts as bad.
                if ((status.internetLatency <= 0 || status.internetLatency > this.mService.getOfflineSensitive()) && !this.mService.isOfflineMode() && this.m_GameState != GameState.GS_NO_GAME) {
                    ++mBadConnectionCount;
                    mBadConnectionResolved = 0L;
                }

                // At 15 bad samples the service goes offline. This is requested again on every
                // later sample until the counter is reset, except while the approve page is shown.
                if (mBadConnectionCount >= 15L && this.getUIState() != UIState.UI_APPROVE) {
                    this.mService.startOfflineMode(null);
                }

                // Recovery needs a latency strictly between 0 and the sensitivity while offline
                // with a game; a value equal to the sensitivity counts as neither bad nor good.
                // The sixth such sample clears all counters and leaves offline mode.
                if (status.internetLatency > 0 && status.internetLatency < this.mService.getOfflineSensitive() && this.mService.isOfflineMode() && this.m_GameState != GameState.GS_NO_GAME) {
                    ++mBadConnectionResolved;
                    if (mBadConnectionResolved > 5L) {
                        mBadConnectionCountCheckRun = false;
                        mBadConnectionCount = 0L;
                        mBadConnectionOldCount = 0L;
                        this.mService.stopOfflineMode(false);
                    }
                }
            }
        }

    }

    public void setGameServer(GameServer mServer) {
        this.mServer = mServer;
    }

    /**
     * Builds the filler deal sent after the last real board. Its board number follows the real
     * ones: 24 total boards and GetDummyDeal() of 0 give board 25, which GetDealID accepts because
     * it allows up to the total plus 2.
     */
    private DealerProtocol.t_distribution BuildDummyDistribution(DealerProtocol.t_distribution Dist) {
        int BoardNum;
        synchronized (this.m_GameLock) {
            BoardNum = mGame.GetTotalBoards() + mGame.GetDummyDeal() + 1;
            Spinner.String2Signed8Array(Dist.TableUIDstr, mGame.GetTableID());
        }

        Dist.DealID.set(this.GetDealID(BoardNum));
        Dist.BoardNum.set(BoardNum);
        // Dummy deals use fixed dealer, vulnerability and flag values, and each card slot i gets
        // the value i+1.
        Dist.Dealer.set((short) 4);
        Dist.Vuln.set((short) 4);
        Dist.flags.set(2L);

        for (int i = 0; i < Dist.Deal.Cards.length; ++i) {
            Dist.Deal.Cards[i].set((short) ((byte) (i + 1)));
        }

        return Dist;
    }

    /**
     * A board counts as last once it is valid and approved and at most one board is left unplayed.
     * Example: with 24 total boards and 23 played, the current board is last once it is approved.
     */
    private boolean IsLastBoard(Board board) {
        return board.IsValid() && board.GetState().GetApproved() && mGame.boardsPlayed() + 1 >= mGame.GetTotalBoards();
    }

    /**
     * Same count test as IsLastBoard but without the approval check, so SetDistribution switches
     * to dummy deals while the last board is still being played.
     */
    private boolean isNeedDummyDeals() {
        Board board = mGame.GetCurrentBoard();
        return board != null && board.IsValid() && mGame.boardsPlayed() + 1 >= mGame.GetTotalBoards();
    }

    private boolean IsLastTeachingBoard(Board board) {
        return mGame.tournamentType() == TournamentType.TEACHER && this.IsLastBoard(board);
    }

    /**
     * Returns the boards of the current round for the tray UI, loading the next round when nothing
     * is loaded or all loaded boards are played. Every call also marks the game ready and clears
     * ForceStart.
     */
    public TreeSet<BoardKey> loadBoardsInCurrentRound() {
        this.m_UserInfo.GameReady = true;
        this.m_UserInfo.ForceStart = false;
        if (this.mBoards == null || this.mBoards.isEmpty() || this.mPlayedCount >= this.mBoards.size()) {
            this.mPlayedCount = 0;
            this.mBoards = new TreeSet<>(this.boardComparator);
            // The first load follows the current board's round; each later load moves one round
            // on, without comparing it to the game's round count.
            if (this.mLastRound == 0) {
                this.mLastRound = mGame.GetCurrentBoard().GetRound();
            } else {
                ++this.mLastRound;
            }

            // Boards come from the cached game's BoardList, and only valid boards of the target
            // round are kept, each as its own copy. Without a list, the current board alone forms
            // the round.
            JSONArray boards = CacheController.INSTANCE.get(CacheCodes.Game).get().optJSONArray("BoardList");
            if (boards != null) {
                for (int i = 0; i < boards.length(); ++i) {
                    final JSONObject jsonObject = boards.optJSONObject(i);
                    if (jsonObject != null) {
                        Board board = new Board();
                        if (board.FromJSON(jsonObject, false, false) && board.IsValid() && board.GetRound() == this.mLastRound) {
                            this.mBoards.add(new BoardKey(board.takeCopy()));
                        }
                    }
                }
            } else {
                if (mGame.GetCurrentBoard() != null) {
                    this.mBoards.add(new BoardKey(mGame.GetCurrentBoard().takeCopy()));
                }
            }

            // checkMove runs here because mPlayedCount was just reset to 0, and that is the only
            // case in which it copies a movement.
            this.checkMove();
        } else if (mPlayedBoard != null) {
            int playedCount = 0;
            for (BoardKey key : this.mBoards) {
                if (mPlayedBoard.GetBoardNum() == key.board.GetBoardNum()) {
                    key.isPlayed = true;
                }

                if (key.isPlayed) {
                    ++playedCount;
                }
            }

            if (playedCount == this.mBoards.size() && !this.isCurrentBoardLast()) {
                // all boards of this round are played: the next call loads the following round
                this.mPlayedCount = playedCount;
                return this.loadBoardsInCurrentRound();
            }
        }

        return this.mBoards;
    }

    public TreeSet<BoardKey> getBoards() {
        return this.mBoards;
    }

    public boolean isCurrentBoardLast() {
        return this.IsLastBoard(mGame.GetCurrentBoard());
    }

    /**
     * Sends the next distribution to the dealer. Guards, in order: tray builds never deal; only
     * the READY and BOARDS_DONE states deal; nothing is sent while the spinner reports a nonzero
     * current board UID; and nothing is sent if the next board is already dealt.
     */
    void SetDistribution() {
        if (AppConfig.Companion.isTrayVersion()) {
            return;
        }

        if (this.GetGameState() != GameState.GS_READY && this.GetGameState() != GameState.GS_BOARDS_DONE) {
            return;
        }

        if (this.mService.m_Spinner.Info.m_Status.CurrentBoardUID.get() != 0L) {
            return;
        }

        Board currentBoard = mGame.GetNextBoard();
        if (currentBoard.IsValid() && currentBoard.GetState().GetDealReceipt()) {
            return;
        }

        String boardId = null;
        this.distribution = null;

        synchronized (this.m_GameLock) {
            Board currentBoard1 = mGame.GetCurrentBoard();
            if (!currentBoard1.IsValid()) {
                Logger.crit("Distrib-debug: Current board not valid");
                return;
            }

            // With FastFinish, no dummy deals follow once the last board is dealt. Teaching games
            // show the final results instead: only once for teaching config versions below 2, and
            // on every call from version 2.
            if (mGame.gameOverOption() == GameOverOption.FastFinish && this.isNeedDummyDeals()
                    && currentBoard1.GetState().GetDealReceipt()) {
                if (mGame.tournamentType() == TournamentType.TEACHER && this.m_EventCallback != null && (!this.mFinish || mGame.teachingConfig().getVersion() >= 2)) {
                    this.mFinish = true;
                    this.m_EventCallback.onShowFinalResults();
                }

                return;
            }

            // Case 1: the current board is not dealt yet, so it is dealt now; flag bit 1 is set
            // when the board allows next cards.
            if (!currentBoard1.GetState().GetDealReceipt()) {
                Logger.info("Distrib-debug: Dealing current board " + currentBoard1.GetBoardNum());
                this.distribution = currentBoard1.BuildDistribution(new DealerProtocol.t_distribution());
                Spinner.String2Signed8Array(this.distribution.TableUIDstr, mGame.GetTableID());
                this.distribution.DealID.set((long) this.GetDealID(currentBoard1.GetBoardNum()));
                boardId = currentBoard1.GetBoardID();
                if (currentBoard1.GetPermissions().GetAllowNextCards()) {
                    this.distribution.flags.set(this.distribution.flags.get() | 1L);
                }
            } else if (!this.isNeedDummyDeals() && !this.IsLastTeachingBoard(currentBoard1)) {
                if (!currentBoard.IsValid()) {
                    Logger.info("Distrib-debug: Next board not valid yet!");
                    return;
                }

                if (currentBoard.GetState().GetDealReceipt()) {
                    Logger.info("Distrib-debug: Next board deal done");
                    return;
                }

                Logger.info("Distrib-debug: Dealing next board");
                this.distribution = currentBoard.BuildDistribution(new DealerProtocol.t_distribution());
                boardId = currentBoard.GetBoardID();
                Spinner.String2Signed8Array(this.distribution.TableUIDstr, mGame.GetTableID());
                this.distribution.DealID.set((long) this.GetDealID(currentBoard.GetBoardNum()));
                if (!currentBoard1.GetPermissions().GetAllowNextCards()) {
                    this.distribution.flags.set(this.distribution.flags.get() | 1L);
                }
            } else {
                if (mGame.IsDummyDealComplete()) {
                    Logger.info("Distrib-debug: Dummy dealing done");
                    this.SetGameState(GameState.GS_FINISHED);
                    return;
                }

                Logger.info("Distrib-debug: Dummy dealing");
                this.distribution = this.BuildDummyDistribution(new DealerProtocol.t_distribution());
            }

            // A deal ID already recorded in the preferences is only logged; the distribution is
            // still sent.
            PreferencesHelper helper = PreferencesHelper.get(SpinnerApp.get());
            long dealId = this.distribution != null ? this.distribution.DealID.get() : 0L;
            if (helper.containsDistribution(dealId)) {
                Logger.info(dealId + " Distrib-debug: distribution was already done");
            }

        }

        // The distribution is sent outside the lock; the board ID stays null for dummy deals.
        if (this.distribution == null) {
            this.SetGameError(GameError.GE_INTERNAL_ERROR, "Error building distribution");
        } else {
            Logger.info("Distrib-debug: (GP) Setting distribution - Board #" + this.GetBoardNumberFromDealID((int) this.distribution.DealID.get()) + " Flags: " + this.distribution.flags.get());
            String tableId = mGame.GetTableID();
            this.mDealer.SetNewDistribution(tableId, boardId, this.distribution);
            this.updateSpinnerDisplay();
        }
    }

    public DealerProtocol.t_distribution getLastDistribution() {
        return this.distribution;
    }

    /**
     * Handles the dealer's deal-done report. The board sync factory is told about the deal before
     * the ID is checked, so even an unknown ID (board 0) is recorded there.
     */
    private void DealDone(final int DealID) {
        int BoardNum = this.GetBoardNumberFromDealID(DealID);
        String tableId = mGame.GetTableID();
        String boardID = mGame.getUniqueBoardId();
        BoardSyncFactory.getInstance().startBoard(tableId, boardID, String.valueOf(BoardNum));
        Logger.dev("(GP) DealDone BoardNumber " + BoardNum);
        boolean UpdateDisp = false;
        if (BoardNum == 0) {
            Logger.warn("(GP) Deal done for unknown board, ID: " + DealID);
        } else {
            synchronized (this.m_GameLock) {
                // While real boards remain, the deal receipt is set on whichever of the current or
                // next board matches. A match on the current board is synced to the server at
                // once; a match on the next board only refreshes the display.
                if (mGame.getBoardsLeftToPlay() != 0) {
                    this.mService.dealingDone();
                    this.m_UserInfo.lastDealtBoard = " | D " + BoardNum;
                    if (mGame.GetCurrentBoard().IsValid()
                            && mGame.GetCurrentBoard().GetBoardNum() == BoardNum) {
                        Logger.info("Tournament: " + this.mService.GetTournamentSelection());
                        Logger.info("Deal done for current board: " + mGame.GetCurrentBoard().GetBoardNum());
                        mGame.GetCurrentBoard().GetState().SetDealReceipt(true);
                        this.GameChangeAction(false);
                    }

                    if (mGame.GetNextBoard().IsValid()
                            && mGame.GetNextBoard().GetBoardNum() == BoardNum) {
                        Logger.info("Tournament: " + this.mService.GetTournamentSelection());
                        Logger.info("Deal done for next board..." + mGame.GetCurrentBoard().GetBoardNum());
                        mGame.GetNextBoard().GetState().SetDealReceipt(true);
                        UpdateDisp = true;
                    }
                } else {
                    // Dummy deal phase. With FastFinish the game is only marked finished and the
                    // method returns, skipping the display refresh.
                    if (mGame.gameOverOption() == GameOverOption.FastFinish) {
                        mGame.setFinished(true);

                        return;
                    }

                    int DummyDeal;
                    // A dummy report that arrives while the current board is approved but is not
                    // valid, not last or not dealt is only logged.
                    if ((!mGame.GetCurrentBoard().IsValid() || !this.IsLastBoard(mGame.GetCurrentBoard()) || !mGame.GetCurrentBoard().GetState().GetDealReceipt()) && mGame.GetCurrentBoard().GetState().GetApproved()) {
                        Logger.warn("Dummy deal, but not last board! " + BoardNum);
                    } else if ((DummyDeal = BoardNum - mGame.GetTotalBoards()) > 2) {
                        Logger.warn("(GP) Deal done for unknown board num " + BoardNum);
                    } else {
                        Logger.info("(GP) Deal done for dummy deal " + DummyDeal);
                        mGame.SetDummyDealDone(DummyDeal);
                        if (mGame.IsDummyDealComplete()) {
                            this.DummyDealsComplete();
                        }
                    }
                }
            }
        }

        if (UpdateDisp) {
            this.updateSpinnerDisplay();
        }
    }

    void SetEventCallback(EventCallback cb) {
        this.m_EventCallback = cb;
    }

    private void DummyDealsComplete() {
        Logger.info("Dummy Deals Complete");
        this.SetGameState(GameState.GS_FINISHED);
    }

    /**
     * Notifies the callback on every call, including a change to the same state.
     */
    private void SetGameState(GameState NewGameState) {
        Logger.info("(GP) Game state: " + this.m_GameState + " -> " + NewGameState);
        this.m_GameState = NewGameState;
        if (this.m_EventCallback != null) {
            this.m_EventCallback.OnStateChange(NewGameState);
        }

    }

    GameState GetGameState() {
        return this.m_GameState;
    }

    public TournamentType getTournamentType() {
        return mGame.tournamentType();
    }

    private void SetGameError(GameError error) {
        this.SetGameError(error, "");
    }

    /**
     * Stores the error and its message and moves to GS_ERROR. The UI shows the message only for
     * GE_ERROR_MESSAGE; see GetGameErrorString.
     */
    private void SetGameError(GameError error, String message) {
        this.m_GameError = error;
        this.m_GameErrorMessage = message;
        Logger.warn("Game Error: " + this.m_GameError + ": " + this.m_GameErrorMessage);
        this.SetGameState(GameState.GS_ERROR);
    }

    /**
     * Same as SetGameError, but moves to GS_SIMPLE_ERROR.
     */
    private void SetSimpleGameError(GameError error, String msg) {
        this.m_GameError = error;
        this.m_GameErrorMessage = msg;
        Logger.warn("Simple Game Error: " + this.m_GameError + ": " + this.m_GameErrorMessage);
        this.SetGameState(GameState.GS_SIMPLE_ERROR);
    }

    private boolean IsGameError() {
        return this.m_GameError != GameError.GE_NO_ERROR;
    }

    GameError GetGameError() {
        return this.m_GameError;
    }

    /**
     * Text that BuildUserInfo shows after "Game error: "; all four update failures share one text.
     */
    private String GetGameErrorString() {
        switch (this.m_GameError) {
            case GE_NO_ERROR:
                return "No error";
            case GE_GETGAME_FAILED:
            case GE_SETGAME_FAILED:
            case GE_UPDATEGAME_FAILED:
            case GE_SYNC_FAILED:
                return "Failed to update game";
            case GE_INTERNAL_ERROR:
                return "Internal error";
            case GE_ERROR_MESSAGE:
                return this.m_GameErrorMessage;
            default:
                return "Unknown";
        }
    }

    String getGameErrorMessage() {
        return this.m_GameErrorMessage;
    }

    /**
     * Sends the finished board to the server. The board's state is written to JSON before its
     * change tracking is cleared, and pending BoardSync requests are cancelled first, with the
     * count logged.
     */
    private void BoardDoneAction(Board board, boolean manualOffline, BoardDoneCallback callback) {
        this.mWasFailedBoardDone = false;
        JSONObject boardStateJson = board.GetBoardStateJSON(new JSONObject(), false, false);
        board.GetState().ClearChanges();
        int canceledCount;
        if ((canceledCount = this.mServer.CancelAllPendingBoardSync()) > 0) {
            Logger.info("(GP) Canceled " + canceledCount + " pending BoardSync");
        }

        synchronized (this.m_GameLock) {
            boardStateJson = GameController.mGame.TableIDToJSON(boardStateJson);
        }

        // The payload also carries StartOffline when it is replayed after a switch to offline, the
        // round number, Outside set to true and, through addOfflineField, the offline flag.
        try {
            if (manualOffline) {
                boardStateJson.put("StartOffline", manualOffline);
            }

            boardStateJson.put("RoundNum", board.GetRound());
            boardStateJson.put("Outside", true);
        } catch (JSONException e) {
            Logger.exception(e);
        }

        String boardId = board.GetBoardID();
        // Kept for boardDone(), which runs when the server confirms this request.
        this.boardToBeDone = board;

        boardStateJson = this.addOfflineField(boardStateJson);
        // The caller's callback runs only after a successful reply has been fully handled;
        // failures go to m_ReplyBoardDone alone.
        this.mServer.BoardDone(boardStateJson, new SpinnerServer.CommandCallback() {
            public void Succeeded(byte[] VarData, int Command) {
                GameController.this.m_ReplyBoardDone.Succeeded(VarData, Command);
                if (callback != null) {
                    callback.onDone();
                }

            }

            public boolean Failed(String VarDesc, String Message) {
                return GameController.this.m_ReplyBoardDone.Failed(VarDesc, Message);
            }
        });
        String tableId = mGame.GetTableID();
        // The accepted-board marker is recorded as soon as the request is queued, not when the
        // server confirms it.
        BoardSyncFactory.getInstance().acceptBoard(tableId, boardId, String.valueOf(board.GetBoardNum()));
    }

    /**
     * Fetches the final results for the current board's session. When the game does not show
     * session results, the callback gets an empty success with command 1008 at once, without a
     * server call.
     */
    public void getFinalResult(SpinnerServer.CommandCallback callback) {
        if (mGame.shouldShowSessionResults()) {
            JSONObject bdJson = new JSONObject();
            if (this.m_EventCallback != null) {
                this.m_EventCallback.onGetFinalResults();
            }

            mGame.GetCurrentBoard().GetBoardStateJSON(bdJson, false, false);
            synchronized (this.m_GameLock) {
                mGame.TableIDToJSON(bdJson);
            }

            this.mServer.finalResult(bdJson, callback);
        } else if (callback != null) {
            callback.Succeeded(new byte[0], 1008);
        }

    }

    /**
     * Prepares a freshly loaded game: it clears the finish and sync-failure state, sets the
     * offline sensitivity to 200, and in batch mode turns off online use and Wi-Fi. The sync loop
     * starts 2 seconds later.
     */
    private void NewGameReady() {
        this.mFinish = false;
        this.mService.syncFailed = false;
        this.updateSpinnerDisplay();
        this.mService.syncLater(false);
        this.mService.setOfflineSensitive(200);
        this.mService.resetFlags();
        if (!this.mService.isOfflineMode() && this.mService.isBatchModeEnabled()) {
            this.mService.useOnline(false);
            WifiController.INSTANCE.setWifiEnabled(this.mService, false, this.mServer, success -> {
            });
        }

        // With TabletControlled eject, from round 2 on and with more than one table, the current
        // board's wait is started for its round.
        if (mGame.getEjectCardMethod() == EjectCardMethod.TabletControlled && mGame.GetCurrentBoard().GetRound() > 1 && mGame.getNumOfTables() > 1 && mGame.GetCurrentBoard().GetWait() != null) {
            mGame.GetCurrentBoard().GetWait().startWait(mGame.GetCurrentBoard().GetRound());
        }

        // Tray builds load their round list now, so the board chooser has data.
        if (AppConfig.Companion.isTrayVersion()) {
            this.loadBoardsInCurrentRound();
        }

        this.CheckForServerWait();
        // stopSync first removes any queued loop, so only one ServerSyncAction runs.
        this.stopSync();
        this.m_Handler.postDelayed(this.ServerSyncAction, 2000L);
    }

    /**
     * Shows a board on the dealer's display in READY or BOARDS_DONE and turns the display off in
     * every other state.
     */
    private void updateSpinnerDisplay() {
        Logger.dev("(GP) UpdateSpinnerDisplay");

        DealerProtocol.t_DisplayInfo displayInfo = null;
        switch (this.GetGameState()) {
            case GS_BOARDS_DONE:
            case GS_READY:
                synchronized (this.m_GameLock) {
                    Board nextBoard = mGame.GetNextBoard();
                    // The next board is shown as soon as it is dealt or any of its cards are
                    // taken, and a dealt next board also sets flag bit 1. Otherwise the current
                    // board is shown.
                    if (nextBoard.IsValid() && (nextBoard.GetState().GetDealReceipt() || nextBoard.GetState().IsAnyCardsTaken())) {
                        displayInfo = mGame.GetNextBoard().BuildDisplayInfo(new DealerProtocol.t_DisplayInfo());
                        if (nextBoard.GetState().GetDealReceipt()) {
                            Logger.info("Signal missing approve!");
                            long flags = displayInfo.Flags.get();
                            displayInfo.Flags.set(flags | 1L);
                        }
                    } else {
                        displayInfo = mGame.GetCurrentBoard().BuildDisplayInfo(new DealerProtocol.t_DisplayInfo());
                    }
                }

                if (displayInfo == null) {
                    this.mDealer.SetDisplayOff();
                } else {
                    this.mDealer.SetDisplay(displayInfo);
                }
                break;
            default:
                this.mDealer.SetDisplayOff();
        }
    }

    /**
     * Packs the board number into the low 16 bits and the table's numeric ID into the high 16.
     * Example: table value 0x00030007 and board 5 give 0x00030005. Board numbers from 1 to the
     * total plus 2 are accepted, and any number while boards are left to play; otherwise the
     * result is 0. The table ID is refreshed from the service's selection first.
     */
    public int GetDealID(int BoardNum) {
        if (BoardNum >= 1 && BoardNum <= mGame.GetTotalBoards() + 2 || mGame.getBoardsLeftToPlay() != 0) {
            mGame.fixTableID(this.mService.GetTableSelection());
            return BoardNum & '\uffff' | mGame.GetTableID_int() & -65536;
        } else {
            Logger.crit("No deal id for board number " + BoardNum);
            return 0;
        }
    }

    /**
     * Reverse of GetDealID. A result of 0 means the deal belongs to another table (the high 16
     * bits differ), or the board is out of range once no boards are left. Example: with 24 boards,
     * 0x0003001A decodes to board 26 and is accepted; 0x0003001B (board 27) is rejected only when
     * no boards are left.
     */
    public int GetBoardNumberFromDealID(int DealID) {
        if ((DealID & -65536) != (mGame.GetTableID_int() & -65536)) {
            Logger.warn("Bad DealId! " + DealID + " - " + mGame.GetTableID_int());
            return 0;
        } else {
            int BoardNum = DealID & '\uffff';
            if ((BoardNum < 1 || BoardNum > mGame.GetTotalBoards() + 2) && mGame.getBoardsLeftToPlay() == 0) {
                Logger.warn("DealId not found " + DealID);
                return 0;
            } else {
                return BoardNum;
            }
        }
    }

    /**
     * Starts a poll loop when the current board has an unfinished server wait and no loop is
     * running. Tray builds never poll.
     */
    private void CheckForServerWait() {
        if (AppConfig.Companion.isTrayVersion()) {
            return;
        }

        synchronized (this.m_GameLock) {
            if (mGame.GetCurrentBoard().HasWait() && mGame.GetCurrentBoard().GetWait().IsServerWait() && !mGame.GetCurrentBoard().GetWait().GetStatus().IsWaitDone() && !this.m_WaitPollRunning) {
                this.StartServerWait();
                return;
            }
        }
    }

    /**
     * With an empty wait ID and a working online connection, the game is fetched again first to
     * obtain one. Otherwise polling starts directly, and WaitPoll falls back to the wait ID cached
     * for the board.
     */
    private void StartServerWait() {
        if (this.m_WaitPollRunning) {
            Logger.warn("Wait Poll already running");
        } else {
            String waitId;
            synchronized (this.m_GameLock) {
                if (!mGame.GetCurrentBoard().HasWait()) {
                    return;
                }

                if (!mGame.GetCurrentBoard().GetWait().IsServerWait()) {
                    return;
                }

                waitId = mGame.GetCurrentBoard().GetWait().GetWaitID();
                Logger.info("Starting Wait, ID = " + waitId);
            }

            if (this.mService.IsServerConnectionOk() && waitId.isEmpty()
                    && !this.mService.isOfflineMode() && !this.mService.isBatchModeEnabled()
                    && this.mService.isGameServerOnline() && !mService.isSyncingBoards()) {
                this.mService.getGame(false, new Callback() {
                    public void success(Game game) {
                        // The fetched game replaces the shared mGame outright, outside m_GameLock.
                        GameController.mGame = game;
                        if (GameController.mGame.GetCurrentBoard().GetWait() != null) {
                            if (!GameController.mGame.GetCurrentBoard().GetWait().GetWaitID().isEmpty()) {
                                GameController.this.WaitPoll();
                            } else {
                                // A refetched board that still has no wait ID is reported as an
                                // error; a board without a wait does nothing.
                                GameController.this.SetGameError(GameController.GameError.GE_ERROR_MESSAGE, "Wait is empty<br>Please try to restart game</br>");
                            }
                        }
                    }

                    public void error(String message) {
                        GameController.this.SetGameError(GameController.GameError.GE_ERROR_MESSAGE, "Failed to update game");
                    }
                });
            } else {
                this.WaitPoll();
            }

        }
    }

    /**
     * Applies the service's table selection and restarts setup on it. With next false the current
     * game is stopped and setup starts fresh; with next true setup runs as a retry that counts
     * tables. In both cases further swaps stay blocked and synkPoint is cleared.
     */
    private void linkToTable(final boolean next) {
        boolean autoNext = this.mService.isMasterSlave();
        if (!this.mService.ApplyTableSelection(true, autoNext, new Callback() {
            public void success(Game game) {
                GameController.this.mService.SetApplicationSettings();
                if (!next) {
                    GameController.this.StopGame();
                }

                GameController.this.StartGameSetup(true, null, GameController.this.mService.GetTableSelection(), next, true);
                GameController.mGame.setSwapBlocked(true);
                GameController.this.synkPoint = false;
            }

            public void error(String message) {
                GameController.this.synkPoint = false;
                GameController.this.SetGameError(GameController.GameError.GE_GETGAME_FAILED, message);
            }
        })) {
            // If the selection cannot be applied, reaching the last table means all tables are
            // done; otherwise it is a game-fetch error.
            if (this.mCounterTable + 1 == this.mService.getNumberOfTables()) {
                this.SetGameState(GameController.GameState.GS_TABLES_DONE);
            } else {
                this.SetGameError(GameController.GameError.GE_GETGAME_FAILED);
            }
        }

    }

    /**
     * Relinks after a game swap. It finds the session matching the game's session ID in the
     * service's list and selects the table at position tableNum-1; for example, table number 3
     * selects Tables[2]. A missing session, an unparsable number, a short table list or a JSON
     * error ends without relinking.
     */
    private void changeGame() {
        this.mService.SetSessionSelection(mGame.getSessionID());
        JSONArray tournaments = this.mService.GetSessionsList();
        this.mService.setSessions(tournaments);
        int i = 0;

        while (true) {
            if (i < tournaments.length()) {
                try {
                    JSONObject jsonObject = tournaments.getJSONObject(i);
                    if (jsonObject.optString("ID", "").compareTo(mGame.getSessionID()) != 0) {
                        ++i;
                        continue;
                    }

                    JSONArray table = jsonObject.optJSONArray("Tables");
                    if (table != null) {
                        try {
                            int n = Integer.parseInt(mGame.getTableNum());
                            if (table.length() > n - 1) {
                                String tableId = null;

                                try {
                                    tableId = table.getJSONObject(n - 1).optString("ID", "");
                                } catch (JSONException e) {
                                }

                                this.mService.SetTableSelection(tableId);
                                this.linkToTable(false);
                            }
                        } catch (NumberFormatException e) {
                        }
                    }
                } catch (JSONException e) {
                }
            }

            return;
        }
    }

    /**
     * Runs after a confirmed BoardDone (command 4203); finishing the last board moves the game to
     * GS_BOARDS_DONE.
     */
    private void boardDone() {
        if (this.boardToBeDone == null) {
            return;
        }

        if (this.IsLastBoard(this.boardToBeDone)) {
            this.SetGameState(GameController.GameState.GS_BOARDS_DONE);
        }

        this.updateSpinnerDisplay();
        // If the finished board did not allow next cards and the spinner holds a board, that
        // board's eject is retried now that the board is done.
        if (!this.boardToBeDone.GetPermissions().GetAllowNextCards() && this.m_CurrentSpinnerInfo.m_Status.CurrentBoardUID.get() != 0L) {
            this.OnSpinnerEjectWait((int) this.m_CurrentSpinnerInfo.m_Status.CurrentBoardUID.get());
        }

        // In a teaching game whose offline server reports all boards played, the sync record is
        // cleared and a teaching sync is started.
        if (mGame.tournamentType() == TournamentType.TEACHER && this.m_JSInterface.shouldBeHandledByGameServer()) {
            this.mService.clearWasBoardsSync();
            this.mService.doTeahSync();
        }

    }

    /**
     * Sends one BoardWait request for the current board, only in READY or BOARDS_DONE and only for
     * a server wait. Replies go to m_WaitPollReply, which schedules the next poll.
     */
    final void WaitPoll() {
        if (this.GetGameState() != GameController.GameState.GS_READY && this.GetGameState() != GameController.GameState.GS_BOARDS_DONE) {
            return;
        }
        Logger.dev("WaitPoll");
        JSONObject playerJson = new JSONObject();

        synchronized (this.m_GameLock) {
            if (!mGame.GetCurrentBoard().HasWait()) {
                return;
            }

            if (!mGame.GetCurrentBoard().GetWait().IsServerWait()) {
                return;
            }

            try {
                String waitId = mGame.GetCurrentBoard().GetWait().GetWaitID();
                String boardId = mGame.GetCurrentBoard().GetBoardID();
                // An empty wait ID is replaced by the one the server cached for this board ID.
                playerJson.put("WaitID", waitId.isEmpty() ? this.mServer.getWaitIDFromCacheByBoardID(boardId) : waitId);
                playerJson.put("BoardID", boardId);
            } catch (JSONException e) {
                Logger.crit("JSONException: " + e.toString());
            }

            // The running flag is set under the lock before sending. It is cleared by the wait
            // reply once the wait is done, by the board-done reply and by StopGame or fakeStopGame.
            this.m_WaitPollRunning = true;
            mGame.TableIDToJSON(playerJson);
        }

        Logger.info(">Tournament: " + this.mService.GetTournamentSelection());
        Logger.info("WaitPoll Board # " + mGame.GetCurrentBoard().toString() + " Session: " + mGame.getSessionID() + " Table:" + mGame.GetTableID() + " CurrentBoard: " + mGame.GetCurrentBoard() + " NextBoard: " + mGame.GetNextBoard());
        Logger.info("WaitPoll json # " + playerJson.toString());
        this.mServer.BoardWait(playerJson, this.m_WaitPollReply);
        Logger.info("WaitPoll Board # " + mGame.GetCurrentBoard().toString() + " Session: " + mGame.getSessionID() + " Table:" + mGame.GetTableID() + " CurrentBoard: " + mGame.GetCurrentBoard() + " NextBoard: " + mGame.GetNextBoard());
    }

    /**
     * The wait is over, so the spinner is asked to eject this board's cards if it is waiting for
     * them.
     */
    final void WaitDone(int BoardNum) {
        Logger.info("Wait done BoardNum " + BoardNum);
        this.OnSpinnerEjectWait(this.GetDealID(BoardNum));
        Logger.info("Tournament: " + this.mService.GetTournamentSelection());
        Logger.info("WaitDone: BoardNum:" + BoardNum);
        Logger.info("WaitDone # " + mGame.GetCurrentBoard().toString() + " Session: " + mGame.getSessionID() + " Table:" + mGame.GetTableID() + " CurrentBoard: " + mGame.GetCurrentBoard() + " NextBoard: " + mGame.GetNextBoard());

    }

    /**
     * Ejects only while the game is READY or BOARDS_DONE. A deal ID that maps to no board is
     * ejected anyway when the spinner state is 516.
     */
    private void OnSpinnerEjectWait(int DealID) {
        if (this.GetGameState() != GameController.GameState.GS_READY && this.GetGameState() != GameController.GameState.GS_BOARDS_DONE) {
            return;
        }

        int BoardNum = this.GetBoardNumberFromDealID(DealID);
        if (BoardNum == 0 && this.mDealer.GetInfo().m_Status.SpinnerState.get() == 516) {
            Logger.warn("Spinner waiting for unknown board!");
            this.mDealer.Eject();
        } else {
            synchronized (this.m_GameLock) {
                Board currentBoard = mGame.GetCurrentBoard();
                if (currentBoard.IsValid() && currentBoard.GetBoardNum() == BoardNum) {
                    // Current board with a wait: ejecting needs the wait to be done and the
                    // spinner state to be 516. Teaching games ask the UI instead of ejecting.
                    if (currentBoard.HasWait()) {
                        if (currentBoard.GetWait().GetStatus().IsWaitDone() && this.mDealer.GetInfo().m_Status.SpinnerState.get() == 516) {
                            if (mGame.tournamentType() == TournamentType.TEACHER) {
                                this.m_EventCallback.onWaitForEject();
                            } else {
                                Logger.info("Spinner eject current board (WAIT) " + BoardNum);
                                this.mDealer.Eject();
                            }
                        }
                    } else {
                        // Current board without a wait: the eject is sent whatever the cached
                        // state is; only the log message differs.
                        if (this.m_CurrentSpinnerInfo.m_Status.SpinnerState.get() == 516) {
                            Logger.info("Spinner eject current board (NO WAIT) " + BoardNum);
                        } else {
                            Logger.info("Spinner eject CANCEL current board " + BoardNum);
                        }

                        this.mDealer.Eject();
                    }
                } else {
                    // Next board: nothing happens while the current board forbids next cards;
                    // otherwise the same wait rule applies to the next board's own wait.
                    if (mGame.GetNextBoard().IsValid() && mGame.GetNextBoard().GetBoardNum() == BoardNum) {
                        if (currentBoard.IsValid() && !currentBoard.GetPermissions().GetAllowNextCards()) {
                            return;
                        }

                        if (mGame.GetNextBoard().HasWait()) {
                            if (mGame.GetNextBoard().GetWait().GetStatus().IsWaitDone() && this.mDealer.GetInfo().m_Status.SpinnerState.get() == 516) {
                                Logger.info("Spinner eject next board (WAIT) " + BoardNum);
                                this.mDealer.Eject();
                            }
                        } else {
                            Logger.info("Spinner eject next board (NO WAIT) " + BoardNum);
                            this.mDealer.Eject();
                        }
                    }

                }
            }
        }
    }

    /**
     * Records which hands were taken from a board waiting in spinner state 515. Each flag passed
     * in as true is stored as not taken, so when all four are true nothing is recorded.
     */
    private void OnSpinnerRemoveCardsWait(int DealID, boolean CWL, boolean CNL, boolean CNR, boolean CWR) {
        if (this.GetGameState() != GameController.GameState.GS_READY && this.GetGameState() != GameController.GameState.GS_BOARDS_DONE) {
            return;
        }

        if (this.mDealer.GetInfo().m_Status.SpinnerState.get() != 515) {
            return;
        }

        if (!CWL || !CNL || !CNR || !CWR) {
            boolean UpdateDisp = false;
            int BoardNum = this.GetBoardNumberFromDealID(DealID);
            if (BoardNum == 0) {
                Logger.warn("Remove cards waiting for unknown board!");
            } else {
                synchronized (this.m_GameLock) {
                    if (mGame.GetCurrentBoard().IsValid() && mGame.GetCurrentBoard().GetBoardNum() == BoardNum) {
                        mGame.GetCurrentBoard().GetState().SetCardsTaken(!CWL, !CNL, !CNR, !CWR);
                    }

                    if (mGame.GetNextBoard().IsValid() && mGame.GetNextBoard().GetBoardNum() == BoardNum) {
                        // The display is refreshed only when the next board gets its first taken
                        // hand, because that changes which board updateSpinnerDisplay shows.
                        UpdateDisp = !mGame.GetNextBoard().GetState().IsAnyCardsTaken();
                        mGame.GetNextBoard().GetState().SetCardsTaken(!CWL, !CNL, !CNR, !CWR);
                    }
                }

                if (UpdateDisp) {
                    this.updateSpinnerDisplay();
                }

            }
        }
    }

    /**
     * Sends the current game state changes to the server with BoardSync. The failed-sync flag is
     * cleared first, and the reply handler sets it again if this send fails too.
     */
    public void GameChangeAction(boolean manualOffline) {
        this.mWasFailedBoardSync = false;
        JSONObject Json = new JSONObject();

        synchronized (this.m_GameLock) {
            Logger.dev("(GP) GameChangeAction Board # " + mGame.GetCurrentBoard().GetBoardNum() + " Changes: " + mGame.GetCurrentBoard().GetState().AnyChanges());
            Logger.info("Tournament: " + this.mService.GetTournamentSelection());
            Logger.info("GameChangeAction Board # " + mGame.GetCurrentBoard().toString() + " Session: " + mGame.getSessionID() + " Table:" + mGame.GetTableID() + " CurrentBoard: " + mGame.GetCurrentBoard() + " NextBoard: " + mGame.GetNextBoard());

            // Teaching games and manual-offline replays always send. Otherwise a device linked as
            // master skips the request when the current board has no changes.
            boolean anychanges = mGame.tournamentType() == TournamentType.TEACHER ? true : manualOffline;

            if (this.mService.isLinkedAsMaster() && mGame.GetCurrentBoard().GetState().AnyChanges() == false && anychanges == false) {
                return;
            }

            Json = mGame.GetGameStateChanges(Json);
            Json = mGame.TableIDToJSON(Json);
        }

        this.mServer.BoardSync(this.addOfflineField(Json), this.m_ReplyUpdateGame);
    }

    /**
     * Batch mode sends OfflineManual true, plain offline mode sends false, and online no field is
     * added. Any error leaves the object as it was.
     */
    private JSONObject addOfflineField(JSONObject json) {
        try {
            if (this.mService.isBatchModeEnabled()) {
                json.put("OfflineManual", true);
            } else if (this.mService.isOfflineMode()) {
                json.put("OfflineManual", false);
            }
        } catch (Throwable e) {
        }

        return json;
    }

    /**
     * After a skipped board is restored, the dealer is reset unless a reset is already running,
     * the display is refreshed 2 seconds later, and the board's server wait is restarted if
     * needed.
     */
    private void undoSkipDoneAction() {
        this.GetBoardNumberFromDealID((int) this.m_CurrentSpinnerInfo.m_Status.CurrentBoardUID.get());
        Logger.info("Tournament: " + this.mService.GetTournamentSelection());
        Logger.info("undoSkipDoneAction Board # " + mGame.GetCurrentBoard().toString() + " Session: " + mGame.getSessionID() + " Table:" + mGame.GetTableID() + " CurrentBoard: " + mGame.GetCurrentBoard() + " NextBoard: " + mGame.GetNextBoard());

        Logger.dev("Spinner reset due to board undo skipped");
        if (!this.mDealer.IsResetInPorgress()) {
            this.mDealer.Reset();
        }

        this.m_Handler.postDelayed(new Runnable() {
            public void run() {
                GameController.this.m_Handler.removeCallbacks(this);
                GameController.this.updateSpinnerDisplay();
            }
        }, 2000L);
        this.CheckForServerWait();
    }

    /**
     * After a skip, a spinner that already holds the new current or next board is left alone. Any
     * other board, or none, resets the dealer and refreshes the display 2 seconds later.
     */
    private void GameBoardSkipDoneAction() {
        int BoardNum = this.GetBoardNumberFromDealID((int) this.m_CurrentSpinnerInfo.m_Status.CurrentBoardUID.get());
        Logger.info("Tournament: " + this.mService.GetTournamentSelection());
        Logger.info("GameBoardSkipDoneAction Board # " + mGame.GetCurrentBoard().toString() + " Session: " + mGame.getSessionID() + " Table:" + mGame.GetTableID() + " CurrentBoard: " + mGame.GetCurrentBoard() + " NextBoard: " + mGame.GetNextBoard());
        this.CheckForServerWait();
        if (BoardNum != 0) {
            synchronized (this.m_GameLock) {
                if (mGame.GetCurrentBoard().IsValid() && mGame.GetCurrentBoard().GetBoardNum() == BoardNum) {
                    Logger.dev("Dealing current board");
                    return;
                }

                if (mGame.GetNextBoard().IsValid() && mGame.GetNextBoard().GetBoardNum() == BoardNum) {
                    Logger.dev("Dealing next board");
                    return;
                }
            }
        }

        Logger.dev("Spinner reset due to board skip");
        if (!this.mDealer.IsResetInPorgress()) {
            this.mDealer.Reset();
        }

        this.m_Handler.postDelayed(new Runnable() {
            public void run() {
                GameController.this.m_Handler.removeCallbacks(this);
                GameController.this.updateSpinnerDisplay();
            }
        }, 2000L);
    }

    /**
     * Sends a seat change for the given board. A reply with a payload is handled like a sync reply
     * with command 1006, so the players-updated event fires.
     */
    private void PlayersChangeAction(String tableID, String boardID, int PN_N, int PN_S, int PN_E, int PN_W) {
        SpinnerServer.CommandCallback ServerCommand = new SpinnerServer.CommandCallback() {
            public void Succeeded(byte[] VarData, int Command) {
                GameController.this.GameCommandSucceeded();
                if (GameController.this.m_EventCallback != null) {
                    GameController.this.m_EventCallback.OnPlayerUpdateDone(true);
                }

                if (VarData.length > 0) {
                    GameController.this.m_ReplyUpdateGame.Succeeded(VarData, 1006);
                }

            }

            public boolean Failed(String VarDesc, String Message) {
                if (GameController.this.m_EventCallback != null) {
                    GameController.this.m_EventCallback.OnPlayerUpdateDone(false);
                }

                if (GameController.this.GameCommandFailed()) {
                    return true;
                }

                GameController.this.SetGameError(GameController.GameError.GE_SYNC_FAILED, Message);
                return false;
            }
        };
        this.mServer.PlayerChange(tableID, boardID, PN_N, PN_S, PN_E, PN_W, ServerCommand);
    }

    /**
     * Periodic server sync, sent only when online, outside batch mode, with no active error and
     * with a table ID.
     */
    private void DoPeriodicServerSync() {
        if (!this.mService.isOfflineMode() && !this.mService.isBatchModeEnabled()) {
            Logger.info("Tournament: " + this.mService.GetTournamentSelection());
            Logger.info("DoPeriodicServerSync");
            SpinnerServer.CommandCallback ServerCommand = new SpinnerServer.CommandCallback() {
                public void Succeeded(byte[] VarData, int Command) {
                    // A 1007 reply that arrives during a game swap is discarded without clearing
                    // the connection problem.
                    if (Command == 1007 && GameController.this.synkPoint) {
                        return;
                    }
                    GameController.this.GameCommandSucceeded();
                    if (VarData.length > 0) {
                        Logger.info("DoPeriodicServerSync after success Vardata: tableId: " + GameController.mGame.GetTableID() + " ; " + SpinnerServer.ByteArray2String(VarData));
                        GameController.this.m_ReplyUpdateGame.Succeeded(VarData, GameController.this.mServer.getServerSyncCommand());
                    }
                }

                // A failure switches the service to offline as well as flagging the connection
                // problem.
                public boolean Failed(String tableId, String message) {
                    Logger.info("DoPeriodicServerSync after failed: tableId:" + tableId + " ; " + message);
                    GameController.this.mService.startOfflineMode(null);
                    if (GameController.this.GameCommandFailed()) {
                        return true;
                    }

                    GameController.this.SetGameError(GameError.GE_SYNC_FAILED, message);
                    return false;
                }
            };
            if (!this.IsGameError() && !mGame.GetTableID().isEmpty()) {
                JSONObject Json = new JSONObject();

                try {
                    Json.put("TableID", mGame.GetTableID());
                } catch (JSONException e) {
                    Logger.crit("JSONException: " + e.toString());
                }

                Logger.info("EXTLOG DoPeriodicServerSync before: " + Json);
                this.mServer.ServerSync(Json, ServerCommand);
            }

        }
    }

    /**
     * Charge-wait check sent by ServerSyncAction. It needs no active error and both a session and
     * a table ID. A non-empty reply is passed on as command 1009.
     */
    private void doPeriodicChargeWait() {
        SpinnerServer.CommandCallback ServerCommand = new SpinnerServer.CommandCallback() {
            public void Succeeded(byte[] VarData, int Command) {
                GameController.this.GameCommandSucceeded();
                if (VarData.length > 0) {
                    GameController.this.m_ReplyUpdateGame.Succeeded(VarData, 1009);
                }

            }

            public boolean Failed(String VarDesc, String Message) {
                if (GameController.this.GameCommandFailed()) {
                    return true;
                }

                GameController.this.SetGameError(GameController.GameError.GE_SYNC_FAILED, Message);
                return false;
            }
        };
        if (!this.IsGameError() && !mGame.GetSessionID().isEmpty() && !mGame.GetTableID().isEmpty()) {
            JSONObject Json = new JSONObject();

            try {
                Json.put("SessionID", mGame.GetSessionID());
                Json.put("TableID", mGame.GetTableID());
            } catch (JSONException e) {
                Logger.crit("JSONException: " + e.toString());
            }

            this.mServer.ServerCheckChargeWait(Json, ServerCommand);
        }

    }

    /**
     * Calls force() on the current board's state and then sends it through GameChangeAction;
     * nothing is sent for an invalid board.
     */
    public void forceBoardSync() {
        synchronized (this.m_GameLock) {
            if (mGame.GetCurrentBoard().IsValid()) {
                Board.BoardState state = mGame.GetCurrentBoard().GetState();
                state.force();
                this.GameChangeAction(false);
            }

        }
    }

    /**
     * Full stop: GS_NO_GAME is announced, the game is reset, the poll flag is cleared, the dealer
     * leaves deal mode, the sync loop is cancelled and offline background work is stopped. The
     * distribution flag is also cleared for the next setup.
     */
    public void StopGame() {
        this.hasDistributionSet = false;
        Logger.info("StopGame " + this.GetGameState().toString());
        this.SetGameState(GameController.GameState.GS_NO_GAME);
        mGame.Reset();
        this.m_WaitPollRunning = false;
        this.mDealer.stopDealMode((short) 0);
        this.mDealer.mBytesToErase = 0L;
        this.stopSync();
        this.mService.stopOfflineModeBackground();
    }

    /**
     * Sets GS_NO_GAME without notifying the callback, unlike SetGameState.
     */
    void resetState() {
        this.m_GameState = GameState.GS_NO_GAME;
    }

    /**
     * Clears the tray round bookkeeping; mPlayedCount and mMove are left as they are.
     */
    void reset() {
        mPlayedBoard = null;
        this.mBoards.clear();
        this.mLastRound = 0;
    }

    /**
     * Lighter stop used before linking to a free table. The game and the poll flag are reset, but
     * the state, the dealer's deal mode and the sync loop stay as they are.
     */
    private void fakeStopGame() {
        this.hasDistributionSet = false;
        mGame.Reset();
        this.m_WaitPollRunning = false;
        this.mDealer.mBytesToErase = 0L;
    }

    public boolean isFirstBoardEjected() {
        return this.mFirstBoardEjected;
    }

    /**
     * True when the current board is board 1; a null board gives false.
     */
    public boolean isFirstBoard() {
        Board board = mGame.GetCurrentBoard();
        return board != null && board.GetBoardNum() == 1;
    }

    /**
     * Once dummy deals have started, inserting a deck removes the cards from the dealer's ports.
     */
    public void onInsertNewDeck() {
        if (mGame != null && mGame.GetDummyDeal() >= 1) {
            this.mDealer.removeCardsFromPorts();
        }

    }

    /**
     * TabletControlled only: the first call in a round stops the current board's wait, and a
     * missing wait is ignored.
     */
    public void startRound() {
        if (mGame.getEjectCardMethod() == EjectCardMethod.TabletControlled) {
            if (!this.mRoundStarted) {
                this.mRoundStarted = true;

                try {
                    mGame.GetCurrentBoard().GetWait().stopWait();
                } catch (Throwable e) {
                }
            }

        }
    }

    /**
     * Copies the movement of the first board, in index order, that has one. It acts only right
     * after a round load, when mPlayedCount is 0.
     */
    public void checkMove() {
        if (this.mPlayedCount == 0 && this.mBoards != null) {
            Iterator iterator = this.mBoards.iterator();

            while (iterator.hasNext()) {
                BoardKey key = (BoardKey) iterator.next();
                if (key != null && key.board != null && key.board.HasMovement()) {
                    this.mMove = key.board.takeMoveCopy();
                    return;
                }
            }

        }
    }

    /**
     * TabletControlled only: a dealt board of a new round clears mRoundStarted so startRound acts
     * again, and any other update stops the current board's wait, ignoring a missing wait.
     */
    public void onUpdateGame() {
        if (mGame.getEjectCardMethod() == EjectCardMethod.TabletControlled) {
            if (this.isNewRound() && mGame.GetCurrentBoard().GetState().GetDealReceipt()) {
                this.mRoundStarted = false;
            } else {
                try {
                    mGame.GetCurrentBoard().GetWait().stopWait();
                } catch (Throwable e) {
                }
            }

        }
    }

    /**
     * Replays work that failed before a mode switch, in this order: the game state, then the
     * previous board's BoardDone, then a pending round or session skip.
     */
    public void onSwitchMode() {
        if (this.mWasFailedBoardDone || this.mWasFailedBoardSync) {
            this.GameChangeAction(true);
        }

        if (this.mWasFailedBoardDone) {
            this.BoardDoneAction(mGame.getPreviousBoardStruct(), true, null);
        }

        if (this.mWasFailedSkipRound) {
            this.skipCurrentRound(null);
        }

        if (this.mWasFailedSkipSession) {
            this.skipCurrentSession();
        }

    }

    /**
     * Restarts the current board's wait when leaving offline mode.
     */
    public void stopOffline() {
        if (mGame != null) {
            Board currentBoard = mGame.GetCurrentBoard();
            if (currentBoard != null && currentBoard.HasWait()) {
                currentBoard.GetWait().startWait();
            }
        }

    }

    /**
     * Makes a board current, attaching a copy of mMove or clearing its move; the server, the game
     * and mPlayedBoard each get their own copy. GameReady is set and the callback fires even for a
     * null board.
     */
    public void onSetBoard(Board board) {
        if (board != null) {
            if (this.mMove != null) {
                board.setMove(this.mMove.takeCopy());
            } else {
                board.setMove(null);
            }

            this.mServer.updateCurrentBoard(board.takeCopy());
            mGame.SetCurrentBoard(board.takeCopy());
            mPlayedBoard = board.takeCopy();
        }

        this.m_UserInfo.GameReady = true;
        this.m_EventCallback.onSetBoard();
    }

    /**
     * Applies the current board again through onSetBoard.
     */
    public void startGame() {
        this.onSetBoard(mGame.GetCurrentBoard());
    }

    public JSONObject generatePlayerList() {
        return this.m_JSInterface.getUpdatedPlayersInfoForRegistration();
    }

    /**
     * Number of boards played, as text.
     */
    public String playedBoardCount() {
        return String.valueOf(mGame.boardsPlayed());
    }

    /**
     * Loads a game for TableID and, when play is true, brings it to GS_READY. bAgain marks a retry
     * during a free-table search, which skips stopping the game and resetting the counter. Returns
     * false only when the search has tried every table.
     */
    boolean StartGameSetup(final boolean play, final IStartNewGameCallback callback, final String TableID, final boolean bAgain, final boolean searchFreeTable) {
        this.hasDistributionSet = false;
        if (this.GetGameState() != GameController.GameState.GS_NO_GAME && !bAgain) {
            Logger.warn("GameState =  " + this.GetGameState().toString());
            this.StopGame();
        }

        if (!bAgain) {
            this.mService.stopOfflineModeBackground();
        }

        this.mFirstBoardEjected = false;
        this.m_GameServerConnectionProblem = false;
        this.m_UIState = GameController.UIState.UI_START;
        this.m_GameError = GameController.GameError.GE_NO_ERROR;
        this.m_GameErrorMessage = "";
        synchronized (this.m_GameLock) {
            mGame.SetTableID(TableID);
        }

        // Each retry counts one table, and going past the table count ends the search. Example:
        // with 3 tables, the fourth retry sets the counter to 4, which resets it to 0 and reports
        // GS_TABLES_DONE.
        if (bAgain && searchFreeTable) {
            ++this.mCounterTable;
            if (this.mCounterTable > this.mService.getNumberOfTables()) {
                this.mCounterTable = 0;
                this.SetGameState(GameController.GameState.GS_TABLES_DONE);
                return false;
            }
        }

        // A first attempt resets the search, announces GS_CONNECTING and, when playing, resets the
        // dealer unless a reset is already running.
        if (!bAgain) {
            this.mCounterTable = 0;
            this.mService.clearUsedTables();
            this.SetGameState(GameController.GameState.GS_CONNECTING);
            if (!this.mDealer.IsResetInPorgress() && play) {
                this.mDealer.Reset();
            }
        }


        SpinnerServer.CommandCallback ServerCommand;
        ServerCommand = new SpinnerServer.CommandCallback() {
            public void Succeeded(byte[] VarData, int Command) {
                GameController.this.GameCommandSucceeded();
                String response = SpinnerServer.ByteArray2String(VarData);
                // Without play, the raw reply is stored in the game cache unless the service uses
                // the offline server.
                if (!play && !GameController.this.mService.isOfflineServer()) {
                    GameController.this.mServer.updateGameCache(response);
                }

                if (!GameController.this.mService.isBatchModeEnabled() && GameController.this.mService.IsServerConnectionOk()) {
                    GameController.this.mService.setBatchModeActivated(false);
                }

                if (GameController.this.mServer instanceof OfflineGameServer) {
                    JSONObject infoJson = new JSONObject();

                    try {
                        infoJson.put("Club", GameController.this.mService.GetClub());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    ((OfflineGameServer) GameController.this.mServer).updateInfoCache(infoJson);
                }

                // The game is reset and rebuilt from the reply under the lock, and a device linked
                // as master marks it to reinitialise the live screen. An unparsable reply returns
                // with the game already reset and no callback.
                boolean bSetted = false;
                synchronized (GameController.this.m_GameLock) {
                    GameController.mGame.Reset();
                    JSONObject gameJson;
                    try {
                        gameJson = new JSONObject(response);
                        if (GameController.this.mService.isLinkedAsMaster()) {
                            gameJson.put("reinitLiveScreen", true);
                        }
                    } catch (JSONException e) {
                        Logger.exception(e);
                        return;
                    }

                    bSetted = GameController.mGame.SetGame(gameJson.toString(), AppConfig.Companion.isDealerVersion());
                    // Any Android error other than success clears the tournament, session and
                    // table selection in the service and stores the cleared settings.
                    if (!GameController.mGame.getAndroidError().equals(AndroidError.SUCCESS)) {
                        GameController.this.SetGameError(GameError.GE_SETGAME_FAILED);
                        GameController.this.mService.SetTournamentSelection("");
                        GameController.this.mService.SetSessionSelection("");
                        GameController.this.mService.SetTableSelection("");
                        GameController.this.mService.SetApplicationSettings();
                    }
                }

                if (bSetted) {
                    GameController.this.mCounterTable = 0;
                    boolean needLoadResult = GameController.this.mServer instanceof OfflineGameServer;
                    int playedBoards = GameController.mGame.boardsPlayed();
                    if (!GameController.this.mService.isBatchModeEnabled()) {
                        // Unless in batch mode, the offline cache is built for this session and
                        // table. Once it is built the reply becomes the cached game, and a cache
                        // that finds all boards played sets GS_BOARDS_DONE.
                        GameController.this.mServer.createCache(playedBoards, GameController.this.mService.GetSessionSelection(), GameController.this.mService.GetTableSelection(), new GameServer.UpdateCacheCallback() {
                            public void onCacheCreated() {
                                GameController.this.mServer.setGameCache(SpinnerServer.ByteArray2String(VarData));
                            }

                            public void onError() {
                            }

                            public void onBoardsArePlayed() {
                                GameController.this.SetGameState(GameState.GS_BOARDS_DONE);
                            }
                        }, false);
                    }

                    // Only an attempt that is still in GS_CONNECTING at reply time goes on to
                    // READY, and the remaining steps run on the handler thread.
                    if (GameController.this.m_GameState == GameState.GS_CONNECTING && play) {
                        GameController.this.m_Handler.post(() -> {
                            GameController.this.mService.resetLastBoardNumber();
                            // The last board number starts at the current board when nothing has
                            // been played, otherwise at boards per round times the current round
                            // plus 1. Example: 4 boards per round in round 3 gives 13.
                            if (GameController.mGame.boardsPlayed() == 0) {
                                GameController.this.mService.updateLastBoardNumber( GameController.mGame.GetCurrentBoard().GetBoardNum());
                            } else {
                                GameController.this.mService.updateLastBoardNumber( GameController.mGame.GetBoards() * GameController.mGame.GetCurrentBoard().GetRound() + 1);
                            }

                            // Past the first board, earlier results are loaded with online use
                            // forced on, and the previous online setting is restored before READY.
                            if (GameController.mGame.GetCurrentBoard().GetBoardNum() > 1) {
                                boolean isGoOnlineForLoadResult = GameController.this.mService.isGameServerOnline();
                                GameController.this.mService.useOnline(true);
                                GameController.this.loadResult(v -> {
                                    GameController.this.mService.useOnline(isGoOnlineForLoadResult);
                                    GameController.this.SetGameState(GameState.GS_READY);
                                    GameController.this.NewGameReady();
                                    PreferencesHelper.get(GameController.this.mService).setTable(TableID);
                                    GameController.this.mService.loadGameInfoIntoLoggers();
                                    if (callback != null) {
                                        callback.onSuccess();
                                    }
                                });
                            } else {
                                GameController.this.SetGameState(GameState.GS_READY);
                                GameController.this.NewGameReady();
                                PreferencesHelper.get(GameController.this.mService).setTable(TableID);
                                GameController.this.mService.loadGameInfoIntoLoggers();
                                if (callback != null) {
                                    callback.onSuccess();
                                }
                            }
                        });
                    }

                    if (!play && callback != null) {
                        callback.onSuccess();
                    }
                } else if (GameController.mGame.boardsPlayed() == GameController.mGame.GetTotalBoards() && searchFreeTable) {
                    if (!GameController.this.mService.linkToFreeTable()) {
                        GameController.this.SetGameState(GameState.GS_TABLES_DONE);
                    } else {
                        GameController.this.fakeStopGame();
                        GameController.this.linkToTable(true);
                    }
                } else if (play) {
                    GameController.this.SetGameState(GameState.GS_BOARDS_DONE);
                } else {
                    GameController.this.SetGameError(GameError.GE_SETGAME_FAILED);
                    if (callback != null) {
                        callback.onFault();
                    }
                }
            }

            public boolean Failed(String VarDesc, String Message) {
                // GameCommandFailed returns true, so the first ten failures return true and are
                // counted, and the eleventh sets GE_GETGAME_FAILED and returns false.
                if (GameController.this.GameCommandFailed() && GameController.this.numOfReplies.get() < 10.0D) {
                    GameController.this.numOfReplies.getAndIncrement();
                    Logger.dev("Command GetGame(4201) #" + VarDesc + ", reply:" + GameController.this.numOfReplies.get());
                    return true;
                }

                GameController.this.SetGameError(GameController.GameError.GE_GETGAME_FAILED, Message);
                return false;
            }
        };

        this.numOfReplies.set(0);
        // An empty cache for the selection is created before the request. Batch mode is switched
        // on when the server connection is OK but the game server has no boards; otherwise only
        // the preference variant is set.
        this.mServer.createCache(0, this.mService.GetSessionSelection(), this.mService.GetTableSelection(), null, false);
        if (this.mService.IsServerConnectionOk() && !this.mServer.hasBoards()) {
            this.mService.setBatchModeActivated(true);
        } else {
            this.mService.setBatchModeActivatedPrefes(true);
        }

        if (this.mService.isBatchModeEnabled()) {
            this.mServer.setUseOnline(false);
        }

        this.mServer.GetGame(true, mGame.TableIDToJSON(new JSONObject()), ServerCommand);
        return true;
    }

    /**
     * Merges past results into the game server when it is online and connected; the callback runs
     * in both cases.
     */
    private void loadResult(SuccessCallback<Void> callback) {
        if (this.mServer.isOnline() && this.mService.IsServerConnectionOk()) {
            this.mService.getPastResults((list) -> {
                this.mServer.addNewResults(list);
                if (callback != null) {
                    callback.success(null);
                }

            });
        } else if (callback != null) {
            callback.success(null);
        }

    }

    /**
     * Status text for the few dealer states shown next to a wait message; any other state gives an
     * empty string.
     */
    private String dealerStateToString(DealerProtocol.t_SpinnerStatus status) {
        switch (status.SpinnerState.get()) {
            case 257:
                return getDealingCardsStatus(status);
            case 271:
                return "Calibration is in process, wait...";
            case 272:
                return "Dealer is checking dealt cards...";
            case 514:
                return "Please insert cards";
            default:
                return "";
        }
    }

    /**
     * Rebuilds the shared m_UserInfo from the game and dealer state and returns that same object.
     * Per-call fields are reset first, then the game state decides which texts and flags apply.
     */
    private UserInfo BuildUserInfo() {
        if( AppConfig.Companion.isDealerVersion() ) {
            this.m_UserInfo.GameReady = false;
        }
        this.m_UserInfo.ForceStart = false;
        this.m_UserInfo.StatusText = "";
        this.m_UserInfo.SpinnerError = 0;
        this.m_UserInfo.AllPass = false;
        this.m_UserInfo.BoardSignal = false;
        this.m_UserInfo.DealPause = false;
        this.m_UserInfo.SimpleError = false;
        this.m_UserInfo.EnableSkipBoard = false;
        this.m_UserInfo.PairSwapNS = false;
        this.m_UserInfo.PairSwapEW = false;
        this.m_UserInfo.ShouldShowBoardResults = false;
        this.m_UserInfo.ShouldShowSessionResults = false;
        this.m_UserInfo.RegisterPlayers = false;
        this.m_UserInfo.EnableContractEntryType = false;
        DealerProtocol.t_SpinnerStatus Status = this.m_CurrentSpinnerInfo.m_Status;
        // Battery charge arrives in promille, and dividing by 10 gives percent; for example, 875
        // gives 87.5%. A lost connection reports 999 and charging state 0 instead.
        float Percentage = (float) Status.PowerInfo.BatteryPromille.get()/10.0F;
        this.m_UserInfo.batteryLevelText = Percentage + "%";
        this.m_UserInfo.batteryLevel = Percentage;
        if (this.m_CurrentSpinnerInfo.isConnectionLost()) {
            this.m_UserInfo.batteryLevel = 999.0F;
            this.m_UserInfo.chargingStatus = 0;
        } else {
            this.m_UserInfo.chargingStatus = (byte) Status.PowerInfo.ChargerState.get();
        }

        this.m_UserInfo.isConnectionLost = this.mDealer.GetInfo().isConnectionLost();
        this.m_UserInfo.isEnterLeadCard = mGame.isEnterLeadCard();
        this.m_UserInfo.isConnected = this.mDealer.GetInfo().IsConnected();
        this.m_UserInfo.trickEnterMethod = mGame.trickMethod();
        this.m_UserInfo.tournamentType = mGame.tournamentType().getValue();
        this.m_UserInfo.dealerLogSize = this.mDealer.getAvailableLogSize();
        this.m_UserInfo.isHistoryBuilding = this.isHistoryBuilding;

        switch (this.m_GameState) {

            case GS_FINISHED:
                this.m_UserInfo.StatusText = "Game done";
                // A finished game on the offline server asks the UI to sync stored boards each
                // time the status is built.
                if (this.mServer instanceof OfflineGameServer) {
                    this.m_EventCallback.onNeedSyncBoards();
                }

                return this.m_UserInfo;
            case GS_ERROR:
                this.m_UserInfo.StatusText = "Game error: " + this.GetGameErrorString();
                return this.m_UserInfo;
            case GS_NO_GAME:
                this.m_UserInfo.StatusText = "No game!";
                return this.m_UserInfo;
            case GS_CONNECTING:
                this.m_UserInfo.StatusText = "Connecting...";
                return this.m_UserInfo;
            default:
                // Dealer builds signal the UI when the next board has been dealt.
                Board next = mGame.GetNextBoard();
                if (next != null && next.IsValid() && next.GetState().GetDealReceipt() && AppConfig.Companion.isDealerVersion()) {
                    this.m_UserInfo.BoardSignal = true;
                }

                this.m_UserInfo.ShouldShowSessionResults = mGame.shouldShowSessionResults();
                this.m_UserInfo.ShouldShowBoardResults = mGame.shouldShowBoardResults();
                Board currentBoard = mGame.GetCurrentBoard();
                if (currentBoard == null) {
                    return this.m_UserInfo;
                }

                if (currentBoard.IsValid() && currentBoard.GetState().IsAllPassBidding()) {
                    this.m_UserInfo.AllPass = true;
                }

                // On dealer builds, skipping is allowed unless an unfinished server wait is
                // running, and it is blocked when the current board is not last and the next board
                // is not valid yet. Other builds always allow it.
                if (AppConfig.Companion.isDealerVersion()) {
                    this.m_UserInfo.EnableSkipBoard = !currentBoard.HasWait() || !currentBoard.GetWait().IsServerWait() || currentBoard.GetWait().GetStatus().IsWaitDone();
                    if (!this.IsLastBoard(currentBoard) && next != null && !next.IsValid()) {
                        this.m_UserInfo.EnableSkipBoard = false;
                    }
                } else {
                    this.m_UserInfo.EnableSkipBoard = true;
                }

                if (currentBoard.IsValid()) {
                    this.m_UserInfo.RegisterPlayers = true;
                    this.m_UserInfo.PairSwapNS = currentBoard.GetPermissions().GetPlayerSwapNS();
                    this.m_UserInfo.PairSwapEW = currentBoard.GetPermissions().GetPlayerSwapEW();
                    this.m_UserInfo.EnableContractEntryType = currentBoard.GetPermissions().GetContractEntryType() == 2;
                    // The current score is recomputed on every status build.
                    ScoreMeasurer measurer = new ScoreMeasurer();
                    mGame.setScore(measurer.getResult(currentBoard), measurer.wasError);
                }

                synchronized (this.mDealerInfoLock) {
                    this.m_UserInfo.SpinnerError = this.m_CurrentSpinnerInfo.m_Status.Errorcode.get();
                    this.m_UserInfo.DealPause = (this.m_CurrentSpinnerInfo.m_Status.Flags.get() & 256L) != 0L;
                }

                // A dealer error ends the status build. The UI gets onDealError, and a board that
                // is started but not approved keeps GameReady set.
                if (this.m_UserInfo.SpinnerError != 0) {
                    this.m_UserInfo.SimpleError = false;
                    this.m_EventCallback.onDealError(this.m_UserInfo.SpinnerError);
                    if (this.m_GameState == GameState.GS_READY && currentBoard.IsValid()
                            && currentBoard.GetState().GetStarted() && !currentBoard.GetState().GetApproved()) {
                        this.m_UserInfo.GameReady = true;
                    }

                    return this.m_UserInfo;
                }

                int CurrState;
                synchronized (this.mDealerInfoLock) {
                    CurrState = this.m_CurrentSpinnerInfo.m_Status.SpinnerState.get();
                }

                // Once all boards are done, only the dealer's state is reported, and history
                // building is flagged. State 514 asks to remove cards once dummy deals have
                // started and to insert cards before that.
                if (this.m_GameState == GameState.GS_BOARDS_DONE) {
                    this.m_UserInfo.isHistoryBuilding = true;
                    switch (CurrState) {
                        case 256:
                        case 262:
                        case 263:
                        case 517:
                            this.m_UserInfo.StatusText = "Dealer busy, wait...";
                            break;
                        case 257:
                            this.m_UserInfo.StatusText = "Dealer reading cards, wait...";
                            break;
                        case 265:
                            this.m_UserInfo.StatusText = "Dealer in test mode!";
                            break;
                        case 1032:
                            this.m_UserInfo.StatusText = "Dealer suspended due to error";
                            break;
                        case 2068:
                            this.m_UserInfo.StatusText = SpinnerInfo.BATTERY_IS_LOW_STR + SpinnerInfo.BATTERY_IS_LOW_DEALER_ACTIONS_STR;
                            break;
                        case 271:
                            this.m_UserInfo.StatusText = "Calibration is in process, wait...";
                            break;
                        case 272:
                            this.m_UserInfo.StatusText = "Dealer is checking dealt cards...";
                            break;
                        case 514:
                            if ( mGame.GetDummyDeal() >= 1) {
                                this.m_UserInfo.StatusText = "Please remove cards";
                            } else {
                                this.m_UserInfo.StatusText = "Please insert cards";
                            }
                            break;
                        case 515:
                            this.m_UserInfo.StatusText = "Please remove cards";
                            break;
                        case 516:
                            this.m_UserInfo.StatusText = "Dealer waiting...";
                            break;
                        default:
                            break;
                    }

                    return this.m_UserInfo;
                }

                // Dealer builds with an unfinished server wait show the wait text. Start-of-round
                // waits, batch or offline mode and tray builds all treat the dealer state as 517,
                // which falls through to the wait-text branch.
                if (AppConfig.Companion.isDealerVersion() && currentBoard.HasWait()) {
                    if (currentBoard.GetWait().IsServerWait() && !currentBoard.GetWait().GetStatus().IsWaitDone()) {
                        if (this.m_UserInfo.waitStartRound || this.mService.isBatchModeEnabled() || this.mService.isOfflineMode()) {
                            CurrState = 517;
                        }
                        if (AppConfig.Companion.isTrayVersion()) {
                            CurrState = 517;
                        }

                        switch (CurrState) {
                            case 257:
                                this.m_UserInfo.StatusText = this.getDealingCardsStatus(Status);
                                break;
                            case 514:
                                this.m_UserInfo.StatusText = "Please insert cards";
                                break;
                            case 271:
                                this.m_UserInfo.StatusText = "Calibration is in process, wait...";
                                break;
                            case 272:
                                this.m_UserInfo.StatusText = "Dealer is checking dealt cards...";
                                break;
                            default:
                                String WaitText = currentBoard.GetWait().GetStatus().GetInfoText();
                                // Online, the wait text is shown unless the eject method is
                                // TabletControlled, and any dealer state text is appended.
                                if (!this.mService.isBatchModeEnabled() && !this.mService.isOfflineMode()) {
                                    String StateText = this.dealerStateToString(Status);
                                    this.m_UserInfo.StatusText = "";
                                    if (mGame.getEjectCardMethod() != EjectCardMethod.TabletControlled) {
                                        this.m_UserInfo.StatusText = WaitText;
                                    }

                                    if (!StateText.isEmpty()) {
                                        this.m_UserInfo.StatusText = this.m_UserInfo.StatusText + "<br>" + StateText + "</br>";
                                    }
                                } else {
                                    // Offline or in batch mode, methods that eject automatically
                                    // for this board stop the wait and set eject-for-all-rounds,
                                    // which blanks the wait text. Team games get a warning for the
                                    // other methods, and the dealing progress is appended.
                                    EjectCardMethod ejectCardMethod = mGame.getEjectCardMethod();
                                    if (ejectCardMethod == EjectCardMethod.AllRoundsAuto
                                            || ejectCardMethod == EjectCardMethod.NotFirstRoundAuto && !this.isFirstBoard()
                                            || ejectCardMethod == EjectCardMethod.FirstRoundAuto && !this.mFirstBoardEjected && this.isFirstBoard()) {
                                        mGame.GetCurrentBoard().GetWait().stopWait();
                                        this.mServer.setCardEjectOption(CardEjectOption.EjectForAllRounds);
                                        WaitText = "";
                                    }

                                    this.m_UserInfo.StatusText = "";
                                    if (ejectCardMethod != EjectCardMethod.AllRoundsAuto && mGame.isTeam()) {
                                        this.m_UserInfo.StatusText = WaitText + "<br>Warning<br>Team doesn't support offline control eject cards<br>";
                                    }

                                    this.m_UserInfo.StatusText += this.getDealingCardsStatus(Status);
                                }

                                // waitStartRound is worked out from the wait text, and on the next
                                // build it forces state 517.
                                this.m_UserInfo.waitStartRound = WaitText.equals("Wait for game start") || WaitText.contains("Wait for start of round");
                                break;
                        }

                        return this.m_UserInfo;
                    }

                    this.m_UserInfo.waitStartRound = false;
                }

                // A started board is ready to play. A dealt but unstarted board also sets
                // ForceStart while the UI is on the start page.
                if (currentBoard.GetState().GetStarted()) {
                    this.m_UserInfo.StatusText = "Start playing";
                    this.m_UserInfo.GameReady = true;
                    return this.m_UserInfo;
                } else if (currentBoard.GetState().GetDealReceipt()) {
                    this.m_UserInfo.StatusText = "Start playing";
                    this.m_UserInfo.GameReady = true;
                    if (this.m_UIState == UIState.UI_START) {
                        this.m_UserInfo.ForceStart = true;
                    }

                    return this.m_UserInfo;
                }

                if (AppConfig.Companion.isDealerVersion()) {
                    switch (CurrState) {
                        case 257:
                            this.m_UserInfo.StatusText = this.getDealingCardsStatus(Status);
                            break;
                        case 265:
                            this.m_UserInfo.StatusText = "Dealer in test mode!";
                            break;
                        case 1032:
                            this.m_UserInfo.StatusText = "Dealer suspended due to error";
                            break;
                        case 2068:
                            this.m_UserInfo.StatusText = SpinnerInfo.BATTERY_IS_LOW_STR + SpinnerInfo.BATTERY_IS_LOW_DEALER_ACTIONS_STR;
                            break;
                        case 271:
                            this.m_UserInfo.StatusText = "Calibration is in process, wait...";
                            break;
                        case 272:
                            this.m_UserInfo.StatusText = "Dealer is checking dealt cards...";
                            break;
                        case 514:
                            this.m_UserInfo.StatusText = "Please insert cards";
                            break;
                        case 515:
                        case 516:
                            this.m_UserInfo.StatusText = "Please take cards";
                            break;
                        case 256:
                        case 262:
                        case 263:
                        case 517:
                            // the status flags tell which eject port is still open
                            long Flags = Status.Flags.get();
                            boolean bWest = (128L & Flags) != 0L;
                            boolean bEast = (32L & Flags) != 0L;
                            boolean bSouth = (64L & Flags) != 0L;
                            boolean bNorth = (Flags & 16L) != 0L;
                            // Busy text unless state 517 has a port flag set; the first set port
                            // in the order North, South, West, East is named. Example: flags 64
                            // and 128 in state 517 give "South is not closed".
                            if (!bWest && !bEast && !bSouth && !bNorth || CurrState != 517) {
                                this.m_UserInfo.StatusText = "Dealer busy, wait...";
                            } else {
                                String side = bNorth ? "North" : (bSouth ? "South" : (bWest ? "West" : "East"));
                                this.m_UserInfo.StatusText = side + " is not closed";
                            }
                            break;
                        default:
                            break;
                    }
                }

                return this.m_UserInfo;
        }
    }

    public boolean isNewRound() {
        return mGame.isNewRound();
    }

    /**
     * Empty while no card has been dealt; otherwise an HTML snippet with the progress value.
     */
    @NonNull
    private String getDealingCardsStatus(DealerProtocol.t_SpinnerStatus status) {
        if (status.DealProgress.get() == 0) {
            return "";
        }
        return "Dealing cards, wait...<br/>" +
                "<span class='dealing-progress-text'>Have just dealt card " + status.DealProgress + "</span>";
    }

    /**
     * Writes the game state and the fields of both boards to the developer log; any exception is
     * logged instead of thrown.
     */
    void LogDump() {
        try {
            Logger.dev("--- GAME LOG DUMP ---");
            Logger.dev("GameState: " + this.GetGameState());
            Logger.dev("GameError: " + this.GetGameError());
            Logger.dev("GameErrorStr: " + this.getGameErrorMessage());
            Logger.dev("UIState: " + this.m_UIState);
            synchronized (this.m_GameLock) {
                Logger.dev("SessionID: " + mGame.GetSessionID());
                Logger.dev("TableID: " + mGame.GetTableID());
                Logger.dev("Rounds: " + mGame.GetRounds());
                Logger.dev("Boards: " + mGame.GetBoards());
                Logger.dev("Done: " + mGame.GetDone());
                Logger.dev("Started: " + mGame.GetStarted());
                Logger.dev("TotalBoards: " + mGame.GetTotalBoards());
                Logger.dev("CB.Valid: " + mGame.GetCurrentBoard().IsValid());
                Logger.dev("CB.Round: " + mGame.GetCurrentBoard().GetRound());
                Logger.dev("CB.Board: " + mGame.GetCurrentBoard().GetBoard());
                Logger.dev("CB.BoardNum: " + mGame.GetCurrentBoard().GetBoardNum());
                Logger.dev("CB.State.Started: " + mGame.GetCurrentBoard().GetState().GetStarted());
                Logger.dev("CB.State.Approved: " + mGame.GetCurrentBoard().GetState().GetApproved());
                Logger.dev("CB.State.MoveApproved: " + mGame.GetCurrentBoard().GetState().GetMovementApproved());
                Logger.dev("CB.State.BiddingStr: " + mGame.GetCurrentBoard().GetState().GetBiddingStr());
                Logger.dev("CB.State.Tricks: " + mGame.GetCurrentBoard().GetState().GetNumberOfTricks());
                Logger.dev("CB.State.OpeningLead: " + mGame.GetCurrentBoard().GetState().GetOpeningLead());
                Logger.dev("CB.State.Contract: " + mGame.GetCurrentBoard().GetState().GetContract());
                Logger.dev("CB.State.DealReceipt: " + mGame.GetCurrentBoard().GetState().GetDealReceipt());
                Logger.dev("CB.State.AnyCardsTaken: " + mGame.GetCurrentBoard().GetState().IsAnyCardsTaken());
                Logger.dev("NB.Valid: " + mGame.GetNextBoard().IsValid());
                Logger.dev("NB.Round: " + mGame.GetNextBoard().GetRound());
                Logger.dev("NB.Board: " + mGame.GetNextBoard().GetBoard());
                Logger.dev("NB.BoardNum: " + mGame.GetNextBoard().GetBoardNum());
                Logger.dev("NB.State.Started: " + mGame.GetNextBoard().GetState().GetStarted());
                Logger.dev("NB.State.Approved: " + mGame.GetNextBoard().GetState().GetApproved());
                Logger.dev("NB.State.MoveApproved: " + mGame.GetNextBoard().GetState().GetMovementApproved());
                Logger.dev("NB.State.BiddingStr: " + mGame.GetNextBoard().GetState().GetBiddingStr());
                Logger.dev("NB.State.Tricks: " + mGame.GetNextBoard().GetState().GetNumberOfTricks());
                Logger.dev("NB.State.OpeningLead: " + mGame.GetNextBoard().GetState().GetOpeningLead());
                Logger.dev("NB.State.Contract: " + mGame.GetNextBoard().GetState().GetContract());
                Logger.dev("NB.State.DealReceipt: " + mGame.GetNextBoard().GetState().GetDealReceipt());
                Logger.dev("NB.State.AnyCardsTaken: " + mGame.GetNextBoard().GetState().IsAnyCardsTaken());
            }
        } catch (Exception e) {
            Logger.crit(e.toString());
        }

    }

    /**
     * Clears the connection problem and fires OnConnectionStateChange(false), but only on the
     * change from a problem to no problem.
     */
    final void GameCommandSucceeded() {
        if (this.m_GameServerConnectionProblem) {
            Logger.info("Game server problem resolved");
            this.m_GameServerConnectionProblem = false;
            if (this.m_EventCallback != null) {
                this.m_EventCallback.OnConnectionStateChange(false);
            }
        }

    }

    /**
     * Marks the connection problem, fires OnConnectionStateChange(true) on every failure and
     * always returns true; the reply handlers return this value from Failed.
     */
    public boolean GameCommandFailed() {
        if (!this.m_GameServerConnectionProblem) {
            Logger.info("Game server problem started");
            this.m_GameServerConnectionProblem = true;
        }

        if (this.m_EventCallback != null) {
            this.m_EventCallback.OnConnectionStateChange(true);
        }

        return true;
    }

    /**
     * Short status for the UI, built under the game lock after refreshing m_UserInfo; returns null
     * if the JSON fails.
     */
    JSONObject BuildGameStatusJSON() {
        JSONObject jObj = new JSONObject();

        try {
            synchronized (this.m_GameLock) {
                this.BuildUserInfo();

                jObj.put("reinitLiveScreen", mGame.isReinitLiveScreen());
                jObj.put("GameState", this.m_GameState.toString());
                jObj.put("TableID", mGame.GetTableID());
                jObj.put("UIState", this.m_UIState.toString());
                jObj.put("BoardID", mGame.GetCurrentBoard().GetBoardID());
                jObj.put("Dealt", mGame.GetCurrentBoard().GetState().GetDealReceipt());
                jObj.put("DealtNext", mGame.GetNextBoard().GetState().GetDealReceipt());
                jObj.put("UserText", this.m_UserInfo.StatusText);
                jObj.put("batteryLevelText", this.m_UserInfo.batteryLevelText);
                jObj.put("batteryLevel", this.m_UserInfo.batteryLevel);
                jObj.put("chargingStatus", this.m_UserInfo.chargingStatus);
                jObj.put("enterLeadCard", this.m_UserInfo.isEnterLeadCard);
                return jObj;
            }
        } catch (JSONException e) {
            Logger.crit("JSONException: " + e.toString());
            return null;
        }
    }

    public UIState getUIState() {
        return this.m_UIState;
    }

    public JSInterface getJSInterface() {
        return this.m_JSInterface;
    }

    public Spinner getDealer() {
        return this.mDealer;
    }

    /**
     * Returns the loaded game when it already has a table; otherwise fetches it for tableID. When
     * SetGame rejects the reply, neither callback method is called.
     */
    void getGame(final boolean play, String tableID, final Callback callback) {
        if (mGame.GetTable() != null && !mGame.GetTable().isEmpty()) {
            if (callback != null) {
                callback.success(mGame);
            }
        } else {
            mGame.SetTableID(tableID);
            this.mServer.GetGame(play, mGame.TableIDToJSON(new JSONObject()), new SpinnerServer.CommandCallback() {
                public void Succeeded(byte[] VarData, int Command) {
                    if (GameController.mGame.SetGame(SpinnerServer.ByteArray2String(VarData), AppConfig.Companion.isDealerVersion()) && callback != null) {
                        callback.success(GameController.mGame);
                    }

                }

                public boolean Failed(String VarDesc, String Message) {
                    if (callback != null) {
                        callback.error(Message);
                    }

                    return false;
                }
            });
        }
    }

    public Game getCurrentGame() {
        return mGame;
    }

    /**
     * Asks the server to skip the rest of the round. On success the game is updated from the reply
     * and the UI returns to the start page; a reply with a CB entry runs the skip-done handling,
     * and one without it finishes the game.
     */
    public void skipCurrentRound(SuccessCallback<Boolean> callback) {
        this.mServer.skipRestInTheRound(mGame.GetCurrentBoard().GetRound(), mGame.GetTableID(), (object) -> {
            this.mWasFailedSkipRound = false;
            mGame.update(object.toString(), 0, false, AppConfig.Companion.isDealerVersion());
            this.m_UIState = UIState.UI_START;
            this.m_EventCallback.onPageChanged();
            this.onUpdateGame();
            if (object.has("CB")) {
                this.GameBoardSkipDoneAction();
            } else {
                this.DummyDealsComplete();
            }

            mGame.setSkippedBoard(false);
            callback.success(true);
        }, (e) -> {
            Logger.crash(e);
            if (this.mService.isUseOnlyOnline()) {
                callback.success(false);
                this.GameCommandFailed();
            } else {
                this.mService.startOfflineMode(() -> {
                    this.skipCurrentRound(callback);
                });
            }

        });
    }

    /**
     * Skips the rest of the session and finishes the game. A failure sets mWasFailedSkipSession,
     * which onSwitchMode reads to retry, and the offline path also retries once offline mode is
     * on.
     */
    public void skipCurrentSession() {
        this.mServer.skipRestInTheSession(mGame.GetTableID(), object -> {
            this.mWasFailedSkipSession = false;
            this.m_UIState = UIState.UI_START;
            this.m_EventCallback.onPageChanged();
            mGame.setSkippedBoard(false);
            this.DummyDealsComplete();
        }, e -> {
            this.mWasFailedSkipSession = true;
            Logger.crash(e);
            if (this.mService.isUseOnlyOnline()) {
                this.GameCommandFailed();
            } else {
                this.mService.startOfflineMode(() -> {
                    this.skipCurrentSession();
                });
            }

        });
    }

    /**
     * Restores the previously skipped board from the server reply, then resets the dealer through
     * undoSkipDoneAction; failures are only logged.
     */
    public void undoSkipBoard() {
        this.mServer.undoSkipBoard(mGame.getPreviousBoardId(), mGame.GetTableID(), object -> {
            mGame.setSkippedBoard(false);
            // The skipped board comes back as CB; while it is the previous board, update takes it for a stale reply.
            mGame.setPreviousBoardStruct(new Board());
            mGame.update(object.toString(), 0, false, AppConfig.Companion.isDealerVersion());
            this.onUpdateGame();
            this.undoSkipDoneAction();
        }, Logger::crash);
    }

    public TeachingInteractor getTeachInteractor() {
        return this.teachInteractor;
    }

    public void setTeachInteractor(TeachingInteractor interactor) {
        this.teachInteractor = interactor;
    }

    public void requestFinalShowFinalResults() {
        this.m_EventCallback.onRequestShowFinalResults();
        this.m_JSInterface.showFinalResults();
    }

    /**
     * Short eject code for the UI. Offline it depends on the offline server's eject setting and is
     * empty when none is set; online it follows the game's eject method and is empty for any
     * method not listed.
     */
    public String getEjectCode(boolean isOffline) {
        if (isOffline) {
            if (this.mServer instanceof OfflineGameServer && ((OfflineGameServer) this.mServer).isSetEjectOption()) {
                return ((OfflineGameServer) this.mServer).isManualEject() ? "TM" : "TA";
            }
        } else {
            switch (mGame.getEjectCardMethod()) {

                case ManualAtLiveScreen:
                    return "CM";
                case AllRoundsAuto:
                    return "CA";
                case FirstRoundAuto:
                    return "CAM";
                case NotFirstRoundAuto:
                    return "CMA";
                case TabletControlled:
                    return "CT";
            }
        }

        return "";
    }

    public void handleFinal() {
        this.m_JSInterface.showFinalResults();
    }

    public GameServer getGameServer() {
        return this.mServer;
    }

    /**
     * Ignored once the dummy deals are complete.
     */
    public void setHistoryBuilding(boolean historyBuilding) {
        if (!mGame.IsDummyDealComplete()) {
            this.isHistoryBuilding = historyBuilding;
        }
    }

    /**
     * Makes the status read 514 at once. OnInfoChanged keeps it there while the dealer reports
     * 271, and clears isBusy on any other state.
     */
    public void setBusy() {
        this.m_CurrentSpinnerInfo.m_Status.SpinnerState.set(514);
        this.isBusy = true;
    }

    /**
     * Linear search of the round for a board number; null when it is absent.
     */
    private BoardKey findBoardKeyByBoardNumber(final int number) {
        Iterator iterator = this.mBoards.iterator();

        BoardKey key;
        do {
            if (!iterator.hasNext()) {
                return null;
            }

            key = (BoardKey) iterator.next();
        } while (key.board.GetBoardNum() != number);

        return key;
    }

    /**
     * First unplayed board in index order, or null when all are played.
     */
    private BoardKey findBoardKeyFirstNotPlayed() {
        Iterator iterator = this.mBoards.iterator();

        BoardKey key;
        do {
            if (!iterator.hasNext()) {
                return null;
            }

            key = (BoardKey) iterator.next();
        } while (key.isPlayed);

        return key;
    }

    public interface HasSkippedBoardCallback {
        void onChecked(boolean successful);
    }

    interface BoardDoneCallback {
        void onDone();
    }

    /**
     * Entry points for the web UI. Its methods change m_UIState under the game lock and hand
     * server work to the handler through the Signal methods.
     */
    public class JSInterface {
        JSInterface() {
        }

        /**
         * Maps the UI state to a page name, returning an empty string when it equals oldPage. A
         * contract entry permission of 2 defers to the board state's own value; a state value of
         * 2, or an unknown value, falls back to bidding.
         */
        String GetGamePage(String oldPage) {
            String newPage = "";
            synchronized (GameController.this.m_GameLock) {
                switch (GameController.this.m_UIState) {
                    case UI_EDIT_BIDDING:
                    case UI_BIDDING:
                        int tmpInt = GameController.mGame.GetCurrentBoard().GetPermissions().GetContractEntryType();
                        if (tmpInt == 2) {
                            tmpInt = GameController.mGame.GetCurrentBoard().GetState().GetContractEntryType();
                        }
                        switch (tmpInt) {
                            case 0:
                                newPage = "page-bidding";
                                break;
                            case 1:
                                newPage = "page-contract";
                                break;
                            case 2:
                                Logger.crit("ContractEntryType error");
                                newPage = "page-bidding";
                                break;
                            default:
                                Logger.crit("Unknown ContractEntryType");
                                newPage = "page-bidding";
                        }
                        break;
                    case UI_START:
                        newPage = "page-start";
                        break;
                    case UI_EDIT_LEAD:
                    case UI_LEAD:
                        if (!GameController.mGame.isEnterLeadCard() && !GameController.mGame.teachingConfig().getEnterOpeningLead()) {
                            newPage = getTricksPage();
                        } else {
                            newPage = "page-openinglead";
                        }
                        break;
                    case UI_EDIT_TRICKS:
                    case UI_TRICKS:
                        newPage = getTricksPage();
                        break;
                    case UI_APPROVE:
                        newPage = "page-approve-board";
                        break;
                    case UI_CONTRACT:
                        newPage = "page-final-contract";
                        break;
                }
            }

            if (oldPage != null && oldPage.equals(newPage)) {
                Logger.dev("No page change!");
                return "";
            }
            Logger.dev("(GP) NewPage: " + newPage);
            return newPage;
        }

        @NonNull
        String getTricksPage() {
            return GameController.mGame.trickMethod() == 1
                    ? "page-numberoftricks" : "page-numberoftricks-alt";
        }

        /**
         * Stores the bidding and contract and moves to the next page. A teaching game may stop
         * first: once per board to show bidding comments (config V4 to V7), then once to offer
         * overruling the final bid. In both cases nothing is stored yet.
         */
        void NewBidding(String BiddingStr, String ContractStr) {
            synchronized (GameController.this.m_GameLock) {
                TeachingServerOption version = GameController.mGame.teachingConfig().version();
                boolean shouldCheckComments = version == TeachingServerOption.V4 || version == TeachingServerOption.V5
                        || version == TeachingServerOption.V6 || version == TeachingServerOption.V7;
                boolean isTeacher = GameController.this.getTournamentType() == TournamentType.TEACHER;
                boolean hasShownDialog = GameController.mGame.GetCurrentBoard().shownBiddingComments();
                TeachingDataResponse teachData = GameController.mGame.teachingData();
                if (isTeacher && shouldCheckComments && !hasShownDialog && !teachData.getCommentBidding().isEmpty()) {
                    GameController.this.m_EventCallback.onBidDoneButNotAcceptedYet();
                    GameController.mGame.GetCurrentBoard().setShownBiddingComment(true);
                    return;
                }

                hasShownDialog = GameController.mGame.GetCurrentBoard().isShownOverridingFinalBid();
                if (isTeacher
                        && GameController.mGame.teachingConfig().getOverruleFinalBid()
                        && !hasShownDialog
                        && !teachData.getFinalBid().isEmpty()) {
                    GameController.mGame.GetCurrentBoard().setShownOverridingFinalBid(true);
                    GameController.mGame.GetCurrentBoard().setNotApprovedBidStr(BiddingStr);
                    GameController.mGame.GetCurrentBoard().setNotApprovedContract(ContractStr);
                    GameController.this.m_EventCallback.onBidDoneButCanBeOverridden();
                    return;
                }

                Board.BoardState state = GameController.mGame.GetCurrentBoard().GetState();
                boolean bDeclared = false;
                if (state.GetApproved() || !state.GetStarted()) {
                    Logger.warn("Board error");
                }

                if (!state.GetBiddingStr().isEmpty()
                        && state.GetBiddingStr().compareTo(BiddingStr) != 0) {
                    Logger.info("BiddingStr changed");
                }

                if (!state.GetContract().isEmpty()
                        && state.GetContract().compareTo(ContractStr) != 0) {
                    Logger.info("Contract changed");
                }

                // Each changed value is stored and resets the score, and only a change triggers a
                // sync.
                if (BiddingStr.compareTo(state.GetBiddingStr()) != 0) {
                    state.SetBiddingStr(BiddingStr);
                    bDeclared = true;
                    GameController.mGame.resetScore();
                } else {
                    Logger.dev("No change to BiddingStr");
                }

                if (ContractStr.compareTo(state.GetContract()) != 0) {
                    state.SetContract(ContractStr);
                    bDeclared = true;
                    GameController.mGame.resetScore();
                } else {
                    Logger.dev("No change to Contract");
                }

                // From bidding: all pass goes to approve, lead entry to the lead page, and
                // anything else to tricks. From editing: approve, unless the lead or the trick
                // count is still missing. Any other state is logged and moved to the lead page.
                if (GameController.this.m_UIState == UIState.UI_BIDDING) {
                    if (state.IsAllPassBidding()) {
                        Logger.dev("All PASS");
                        GameController.this.m_UIState = UIState.UI_APPROVE;
                    } else if (GameController.mGame.isEnterLeadCard()) {
                        GameController.this.m_UIState = UIState.UI_LEAD;
                    } else {
                        GameController.this.m_UIState = UIState.UI_TRICKS;
                    }
                } else if (GameController.this.m_UIState == UIState.UI_EDIT_BIDDING) {
                    GameController.this.m_UIState = UIState.UI_APPROVE;
                    if (!state.IsAllPassBidding()) {
                        if (!state.IsOpeningLeadSet()) {
                            GameController.this.m_UIState = UIState.UI_LEAD;
                        } else if (!state.IsNumberOfTricksSet()) {
                            GameController.this.m_UIState = UIState.UI_TRICKS;
                        }
                    }
                } else {
                    Logger.crit("m_UIState error " + GameController.this.m_UIState.toString());
                    GameController.this.m_UIState = UIState.UI_LEAD;
                }

                if (bDeclared) {
                    this.SignalGameChange();
                }
            }
        }

        /**
         * Final step of approval: the UI is told, the board is signalled done, and a teaching game
         * on its last board is finished through the interactor.
         */
        public void FinalApproveBoard() {
            GameController.this.m_EventCallback.onBoardAccepted();
            this.SignalBoardDone(null);
            boolean isLast = GameController.this.isCurrentBoardLast() || GameController.this.IsLastTeachingBoard(GameController.mGame.GetCurrentBoard());
            if (GameController.this.getTournamentType() == TournamentType.TEACHER && isLast && GameController.this.teachInteractor != null) {
                GameController.this.teachInteractor.finishTeachingGame();
            }

        }

        /**
         * Approves the board even when it was not started or was already approved, logging the
         * mismatch. Non-teaching games go to the contract page and teaching games back to start;
         * the partial bid is cleared before finishing.
         */
        void NewApproveBoard() {
            synchronized (GameController.this.m_GameLock) {
                if (!GameController.mGame.GetCurrentBoard().GetState().GetApproved() && GameController.mGame.GetCurrentBoard().GetState().GetStarted()) {
                    GameController.mGame.GetCurrentBoard().GetState().SetApproved(true);
                } else {
                    Logger.warn("Board error");
                    GameController.mGame.GetCurrentBoard().GetState().SetApproved(true);
                }

                if (GameController.this.m_UIState != UIState.UI_APPROVE) {
                    Logger.crit("m_UIState error " + GameController.this.m_UIState.toString());
                }

                if (GameController.this.getTournamentType() != TournamentType.TEACHER) {
                    GameController.this.m_UIState = UIState.UI_CONTRACT;
                } else {
                    GameController.this.m_UIState = UIState.UI_START;
                }

                Logger.info("EXTLOG NewApproveBoard: Curr board = " + GameController.mGame.GetCurrentBoard() + " ; Next board = " + GameController.mGame.GetNextBoard());
                GameController.mGame.setPartialBidStr("");
                GameController.mGame.GetCurrentBoard().GetState().setBidPart("");
                GameController.mGame.GetCurrentBoard().GetState().SetHandRecord(true);
                this.FinalApproveBoard();
            }
        }

        /**
         * Returns to the start page without approving the board and clears the partial bid.
         */
        public void showApproveNext() {
            synchronized (GameController.this.m_GameLock) {
                if (GameController.mGame.GetCurrentBoard().GetState().GetApproved() || !GameController.mGame.GetCurrentBoard().GetState().GetStarted()) {
                    Logger.warn("Board error");
                }

                if (GameController.this.m_UIState != UIState.UI_APPROVE) {
                    Logger.crit("m_UIState error " + GameController.this.m_UIState.toString());
                }

                GameController.this.m_UIState = UIState.UI_START;

                GameController.mGame.setPartialBidStr("");
                GameController.mGame.GetCurrentBoard().GetState().setBidPart("");
            }
        }

        public boolean isCBLast() {
            return GameController.this.isCurrentBoardLast();
        }

        /**
         * Records a board as not played by setting started, approved and not played, then signals
         * it done. Once the server confirms, the skip-done handling is queued and the game is
         * marked as having a skipped board.
         */
        public void NewNotPlayed() {
            synchronized (GameController.this.m_GameLock) {
                Logger.dev("Board NOT PLAYED");
                GameController.mGame.GetCurrentBoard().GetState().SetStarted(true);
                GameController.mGame.GetCurrentBoard().GetState().SetApproved(true);
                GameController.mGame.GetCurrentBoard().GetState().SetNotPlayed(true);
                GameController.this.m_UIState=UIState.UI_START;
                if (GameController.this.m_EventCallback != null) {
                    GameController.this.m_EventCallback.onPageChanged();
                }

                this.SignalBoardDone(() -> {
                    this.SignalBoardSkipDone();
                    GameController.mGame.setSkippedBoard(true);

                });
            }
        }

        /**
         * An unparsable count is stored as -1. Example: the text abc becomes -1, which differs
         * from any stored count and so triggers a sync.
         */
        void NewNumberOfTricks(String tricks) {
            synchronized (GameController.this.m_GameLock) {
                boolean bDeclared = false;
                if (GameController.mGame.GetCurrentBoard().GetState().GetApproved() || !GameController.mGame.GetCurrentBoard().GetState().GetStarted()) {
                    Logger.warn("Board error");
                }

                int NoOfTricks;
                try {
                    NoOfTricks = Integer.parseInt(tricks);
                } catch (Exception e) {
                    Logger.warn("NewNumberOfTricks string err: " + e.toString());
                    NoOfTricks = -1;
                }

                if (GameController.this.m_UIState != UIState.UI_TRICKS && GameController.this.m_UIState != UIState.UI_EDIT_TRICKS) {
                    Logger.crit("m_UIState error " + GameController.this.m_UIState.toString());
                }

                GameController.this.m_UIState = UIState.UI_APPROVE;
                if (GameController.mGame.GetCurrentBoard().GetState().GetNumberOfTricks() != NoOfTricks) {
                    GameController.mGame.GetCurrentBoard().GetState().SetNumberOfTricks(NoOfTricks);
                    bDeclared = true;
                    GameController.mGame.resetScore();
                } else {
                    Logger.dev("No change in NewNumberOfTricks");
                }

                if (bDeclared) {
                    this.SignalGameChange();
                }

            }
        }

        /**
         * Teaching checks come first. If the contract's side matches the teacher's and the
         * comments were never shown, the UI is asked to show them and nothing is stored. When
         * overruling is allowed and bForce is false, the lead is kept as not approved and offered
         * to the UI.
         */
        void NewOpeningLead(final String OpeningLead, final boolean bForce) {
            Logger.dev("(GP) NewOpeningLead " + OpeningLead);
            synchronized (GameController.this.m_GameLock) {
                TeachingDataResponse response = GameController.mGame.teachingData();
                String contract = GameController.mGame.GetCurrentBoard().GetState().GetContract();
                boolean areSidesTheSame = false;
                if (!contract.isEmpty()) {
                    areSidesTheSame = response.areContractSideTheSame(contract);
                }

                boolean isCommentShown = GameController.mGame.getTeacherCommentsController().getShownDialogOnce();
                if (!isCommentShown && areSidesTheSame) {
                    GameController.this.m_EventCallback.onLeadTeachCommentsNotShown();
                } else {
                    boolean isTeacher = GameController.this.getTournamentType() == TournamentType.TEACHER;
                    boolean couldOverrideTeachLead = GameController.mGame.teachingConfig().getOverruleOpeningLead();
                    if (isTeacher && couldOverrideTeachLead && !bForce && areSidesTheSame) {
                        GameController.mGame.GetCurrentBoard().setNotApprovedLead(OpeningLead);
                        GameController.this.m_EventCallback.onNewOpeningLead(OpeningLead);
                    } else {
                        boolean bDeclared = false;
                        if (GameController.mGame.GetCurrentBoard().GetState().GetApproved() || !GameController.mGame.GetCurrentBoard().GetState().GetStarted()) {
                            Logger.warn("Board error");
                        }

                        // Teaching config V3 goes straight to approve; the others go from lead to
                        // tricks, or from editing the lead back to approve.
                        TeachingServerOption option = TeachingServerOption.from(GameController.mGame.teachingConfig().getVersion());
                        if (option != TeachingServerOption.V3) {
                            if (GameController.this.m_UIState == UIState.UI_LEAD) {
                                GameController.this.m_UIState = UIState.UI_TRICKS;
                            } else if (GameController.this.m_UIState == UIState.UI_EDIT_LEAD) {
                                GameController.this.m_UIState = UIState.UI_APPROVE;
                            } else {
                                Logger.crit("m_UIState error " + GameController.this.m_UIState.toString());
                                GameController.this.m_UIState = UIState.UI_TRICKS;
                            }
                        } else {
                            GameController.this.m_UIState = UIState.UI_APPROVE;
                        }


                        if (OpeningLead.compareTo(GameController.mGame.GetCurrentBoard().GetState().GetOpeningLead()) != 0) {
                            GameController.mGame.GetCurrentBoard().GetState().SetOpeningLead(OpeningLead);
                            bDeclared = true;
                            GameController.mGame.resetScore();
                        } else {
                            Logger.dev("No change to NewOpeningLead");
                        }

                        if (bDeclared) {
                            this.SignalGameChange();
                        }

                        // The teacher comment state is cleared once a lead is accepted.
                        GameController.mGame.getTeacherCommentsController().clear();
                    }
                }
            }
        }

        /**
         * Starts play on the current board. A teaching game first loads its teaching data, and the
         * loader's callback then calls this method again.
         */
        public void BoardStart() {
            synchronized (GameController.this.m_GameLock) {
                TeachingLoader loader = TeachingLoader.INSTANCE;
                loader.setGameServer(GameController.this.mServer);
                if (GameController.mGame.tournamentType() == TournamentType.TEACHER && !loader.isTeachingPresented(GameController.mGame)) {
                    loader.load(GameController.mGame, () -> {
                        this.BoardStart();
                    });
                } else {
                    if (GameController.this.m_UIState != UIState.UI_START) {
                        Logger.crit("m_UIState error " + GameController.this.m_UIState.toString());
                    }

                    if (GameController.mGame.GetCurrentBoard().GetState().GetApproved()) {
                        Logger.warn("Board error");
                    }

                    // Teaching config V3 starts on the lead page; every other case starts with
                    // bidding.
                    if (GameController.mGame.tournamentType() != TournamentType.TEACHER) {
                        GameController.this.m_UIState = UIState.UI_BIDDING;
                    } else {
                        TeachingServerOption option = TeachingServerOption.from(GameController.mGame.teachingConfig().getVersion());
                        if (option == TeachingServerOption.V3) {
                            GameController.this.m_UIState = UIState.UI_LEAD;
                        } else {
                            GameController.this.m_UIState = UIState.UI_BIDDING;
                        }
                    }

                    // Only the first start of a board marks it started, syncs and notifies the UI.
                    if (!GameController.mGame.GetCurrentBoard().GetState().GetStarted()) {
                        GameController.mGame.GetCurrentBoard().GetState().SetStarted(true);
                        this.SignalGameChange();
                        GameController.this.m_EventCallback.onBoardStarted();
                    }

                    // Tray builds push the started board to the server and flag its round entry as
                    // current.
                    if (AppConfig.Companion.isTrayVersion()) {
                        GameController.this.m_UserInfo.ForceStart = false;
                        GameController.this.mServer.updateCurrentBoard(GameController.mGame.GetCurrentBoard().takeCopy());
                        GameController.BoardKey key = GameController.this.findBoardKeyByBoardNumber(GameController.mGame.GetCurrentBoard().GetBoardNum());
                        if (key != null) {
                            key.isCurrent = true;
                        }

                    }
                }
            }
        }

        /**
         * Back navigation: edit pages return to approve, bidding returns to start, and approve
         * returns to bidding for an all-pass board or to tricks otherwise. Tricks goes back to
         * lead when lead entry is on, else to bidding.
         */
        void PlayPrevPage() {
            synchronized (GameController.this.m_GameLock) {
                switch (GameController.this.m_UIState) {
                    case UI_EDIT_BIDDING:
                    case UI_EDIT_LEAD:
                    case UI_EDIT_TRICKS:
                        GameController.this.m_UIState = UIState.UI_APPROVE;
                        break;
                    case UI_BIDDING:
                        GameController.this.m_UIState = UIState.UI_START;
                        break;
                    case UI_LEAD:
                        GameController.this.m_UIState = UIState.UI_BIDDING;
                        break;
                    case UI_TRICKS:
                        if (GameController.this.getCurrentGame().isEnterLeadCard()) {
                            GameController.this.m_UIState = UIState.UI_LEAD;
                        } else {
                            GameController.this.m_UIState = UIState.UI_BIDDING;
                        }
                        break;
                    case UI_APPROVE:
                        if (GameController.mGame.GetCurrentBoard().GetState().IsAllPassBidding()) {
                            GameController.this.m_UIState = UIState.UI_BIDDING;
                        } else {
                            GameController.this.m_UIState = UIState.UI_TRICKS;
                        }
                        break;
                }

            }
        }

        /**
         * Opens the opening lead for editing from the approve page; any other starting state is
         * logged but still switched.
         */
        void EditOpeningLead() {
            synchronized (GameController.this.m_GameLock) {
                if (GameController.this.m_UIState != UIState.UI_APPROVE) {
                    Logger.crit("m_UIState error " + GameController.this.m_UIState.toString());
                }

                GameController.this.m_UIState = UIState.UI_EDIT_LEAD;
            }
        }

        /**
         * Opens the bidding for editing from the approve page, with the same check as
         * EditOpeningLead.
         */
        void EditBidding() {
            synchronized (GameController.this.m_GameLock) {
                if (GameController.this.m_UIState != UIState.UI_APPROVE) {
                    Logger.crit("m_UIState error " + GameController.this.m_UIState.toString());
                }

                GameController.this.m_UIState = UIState.UI_EDIT_BIDDING;
            }
        }

        /**
         * Opens the trick count for editing from the approve page, with the same check as
         * EditOpeningLead.
         */
        void EditNumberOfTricks() {
            synchronized (GameController.this.m_GameLock) {
                if (GameController.this.m_UIState != UIState.UI_APPROVE) {
                    Logger.crit("m_UIState error " + GameController.this.m_UIState.toString());
                }

                GameController.this.m_UIState = UIState.UI_EDIT_TRICKS;
            }
        }

        /**
         * Tells the UI to reset the current dealer error code.
         */
        void ShowSpinnerHelp(String num) {
            GameController.this.m_EventCallback.onDealErrorReset(GameController.this.m_CurrentSpinnerInfo.m_Status.Errorcode.get());
        }

        /**
         * Returns the UI to the start page after a skip.
         */
        void BoardSkipDone() {
            Logger.dev("BoardSkipDone");
            synchronized (GameController.this.m_GameLock) {
                GameController.this.m_UIState = GameController.UIState.UI_START;
            }
        }

        /**
         * Switches the current board between the two contract entry types.
         */
        void ChangeContractEntryType() {
            Logger.dev("ChangeContractEntryType");
            synchronized (GameController.this.m_GameLock) {
                Board.BoardState State = GameController.mGame.GetCurrentBoard().GetState();
                State.ToggleContractEntryType();
            }
        }

        Team GetTeamNS() {
            synchronized (GameController.this.m_GameLock) {
                return GameController.mGame.GetCurrentBoard().GetTeamNS();
            }
        }

        Team GetTeamEW() {
            synchronized (GameController.this.m_GameLock) {
                return GameController.mGame.GetCurrentBoard().GetTeamEW();
            }
        }

        public String GetBoardID() {
            synchronized (GameController.this.m_GameLock) {
                return GameController.mGame.GetCurrentBoard().GetBoardID();
            }
        }

        /**
         * Player data for registration, listing only valid players. Individual games read each
         * seat's own team, other games the pair teams. The Pos values are North 0, East 1, South
         * 2, West 3.
         */
        public JSONObject getUpdatedPlayersInfoForRegistration() {
            Logger.dev("getUpdatedPlayersInfoForRegistration");
            synchronized (GameController.this.m_GameLock) {
                Board board = GameController.mGame.GetCurrentBoard();
                String sessionID = GameController.mGame.GetSessionID();
                String boardID = board.GetBoardID();
                if (!board.IsValid()) {
                    Logger.warn("Current board not valid!");
                    return null;
                } else {
                    boolean isIndividual = GameController.mGame.tournamentType() == TournamentType.INDIVIDUAL;
                    Player playerN = !isIndividual ? board.GetTeamNS().GetPlayerNE() : board.teamN().getPlayer();
                    Player playerS = !isIndividual ? board.GetTeamNS().GetPlayerSW() : board.teamS().getPlayer();
                    Player playerE = !isIndividual ? board.GetTeamEW().GetPlayerNE() : board.teamE().getPlayer();
                    Player playerW = !isIndividual ? board.GetTeamEW().GetPlayerSW() : board.teamW().getPlayer();

                    try {
                        JSONObject players = new JSONObject();
                        players.put("SessionID", sessionID);
                        players.put("BoardID", boardID);
                        JSONArray array = new JSONArray();
                        if (playerN.isValid()) {
                            array.put(playerN.ToJSON(new JSONObject()).put("PosTitle", "North").put("Pos", 0));
                        }

                        if (playerS.isValid()) {
                            array.put(playerS.ToJSON(new JSONObject()).put("PosTitle", "South").put("Pos", 2));
                        }

                        if (playerE.isValid()) {
                            array.put(playerE.ToJSON(new JSONObject()).put("PosTitle", "East").put("Pos", 1));
                        }

                        if (playerW.isValid()) {
                            array.put(playerW.ToJSON(new JSONObject()).put("PosTitle", "West").put("Pos", 3));
                        }

                        players.put("Players", array);
                        return players;
                    } catch (JSONException e) {
                        Logger.crit("JSONException: " + e.toString());
                        return null;
                    }
                }
            }
        }

        /**
         * Same as getUpdatedPlayersInfoForRegistration, but lists all four players even when they
         * are not valid.
         */
        public JSONObject GetPlayersInfoForRegistration() {
            Logger.dev("GetPlayersInfoForRegistration");
            JSONObject players;
            synchronized (GameController.this.m_GameLock) {
                Board board = GameController.mGame.GetCurrentBoard();
                String sessionID = GameController.mGame.GetSessionID();
                String boardID = board.GetBoardID();
                if (!board.IsValid()) {
                    Logger.warn("Current board not valid!");
                    return null;
                }

                boolean isIndividual = GameController.mGame.tournamentType() == TournamentType.INDIVIDUAL;
                Player playerN = !isIndividual ? board.GetTeamNS().GetPlayerNE() : board.teamN().getPlayer();
                Player playerS = !isIndividual ? board.GetTeamNS().GetPlayerSW() : board.teamS().getPlayer();
                Player playerE = !isIndividual ? board.GetTeamEW().GetPlayerNE() : board.teamE().getPlayer();
                Player playerW = !isIndividual ? board.GetTeamEW().GetPlayerSW() : board.teamW().getPlayer();
                try {
                    players = new JSONObject();
                    players.put("SessionID", sessionID);
                    players.put("BoardID", boardID);
                    JSONArray array = new JSONArray();
                    array.put(playerN.ToJSON(new JSONObject()).put("PosTitle", "North").put("Pos", 0));
                    array.put(playerS.ToJSON(new JSONObject()).put("PosTitle", "South").put("Pos", 2));
                    array.put(playerE.ToJSON(new JSONObject()).put("PosTitle", "East").put("Pos", 1));
                    array.put(playerW.ToJSON(new JSONObject()).put("PosTitle", "West").put("Pos", 3));
                    players.put("Players", array);
                } catch (JSONException e) {
                    Logger.crit("JSONException: " + e.toString());
                    return null;
                }

            }

            return players;
        }

        /**
         * Single-seat version. The seat argument counts North 0, South 1, East 2, West 3, unlike
         * the Pos field, so seat 1 returns South with Pos 2. Any other seat gives an empty list.
         */
        public JSONObject GetSinglePlayerInfoForRegistration(final int seat) {
            synchronized (GameController.this.m_GameLock) {
                Board board = GameController.mGame.GetCurrentBoard();
                String sessionID = GameController.mGame.GetSessionID();
                String boardID = board.GetBoardID();
                if (!board.IsValid()) {
                    Logger.warn("Current board not valid!");
                    return null;
                } else {
                    boolean isIndividual = GameController.mGame.tournamentType() == TournamentType.INDIVIDUAL;
                    Player playerN = !isIndividual ? board.GetTeamNS().GetPlayerNE() : board.teamN().getPlayer();
                    Player playerS = !isIndividual ? board.GetTeamNS().GetPlayerSW() : board.teamS().getPlayer();
                    Player playerE = !isIndividual ? board.GetTeamEW().GetPlayerNE() : board.teamE().getPlayer();
                    Player playerW = !isIndividual ? board.GetTeamEW().GetPlayerSW() : board.teamW().getPlayer();

                    try {
                        JSONObject players = new JSONObject();
                        players.put("SessionID", sessionID);
                        players.put("BoardID", boardID);
                        JSONArray array = new JSONArray();
                        if (seat == 0) {
                            array.put(playerN.ToJSON(new JSONObject()).put("PosTitle", "North").put("Pos", 0));
                        }

                        if (seat == 1) {
                            array.put(playerS.ToJSON(new JSONObject()).put("PosTitle", "South").put("Pos", 2));
                        }

                        if (seat == 2) {
                            array.put(playerE.ToJSON(new JSONObject()).put("PosTitle", "East").put("Pos", 1));
                        }

                        if (seat == 3) {
                            array.put(playerW.ToJSON(new JSONObject()).put("PosTitle", "West").put("Pos", 3));
                        }

                        players.put("Players", array);
                        return players;
                    } catch (JSONException e) {
                        Logger.crit("JSONException: " + e.toString());
                        return null;
                    }
                }
            }
        }

        /**
         * Full game info for the UI: the game JSON, the user status, and flags for offline state
         * and eject handling, plus the round's board list on tray builds.
         */
        JSONObject JSONGameInfo() {
            JSONObject jObj = new JSONObject();
            synchronized (GameController.this.m_GameLock) {
                GameController.mGame.ToJSON(jObj, true);
                GameController.this.BuildUserInfo().ToJSON(jObj);
                try {
                    boolean isOffline = GameController.this.mServer instanceof OfflineGameServer && (GameController.this.mService.isOfflineMode() || GameController.this.mService.isBatchModeEnabled());
                    EjectCardMethod ejectCardMethod = mGame.getEjectCardMethod();
                    boolean isSync = false;
                    boolean isManualEject = false;
                    boolean isNeedCardEjectOption = false;
                    // At a new round with no eject option set, the UI is asked for one, unless
                    // offline play with an automatic method for this board already decides it.
                    if (GameController.this.mServer instanceof OfflineGameServer) {
                        isSync = ((OfflineGameServer) GameController.this.mServer).isSyncProcess();
                        isManualEject = ((OfflineGameServer) GameController.this.mServer).isManualEject();
                        isNeedCardEjectOption = !((OfflineGameServer) GameController.this.mServer).isSetEjectOption() && GameController.this.isNewRound();
                        if (isNeedCardEjectOption && isOffline && (ejectCardMethod == EjectCardMethod.AllRoundsAuto || ejectCardMethod == EjectCardMethod.NotFirstRoundAuto && !GameController.this.isFirstBoard() || ejectCardMethod == EjectCardMethod.FirstRoundAuto && !GameController.this.mFirstBoardEjected && GameController.this.isFirstBoard())) {
                            isNeedCardEjectOption = false;
                        }
                    }

                    // Online TabletControlled boards with a wait are ejected manually.
                    if (!isOffline && ejectCardMethod == EjectCardMethod.TabletControlled && GameController.mGame.GetCurrentBoard().HasWait()) {
                        isManualEject = true;
                    }

                    // In state 515 no eject option is asked for, and team games and tray builds
                    // show neither eject control.
                    if (GameController.this.mDealer.Info.m_Status.SpinnerState.get() == 515) {
                        isNeedCardEjectOption = false;
                    }
                    if (GameController.mGame.isTeam() || AppConfig.Companion.isTrayVersion()) {
                        isNeedCardEjectOption = false;
                        isManualEject = false;
                    }

                    // Tray builds load the round if needed and list each board with its current
                    // and played flags.
                    if (AppConfig.Companion.isTrayVersion()) {
                        if (GameController.this.mBoards == null || GameController.this.mBoards.isEmpty()) {
                            GameController.this.mBoards = GameController.this.loadBoardsInCurrentRound();
                        }

                        if (GameController.this.mBoards != null && !GameController.this.mBoards.isEmpty()) {
                            JSONArray boardList = new JSONArray();
                            Iterator iterator = GameController.this.mBoards.iterator();

                            while (iterator.hasNext()) {
                                BoardKey key = (BoardKey) iterator.next();
                                JSONObject boardJson = new JSONObject();
                                boardJson.put("Number", key.board.GetBoardNum());
                                boardJson.put("IsCurrent", key.isCurrent);
                                boardJson.put("IsPlayed", key.isPlayed);
                                boardList.put(boardJson);
                            }

                            jObj.put("BoardList", boardList);
                        }
                    }
                    jObj.put("ManualOffline", GameController.this.mService.isBatchModeEnabled());
                    jObj.put("EjectCode", GameController.this.getEjectCode(isOffline));
                    jObj.put("IsDealerRequired", AppConfig.Companion.isDealerVersion());
                    jObj.put("IsOffline", isOffline);
                    jObj.put("IsTeam", GameController.mGame.isTeam());
                    jObj.put("IsOnlyOnline", GameController.this.mService.isUseOnlyOnline());
                    jObj.put("OfflineBoardsCount", GameController.this.mServer.getOfflineBoardsCount());
                    jObj.put("IsSync", isSync);
                    jObj.put("IsNeedCardEjectOption", isNeedCardEjectOption);
                    jObj.put("IsNotLenovo", !Build.MODEL.equals("Lenovo TB-7305F"));
                    jObj.put("IsManualEject", isManualEject);
                    jObj.put("isLinkedAsMaster", GameController.this.mService.isLinkedAsMaster());
                    jObj.put("isMasterSlave", GameController.this.mService.isMasterSlave());
                    jObj.put("AllowPublicResults", GameController.this.mService.getAppConfig().isAllowPublicResults());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            return jObj;
        }

        /**
         * The back key exits without a prompt only from the start page of a finished, failed or
         * empty game.
         */
        public boolean ExitOnBackKeyNoPrompt() {
            synchronized (GameController.this.m_GameLock) {
                if (GameController.this.m_UIState == UIState.UI_START) {
                    switch (GameController.this.m_GameState) {
                        case GS_FINISHED:
                        case GS_ERROR:
                        case GS_NO_GAME:
                            return true;
                    }
                }

                return false;
            }
        }

        /**
         * Back key exit is allowed only from the start page.
         */
        public boolean ExitOnBackKey() {
            synchronized (GameController.this.m_GameLock) {
                return GameController.this.m_UIState == UIState.UI_START ? true : false;
            }
        }

        /**
         * Rejects changes for any board other than the current one; otherwise posts the server
         * request to the handler with the table ID read now.
         */
        public boolean PlayerChange(final String BoardID, final int PN_N, final int PN_S, final int PN_E, final int PN_W) {
            synchronized (GameController.this.m_GameLock) {
                if (GameController.mGame.GetCurrentBoard().GetBoardID().compareTo(BoardID) != 0) {
                    Logger.crit("Board ID mismatch: " + GameController.mGame.GetCurrentBoard().GetBoardID() + " vs. " + BoardID);
                    return false;
                }
            }

            final String tableID = mGame.GetTableID();
            GameController.this.m_Handler.post(new Runnable() {
                public void run() {
                    GameController.this.m_Handler.removeCallbacks(this);
                    GameController.this.PlayersChangeAction(tableID, BoardID, PN_N, PN_S, PN_E, PN_W);
                }
            });
            return true;
        }

        /**
         * Finishes the current board. For dealer builds or server-sequence games it moves the next
         * board into place unless this was the last one, and tray builds keep the finished board
         * as the previous one.
         */
        private void SignalBoardDone(final BoardDoneCallback callback) {
            GameController.this.playedBoard = mGame.GetCurrentBoard().GetBoardNum();
            GameController.this.mService.updateLastBoardNumber(playedBoard);
            final Board prevBoard;
            synchronized (GameController.this.m_GameLock) {
                prevBoard = mGame.GetCurrentBoard();
                mPlayedBoard = prevBoard.takeCopy();
                if (AppConfig.Companion.isDealerVersion() || mGame.shouldUseServerSequence()) {
                    if (!GameController.this.IsLastBoard(mGame.GetCurrentBoard())) {
                        Logger.info("Next board");
                        if (!mGame.GetNextBoard().IsValid()) {
                            Logger.crit("Next board is not valid");
                        }

                        Logger.info("SignalBoardDone: Curr board = " + mGame.GetCurrentBoard() + " ; Next board = " + mGame.GetNextBoard());
                        mGame.SetCurrentBoard(mGame.GetNextBoard());
                        mGame.SetNextBoard(new Board());
                        mGame.setSkippedBoard(false);
                    } else {
                        Logger.info("Last board now done");
                    }
                }

                if (AppConfig.Companion.isTrayVersion()) {
                    mGame.setPreviousBoardStruct(prevBoard);
                }

            }

            Logger.info("SignalBoardDone: 2Curr board = " + mGame.GetCurrentBoard() + " ; 2Next board = " + mGame.GetNextBoard());

            // On the main thread, BoardDone for the finished board is sent before the sync for the
            // new current board. BoardDoneAction cancels pending BoardSyncs, so this order keeps
            // the new sync.
            LauncherScope.INSTANCE.launchOnMain(() -> {
                Logger.info("SignalBoardDone post1: PrevBoard = " + prevBoard);

                GameController.this.BoardDoneAction(prevBoard, false, callback);
                Logger.info("SignalBoardDone: post2 Curr board:" + mGame.GetCurrentBoard() + " ; Next board = " + mGame.GetNextBoard());

                GameController.this.GameChangeAction(false);
                Logger.info("SignalBoardDone: post3 Curr board = " + mGame.GetCurrentBoard() + " ; Next board = " + mGame.GetNextBoard());
            });
        }

        /**
         * Queues GameChangeAction on the handler, so the request is not sent from inside the
         * caller's lock.
         */
        private void SignalGameChange() {
            GameController.this.m_Handler.post(new Runnable() {
                public void run() {
                    GameController.this.m_Handler.removeCallbacks(this);
                    GameController.this.GameChangeAction(false);
                }
            });
        }

        /**
         * Queues the skip-done handling on the handler.
         */
        private void SignalBoardSkipDone() {
            GameController.this.m_Handler.post(new Runnable() {
                public void run() {
                    GameController.this.m_Handler.removeCallbacks(this);
                    GameController.this.GameBoardSkipDoneAction();
                }
            });
        }

        void openingLeadEntered() {
            GameController.this.mService.openingLeadEntered();
        }

        /**
         * Reports the current round and whether its board carries a movement to the service.
         */
        void checkIfRoundIsChanging() {
            boolean movement = mGame.GetCurrentBoard().HasMovement();
            int round = mGame.GetCurrentBoard().GetRound();
            GameController.this.mService.roundChangedAndMovementIsShowing(round, movement);
        }

        int alertOption() {
            return mGame.alertOption();
        }

        public void SetUIState(UIState newState) {
            GameController.this.m_UIState = newState;
        }

        /**
         * In master/slave play the caller is told first; the partial bid is then stored and synced
         * at once.
         */
        public void BiddingChanged(IBiddingChangedCallback mCallback, String bidPart) {
            if (mCallback != null && GameController.this.mService.isMasterSlave()) {
                mCallback.onStart();
            }

            mGame.GetCurrentBoard().GetState().setBidPart(bidPart);
            GameController.this.GameChangeAction(false);
        }

        /**
         * Teaching games ask the UI to confirm the chosen lead.
         */
        public void leadSelected() {
            if (GameController.this.getTournamentType() == TournamentType.TEACHER) {
                GameController.this.m_EventCallback.onLeadSelectedButNotAcceptedYet();
            }

        }

        public void showTeacherLead() {
            mGame.getTeacherCommentsController().setShowTeachersLead(true);
        }

        public void showTeacherLeadComments() {
            mGame.getTeacherCommentsController().setShowTeachersComments(true);
        }

        /**
         * Sets mPlayedBoard to the previous board, and shows the final results only when the
         * current board is the last one.
         */
        public void showFinalResults() {
            mPlayedBoard = mGame.getPreviousBoardStruct();
            if (GameController.this.isCurrentBoardLast()) {
                GameController.this.m_EventCallback.onShowFinalResults();
            }

        }

        /**
         * True only with the offline server, after it reports the whole game played.
         */
        boolean shouldBeHandledByGameServer() {
            return GameController.this.mServer instanceof OfflineGameServer && ((OfflineGameServer) GameController.this.mServer).isGameFullyPlayed();
        }

        boolean hasOfflineCache() {
            return GameController.this.mServer.hasBoards();
        }

        boolean isNewLeg() {
            return mGame.isTeam() && GameController.this.isNewRound() && !GameController.this.isCurrentBoardLast();
        }

        /**
         * The UI waits for the sync to end only when stored boards exist and the game was fully
         * played offline.
         */
        public boolean shouldWaitSyncEnd() {
            return GameController.this.mServer.hasBoards() && this.shouldBeHandledByGameServer();
        }

        public boolean isSyncProcess() {
            return GameController.this.mServer instanceof OfflineGameServer && ((OfflineGameServer) GameController.this.mServer).isSyncProcess();
        }

        /**
         * The board number from the UI is parsed in base 10; a non-numeric value throws
         * NumberFormatException, and an unknown number does nothing.
         */
        public void onSetBoard(String number) {
            BoardKey key = GameController.this.findBoardKeyByBoardNumber(Integer.valueOf(number, 10));
            if (key != null) {
                GameController.this.onSetBoard(key.board.takeCopy());
            }

        }

        /**
         * Tray flow after a board is finished, on non-dealer builds. The previous board is marked
         * played and the next round loads when all are played; without the server sequence, the
         * first unplayed board becomes current.
         */
        public void onFinal() {
            if (!AppConfig.Companion.isDealerVersion()) {
                BoardKey key = GameController.this.findBoardKeyByBoardNumber(GameController.mGame.getPreviousBoardStruct().GetBoardNum());
                if (key != null) {
                    key.isPlayed = true;
                }

                ++GameController.this.mPlayedCount;
                GameController.this.mMove = null;
                if (GameController.this.mPlayedCount >= GameController.this.mBoards.size()) {
                    GameController.this.mBoards = GameController.this.loadBoardsInCurrentRound();
                }

                if (!mGame.shouldUseServerSequence()) {
                    BoardKey nextKey = GameController.this.findBoardKeyFirstNotPlayed();
                    if (nextKey != null && nextKey.board != null) {
                        mGame.SetCurrentBoard(nextKey.board.takeCopy());
                        // mMove was cleared above, so here it is non-null only when the round
                        // reload ran checkMove and found a movement.
                        mGame.GetCurrentBoard().setMove(GameController.this.mMove);
                    }
                }

            }
        }

        /**
         * Confirmation text for each skip type, followed by fixed card-handling advice. Example:
         * round 3 of 4 announces round 4 next, while round 4 reports the last round. A next board
         * number of 0, or an error reading it, means the last board.
         */
        public String getSkipMessage(SkipMessageType skipType) {
            String errorMsg;
            switch (skipType) {
                case UndoBoard:
                    errorMsg = "You will undo the skipped board " + mGame.getPreviousBoard();
                    break;
                case Board:
                    int nextBoard;
                    try {
                        nextBoard = mGame.GetNextBoard().GetBoardNum();
                    } catch (Throwable e) {
                        nextBoard = 0;
                    }

                    if (nextBoard == 0) {
                        errorMsg = "You will skip the last board.";
                    } else {
                        errorMsg = "You will skip board " + mGame.GetCurrentBoard().GetBoardNum() + ", next board will be " + nextBoard + ".";
                    }
                    break;
                case Round:
                    int round = mGame.GetCurrentBoard().GetRound();
                    int nextRound = round + 1;
                    if (nextRound <= mGame.GetRounds()) {
                        errorMsg = "You will skip round " + round + ", next round will be " + nextRound + ".";
                    } else {
                        errorMsg = "You will skip last round.";
                    }
                    break;
                case Session:
                    errorMsg = "You will skip the rest of boards in the session.";
                    break;
                default:
                    errorMsg = "";
            }

            errorMsg = errorMsg + "<br><br>" + "<small>" + "Handling of cards - please remove the current deck from the eject ports and core of the dealer." +
                    " Close the lid on the empty dealer and wait for Info 99 before you insert a deck of cards.</small>";
            return errorMsg;
        }

        /**
         * Reports whether the game has a skipped board; a null callback is ignored.
         */
        public void hasSkippedBoard(HasSkippedBoardCallback callback) {
            if( callback != null) {
                boolean value = mGame.isSkipped();
                callback.onChecked( value );
            }
        }
    }

    /**
     * Round entry for the tray board list; loadBoardsInCurrentRound, onFinal and BoardStart set
     * its flags.
     */
    public class BoardKey {
        public Board board;
        public boolean isPlayed;
        public boolean isCurrent;

        BoardKey(Board board) {
            this.board = board;
            this.isPlayed = false;
            this.isCurrent = false;
        }
    }

    /**
     * Status sent to the UI. BuildUserInfo resets and fills most fields on each call; the
     * connection fields come from updateUserInfo and the device battery fields from the update
     * methods.
     */
    public class UserInfo {
        int SpinnerError;
        boolean GameReady;
        boolean ForceStart;
        boolean BoardSignal;
        boolean DealPause;
        boolean AllPass;
        String StatusText;
        boolean SimpleError;
        boolean EnableSkipBoard;
        boolean PairSwapNS;
        boolean PairSwapEW;
        boolean ShouldShowSessionResults;
        boolean ShouldShowBoardResults;
        boolean RegisterPlayers;
        boolean waitStartRound;
        boolean isEnterLeadCard;
        boolean isConnectionLost;
        boolean EnableContractEntryType;
        String batteryLevelText;
        float batteryLevel;
        byte chargingStatus;
        float deviceBatteryLevel;
        float deviceChargingStatus;
        int trickEnterMethod;
        boolean isConnected;
        int tournamentType;
        long dealerLogSize;
        String lastDealtBoard;
        private int serverConnection;
        private int wifiConnection;
        private int internetConnection;
        private boolean isHistoryBuilding;

        public UserInfo() {
            this.SpinnerError = 0;
            this.GameReady = false;
            this.ForceStart = false;
            this.BoardSignal = false;
            this.DealPause = false;
            this.AllPass = false;
            this.StatusText = "";
            this.SimpleError = false;
            this.EnableSkipBoard = false;
            this.PairSwapNS = false;
            this.PairSwapEW = false;
            this.ShouldShowBoardResults = false;
            this.ShouldShowSessionResults = false;
            this.RegisterPlayers = false;
            this.waitStartRound = false;
            this.EnableContractEntryType = false;
            this.batteryLevelText = "";
            this.batteryLevel = 0.0F;
            // The device battery starts at 100 until a real value is reported.
            this.deviceBatteryLevel = 100.0F;
            this.deviceChargingStatus = 0.0F;
            this.chargingStatus = 0;
        }

        /**
         * Writes every field, plus values read live from the service and the dealer. A JSON error
         * stops at the failing field and returns what was written so far.
         */
        public JSONObject ToJSON(JSONObject jObj) {
            try {
                jObj.put("WaitStartRound", this.waitStartRound);
                jObj.put("SpinnerError", this.SpinnerError);
                jObj.put("StatusText", this.StatusText);
                jObj.put("batteryLevelText", this.batteryLevelText);
                jObj.put("batteryLevel", this.batteryLevel);
                jObj.put("deviceBatteryLevel", this.deviceBatteryLevel);
                jObj.put("deviceChargingStatus", this.deviceChargingStatus);
                jObj.put("chargingStatus", this.chargingStatus);
                jObj.put("GameReady", this.GameReady);
                jObj.put("ForceStart", this.ForceStart);
                jObj.put("BoardSignal", this.BoardSignal);
                jObj.put("AllPass", this.AllPass);
                jObj.put("DealPause", this.DealPause);
                jObj.put("EnableSkipBoard", this.EnableSkipBoard);
                jObj.put("SimpleError", this.SimpleError);
                jObj.put("PairSwapNS", this.PairSwapNS);
                jObj.put("PairSwapEW", this.PairSwapEW);
                jObj.put("ShouldShowSessionResults", this.ShouldShowSessionResults);
                jObj.put("ShouldShowBoardResults", this.ShouldShowBoardResults);
                jObj.put("RegisterPlayers", this.RegisterPlayers);
                jObj.put("EnableContractEntryType", this.EnableContractEntryType);
                jObj.put("isConnectionLost", this.isConnectionLost);
                jObj.put("enterLeadCard", this.isEnterLeadCard);
                jObj.put("isConnected", this.isConnected);
                jObj.put("tournamentType", this.tournamentType);
                jObj.put("video_instructions_url", GameController.this.mService.getServerUrl() + "/instructions.json");
                jObj.put("serverConnection", this.serverConnection);
                jObj.put("wifiConnection", this.wifiConnection);
                jObj.put("internetConnection", this.internetConnection);
                jObj.put("dealerLogSize", this.dealerLogSize);
                jObj.put("deviceName", this.buildDevInfo());
                jObj.put("dealInfo1", this.buildDealInfoRow1());
                jObj.put("dealInfo2", this.buildDealInfoRow2());
                jObj.put("isPreferred", GameController.this.mService.isSetAsPreferred());
                jObj.put("isHistoryBuilding", this.isHistoryBuilding);
            } catch (JSONException e) {
                Logger.crit("JSONException: " + e.toString());
            }

            return jObj;
        }

        /**
         * First dealing line. It shows a fixed symbol when waiting for cards, another when waiting
         * for a distribution after a previous state other than 256, a dash when not dealing, and
         * otherwise the progress number. The dealing board is prefixed with D, and a redeal board
         * is shown in red after R.
         */
        private String buildDealInfoRow1() {
            String status = String.valueOf(GameController.this.mDealer.Info.m_Status.DealProgress.get());
            boolean waitingForCardsInserting = GameController.this.mDealer.GetInfo().isWaitingForCardsInserting();
            boolean waitingForDist = GameController.this.mDealer.isWaitingForDist();
            boolean prevIdle = GameController.this.mDealer.getPrevSpinnerState() == 256;
            boolean dealingInProgress = GameController.this.mDealer.isDealingInProgress();
            if (waitingForCardsInserting) {
                status = "\u27a1";
            } else if (!prevIdle && waitingForDist) {
                status = "\u2713";
            } else if (!dealingInProgress) {
                status = "-";
            }

            StringBuilder value = new StringBuilder();
            if (!TextUtils.isEmpty(BoardSyncFactory.getInstance().getDealingBoardNumber())) {
                value.append("D").append(BoardSyncFactory.getInstance().getDealingBoardNumber());
            }

            value.append(" ").append(status).append(" ");
            if (!TextUtils.isEmpty(BoardSyncFactory.getInstance().getRedealBoardNumber())) {
                value.append("<font color='red'>").append("R").append(BoardSyncFactory.getInstance().getRedealBoardNumber()).append("</font>");
            }

            return value.toString();
        }

        /**
         * Second line: the in-game board after G and the accepted board after A, each only when
         * known.
         */
        private String buildDealInfoRow2() {
            StringBuilder value = new StringBuilder();
            if (!TextUtils.isEmpty(BoardSyncFactory.getInstance().getInGameBoardNumber())) {
                value.append("G").append(BoardSyncFactory.getInstance().getInGameBoardNumber());
            }

            if (!TextUtils.isEmpty(BoardSyncFactory.getInstance().getAcceptedBoardNumber())) {
                value.append(" A").append(BoardSyncFactory.getInstance().getAcceptedBoardNumber());
            }

            return value.toString();
        }

        /**
         * Device maker, model and OS release, a P+ or P- mark for a preferred spinner, and the
         * spinner state name.
         */
        private String buildDevInfo() {
            String spinnerState = SpinnerTypes.SpinnerStateName((short) GameController.this.mDealer.Info.m_Status.SpinnerState.get());
            boolean isPreferred = !TextUtils.isEmpty(GameController.this.mService.getPreferredSpinnerInfo().mac);
            return Build.MANUFACTURER + " " + Build.MODEL + " | " + Build.VERSION.RELEASE + " | " + "P" + (isPreferred ? "+" : "-") + " | " + spinnerState;
        }
    }

    public interface IssueCallback {
        void issueHappened(String issue);
    }

    public interface CalibCallback {
        void approveCalib();

        void statusChanged();
    }

    public interface EventCallback {
        void OnConnectionStateChange(final boolean dropped);

        void OnGameUpdated();

        void OnPlayerUpdateDone(final boolean success);

        void OnStateChange(GameState newState);

        void onBoardDone();

        void onBoardStarted();

        void onDealError(final int error);

        void onDealErrorReset(final int error);

        void onDealErrorHide();

        void onBoardAccepted();

        void onBoardSync();

        void onPlayersUpdated();

        void onNeedSyncBoards();

        void onWaitForEject();

        void onLeadSelectedButNotAcceptedYet();

        void onRequestShowFinalResults();

        void onGetFinalResults();

        void onPageChanged();

        void onSetBoard();

        void onLeadTeachCommentsNotShown();

        void onNewOpeningLead(String newLead);

        void onBidDoneButNotAcceptedYet();

        void onBidDoneButCanBeOverridden();

        void onShowFinalResults();

        void onBidUpdated();
    }

    /**
     * Page states of the scoring UI. The numbers skip 8, so parse(8) returns null.
     */
    public enum UIState {
        UI_START(0),
        UI_BIDDING(1),
        UI_LEAD(2),
        UI_TRICKS(3),
        UI_APPROVE(4),
        UI_EDIT_BIDDING(5),
        UI_EDIT_LEAD(6),
        UI_EDIT_TRICKS(7),
        UI_CONTRACT(9);
        private final int num;

        UIState(int n) {
            this.num = n;
        }

        /**
         * Finds the state with the given number, or null.
         */
        @Nullable
        public static UIState parse(int n) {
            for (UIState uiState : values()) {
                if (uiState.getNum() == n) {
                    return uiState;
                }
            }

            return null;
        }

        /**
         * Parses the enum name; unknown text gives null, and a null string throws
         * NullPointerException, as in any switch on a String.
         */
        @Nullable
        public static UIState parse(String state) {
            switch (state) {
                case "UI_START":
                    return UI_START;
                case "UI_BIDDING":
                    return UI_BIDDING;
                case "UI_LEAD":
                    return UI_LEAD;
                case "UI_TRICKS":
                    return UI_TRICKS;
                case "UI_APPROVE":
                    return UI_APPROVE;
                case "UI_EDIT_BIDDING":
                    return UI_EDIT_BIDDING;
                case "UI_EDIT_LEAD":
                    return UI_EDIT_LEAD;
                case "UI_EDIT_TRICKS":
                    return UI_EDIT_TRICKS;
                case "UI_CONTRACT":
                    return UI_CONTRACT;
                default:
                    return null;
            }
        }

        public int getNum() {
            return this.num;
        }
    }

    public enum GameState {
        GS_NO_GAME,
        GS_CONNECTING,
        GS_READY,
        GS_BOARDS_DONE,
        GS_FINISHED,
        GS_TABLES_DONE,
        GS_ERROR,
        GS_SIMPLE_ERROR
    }

    public enum GameError {
        GE_NO_ERROR,
        GE_GETGAME_FAILED,
        GE_SETGAME_FAILED,
        GE_UPDATEGAME_FAILED,
        GE_SYNC_FAILED,
        GE_INTERNAL_ERROR,
        GE_ERROR_MESSAGE
    }

    public interface Callback {
        void success(Game game);

        void error(String message);
    }

    public interface IBiddingChangedCallback {
        void onStart();
    }

    public interface IStartNewGameCallback {
        void onSuccess();

        void onFault();
    }

    enum SkipMessageType {
        UndoBoard,
        Board,
        Round,
        Session;
    }

    /**
     * Handles wait status replies for the BoardWait poll. It updates the current board's wait from
     * the reply, ejects once the wait is done, and schedules the next poll while the loop is still
     * running.
     */
    private final class WaitStatusReply
    implements SpinnerServer.CommandCallback {

        public void Succeeded(byte[] reply, int cmdid) {
            Logger.dev("Get Wait succeeded " + reply.length);
            GameController.this.GameCommandSucceeded();
            int pollDelay;
            Object object = GameController.this.m_GameLock;
            synchronized (object) {
                // A reply for a board without a wait stops the loop.
                if (!GameController.mGame.GetCurrentBoard().HasWait()) {
                    Logger.crit("Got wait reply, but board has no wait!");
                    GameController.this.m_WaitPollRunning = false;
                    return;
                }
                try {
                    // A parse failure is only logged, and the wait is still checked against its
                    // previous status.
                    if (!GameController.mGame.GetCurrentBoard().GetWait().GetStatus().FromJSON(new JSONObject(SpinnerServer.ByteArray2String(reply)))) {
                        Logger.warn("Error reading WaitStatus");
                    }
                }
                catch (JSONException e) {
                    Logger.crit("JSONException: " + e.toString());
                    Logger.warn("Error reading WaitStatus");
                }
                if (GameController.mGame.GetCurrentBoard().GetWait().GetStatus().IsWaitDone()) {
                    GameController.this.WaitDone(GameController.mGame.GetCurrentBoard().GetBoardNum());
                    GameController.this.m_WaitPollRunning = false;
                }
                pollDelay = GameController.mGame.GetCurrentBoard().GetWait().GetStatus().GetPollDelay();
            }
            // Delays under 1 second are raised to 1 second. Example: a server delay of 200 ms
            // becomes 1000 ms, with a warning if the loop is still running.
            if (pollDelay < 1000) {
                if (GameController.this.m_WaitPollRunning) {
                    Logger.warn("PollDelay is " + pollDelay);
                }
                pollDelay = 1000;
            }
            if (GameController.this.m_WaitPollRunning) {
                Logger.dev("Next WaitPoll in " + pollDelay + "ms");
                GameController.this.m_Handler.postDelayed(new Runnable(){

                    @Override
                    public void run() {
                        GameController.this.m_Handler.removeCallbacks(this);
                        GameController.this.WaitPoll();
                    }
                }, (long)pollDelay);
            }
        }

        /**
         * Online-only setups retry the poll after 5 seconds and report a connection problem; the
         * others switch to offline and retry 5 seconds after the switch. Either retry needs the
         * loop flag to still be set.
         */
        public boolean Failed(String errorcode, String errormessage) {
            Logger.warn("Get Wait failed: " + errormessage);
            if (GameController.this.mService.isUseOnlyOnline()) {
                if (GameController.this.m_WaitPollRunning) {
                    Logger.dev("Next WaitPoll in 5000 ms");
                    GameController.this.m_Handler.postDelayed(new Runnable(){

                        @Override
                        public void run() {
                            GameController.this.m_Handler.removeCallbacks(this);
                            GameController.this.WaitPoll();
                        }
                    }, 5000L);
                }
                return GameController.this.GameCommandFailed();
            }
            GameController.this.mService.startOfflineMode(() -> {
                if (GameController.this.m_WaitPollRunning) {
                    Logger.dev("Next WaitPoll in 5000 ms");
                    GameController.this.m_Handler.postDelayed(new Runnable(){

                        @Override
                        public void run() {
                            GameController.this.m_Handler.removeCallbacks(this);
                            GameController.this.WaitPoll();
                        }
                    }, 5000L);
                }
            });
            return false;
        }
    }
}
