/*
 * Holds the tablet's copy of one tournament session: its settings, the score, the teaching options
 * and three boards (previous, current and next). These are filled from server JSON and written
 * back out again. SetGame clears the state and then parses a full game. swapGame, update and
 * updateWithoutCB parse onto the existing state, each choosing which boards to read and whether to
 * keep the score, and all of them end in the five-argument FromJSON. ToJSON builds the payload for
 * the live screen, and toJson builds the server payload for the modes in JSONEnumGenerator.
 * SetCurrentBoard moves the current board into the previous slot and stores it in the app's board
 * repository before installing the new one.
 */
package com.caltalor.SpinnerApp.entities;

import android.text.TextUtils;

import com.caltalor.AndroidError;
import com.caltalor.SpinnerApp.SpinnerApp;
import com.caltalor.SpinnerApp.feature_controller.FeatureControllerHolder;
import com.caltalor.enums.DealerProblemHandling;
import com.caltalor.enums.GameOverOption;
import com.caltalor.logging.Logger;
import com.caltalor.teaching.TeacherCommentsController;
import com.caltalor.teaching.TeachingConfig;
import com.caltalor.teaching.TeachingServerOption;
import com.caltalor.teaching.screen_controller.TeachingDataResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most fields are written by FromJSON and read by the two serializers; nothing in the class is
 * synchronized, so callers that share an instance must order their own access.
 */
public class Game {

    /**
     * Taken from SpinnerApp.get() in the constructor; FromJSON pushes the dealer and tablet log
     * flags into it, and toJson reads them back from it.
     */
    private final SpinnerApp app;
    /**
     * Possible values of leaveTournamentOption; because FromJSON defaults that option to 0, a
     * message without the key means LEAVE_TOURNAMENT_WARNING.
     */
    public static final int LEAVE_TOURNAMENT_WARNING = 0;
    public static final int LEAVE_TOURNAMENT_PASSWORD = 1;

    /**
     * Set only through setFinished; Reset clears it when a new game is loaded.
     */
    private boolean mFinished = false;

    private String        Name = "";               // Tournament name
    private String        Table = "";              // Table id
    private boolean       Done = false;            // Tournament is complete
    private boolean       Started = false;         // Tournament has started
    /**
     * Boards per round; GetTotalBoards multiplies it by Rounds, and countBoardInRound returns it
     * unchanged.
     */
    private int           Boards = 0;              // Number of boards per round
    private int           Rounds = 0;              // Number of rounds
    private String        SessionID = "";          // Session ID

    /**
     * FromJSON replaces it only when the JSON carries a non-empty TableID, and fixTableID fills it
     * only while it is null or empty, so an id once known is kept until Reset or SetTableID.
     */
    private String        TableID = "";            // Table ID

    /**
     * Reset does not touch this field, so isNewRound and the duplicate-board check in FromJSON
     * still compare against the last board played after SetGame loads a new game.
     */
    private Board         previousBoardStruct = new Board(); // Previous Board struct
    private Board         CurrentBoard = new Board();        // Board currently being played on the tablet
    private Board         NextBoard  = new Board();          // Next board on the tablet

    /**
     * Parsed from the string "ServerSyncTime"; 0 means no periodic sync, as IsPeriodicServerSync
     * checks.
     */
    private int           PeriodicServerSyncTime = 0;

    /**
     * Honoured only on the tray version; when true, FromJSON reads CB and NB even if the caller
     * did not ask for them.
     */
    private boolean mShouldUseServerSequence = false;

    /**
     * FromJSON always overwrites this default, passing -1 to EjectCardMethod.from when the key is
     * missing.
     */
    private EjectCardMethod mEjectCardMethod = EjectCardMethod.ManualAtLiveScreen;

    private TournamentType mTournamentType = TournamentType.PAIR;
    private ScoreType mScoreType = ScoreType.MP;

    /**
     * Works as a one-shot flag: FromJSON and toJson can set it, and ToJSON reports it and then
     * clears it.
     */
    private boolean reinitLiveScreen = false;

    /**
     * Copied from the server's ReadyForSwap key; swapGame returns it as its result.
     */
    private boolean readyForSwap;

    /**
     * Cleared by FromJSON whenever the server reports that the table is not ready for swap;
     * otherwise it changes only through setSwapBlocked.
     */
    private boolean swapBlocked = false;

    private String tableName = "";

    private String tableNum = "";

    private String tourID = "";

    private AndroidError androidError;

    /**
     * Stored as the raw server int; dealerProblemHandling() converts it to the enum when read.
     */
    private int dealerProblemHandling;

    /**
     * Raw int from the server; gameOverOption() converts it through GameOverOption.create.
     */
    private int gameOverOption;

    private int alertOption;

    private int androidPowerSetting;

    private boolean showSuspiciousResult;

    private boolean suspiciousContract;

    private String suspiciousText;

    private boolean doLeadCheck;

    private boolean suggestTricks;

    private boolean mEnterContract;
    private boolean mEnterResult;
    private boolean mEnterLeadCard;


    /**
     * FromJSON fills it only while it is 0, and toJson writes it only when it is non-zero;
     * SetCurrentBoard and Reset are the other writers.
     */
    private int previousBoard;
    private String previousUniqueId;
    private String previousBoardId;

    /**
     * Count passed to SetDummyDealDone; IsDummyDealComplete treats 2 or more as complete.
     */
    private int m_DummyDeal = 0;

    private int trickEnterMethod;

    private boolean allowLoginByUserName;
    private boolean allowRegistrationNewUser;
    /**
     * 0, 1 and 2 map to isClubOnly, isClubAndFederation and isAllFederation.
     */
    private int userSearchOnTablet;

    /**
     * Decremented by reduceBoardsLeftToPlay and never taken below zero.
     */
    private int mBoardsLeftToPlay;

    private boolean mbShowDDGrid;
    private boolean allowReviewBidding;
    private String partialBidStr;
    private int numOfPlayedBoards;
    /**
     * The value 1 means tablet-controlled for isEjectControlledByTablet; any other value means it
     * is not.
     */
    private int ejectCardControlledByTablet;

    /**
     * isMasterSlave reports true only for the value 1.
     */
    private int tabletConfig;
    /**
     * Updated only from a non-empty TourID, and Reset does not clear it, so it keeps the last
     * tournament seen.
     */
    private String lastPlayedTournament;

    /**
     * Null until FromJSON has run once. ToJSON dereferences it without a check, so a game must be
     * parsed before ToJSON or GetGame is called; toJson guards against null.
     */
    private TeachingConfig teachingConfig;

    private TeachingDataResponse teachingData = new TeachingDataResponse();
    private TeacherCommentsController teachCommentsController = new TeacherCommentsController();
    private int leaveTournamentOption;
    /**
     * Default used until a message carries LeaveTournamentPass; a later message without the key
     * keeps the last value received.
     */
    private String leaveTournamentPassword = "1234";

    private boolean mShouldShowBoardResults = false;
    private boolean mShouldShowSessionResults = false;
    /**
     * Game-level score text. It is read from JSON only when FromJSON is not told to skip the
     * score, and ToJSON attaches it to both CB and NB.
     */
    private String score;
    private String scoreMsg;
    private boolean skipped;
    private int numOfTables;

    /**
     * Captures the application singleton once so that FromJSON and toJson can reach the log
     * settings.
     */
    public Game() {
        app = SpinnerApp.get();
    }

    public void setEnterContract(boolean enterContract) {
        this.mEnterContract = enterContract;
    }

    public boolean isEnterContract() {
        return mEnterContract;
    }

    public void setEnterResult(boolean enterResult) {
        this.mEnterResult = enterResult;
    }

    public boolean isEnterResult() {
        return mEnterResult;
    }

    public int getBoardsLeftToPlay() {
        return mBoardsLeftToPlay;
    }

    /**
     * Floors at zero: 1 becomes 0, and 0 stays 0.
     */
    public void reduceBoardsLeftToPlay() {
        if (mBoardsLeftToPlay != 0) {
            mBoardsLeftToPlay--;
        }
    }

    /**
     * Fills TableID only when it is null or empty. For example, "" plus "T5" gives "T5", while an
     * existing "T3" stays "T3".
     */
    public void fixTableID(String tableID) {
        if (TableID == null) {
            TableID = tableID;
        }
        if (TableID.isEmpty()) {
            TableID = tableID;
        }
    }

    public boolean isFinished() {
        return mFinished;
    }

    public void setFinished(boolean finished) {
        mFinished = finished;
    }

    public boolean isTeam() {
        return mTournamentType == TournamentType.TEAM;
    }

    public boolean shouldUseServerSequence() {
        return mShouldUseServerSequence;
    }

    /**
     * Counts both the pair and the team Swiss formats.
     */
    public boolean isSwiss() {
        return mTournamentType == TournamentType.SWISS_PAIRS
                || mTournamentType == TournamentType.SWISS_TEAMS;
    }

    public void increaseNumberOfPlayedBoards() {
        numOfPlayedBoards++;
    }

    /**
     * Adds count at once. The other overload adds one, and FromJSON overwrites the total from
     * BoardsPlayed.
     */
    public void increaseNumberOfPlayedBoards(int count) {
        numOfPlayedBoards += count;
    }

    public int getNumOfTables() {
        return numOfTables;
    }

    public EjectCardMethod getEjectCardMethod() {
        return mEjectCardMethod;
    }

    public String getPreviousBoardId() {
        return previousBoardId;
    }

    public boolean allowReviewBidding() {
        return allowReviewBidding;
    }

    public String getPartialBidStr() {
        return partialBidStr;
    }

    public void setPartialBidStr(String partialBidStr) {
        this.partialBidStr = partialBidStr;
    }

    /**
     * Returns the live object, so callers that change it change the game state directly.
     */
    public Board GetCurrentBoard() { return CurrentBoard; }

    /**
     * A round starts either when the current board number is 1, or when the previous board has a
     * non-zero round that differs from the current one. For example, previous round 2 and current
     * round 3 gives true. A fresh previous Board with round 0 gives false unless the current board
     * is 1.
     */
    public boolean isNewRound() {
        if (CurrentBoard != null) {
            if (CurrentBoard.GetBoard() == 1) {
                return true;
            } else if (previousBoardStruct != null && previousBoardStruct.GetRound() != 0
                    && previousBoardStruct.GetRound() != CurrentBoard.GetRound()) {
                return true;
            }
        }
        return false;
    }

    public void setPreviousBoardStruct(Board previousBoard) {
        previousBoardStruct = previousBoard;
    }

    public Board getPreviousBoardStruct() {
        return previousBoardStruct;
    }

    public int getPreviousBoard() {
        return previousBoard;
    }

    /**
     * True for barometer types 0 and 1; FromJSON stores 0 when the key is missing, so an absent
     * value counts as set.
     */
    public boolean isBarometerSet() {
        return barometerType < 2;
    }

    public Board GetNextBoard() { return NextBoard; }

    /**
     * Non-compact, so NB is included; this goes through ToJSON and so needs teachingConfig to be
     * already parsed.
     */
    public JSONObject GetGame() {
        return ToJSON(new JSONObject(), false);
    }

    /**
     * The only difference from GetGameStateChanges is the first flag passed to GetBoardStateJSON
     * (false here, true there); a null argument gets a fresh object.
     */
    public JSONObject GetGameState(JSONObject oJSON) {
        if ( oJSON == null ) oJSON = new JSONObject();
        return CurrentBoard.GetBoardStateJSON(oJSON, false, false);
    }


    public JSONObject GetGameStateChanges(JSONObject oJSON) {
        if ( oJSON == null ) oJSON = new JSONObject();
        return CurrentBoard.GetBoardStateJSON(oJSON, true, false);
    }

    /**
     * String form of the changes-only state, built on a new JSONObject.
     */
    public String GetGameStateChanges() {
        JSONObject oJSON = GetGameStateChanges(null);
        return oJSON.toString();
    }


    /**
     * @param nextBoard Do we need to read the next board ?
     * true means get the NB object into the game structure
     */
    public boolean SetGame(String sGame, boolean nextBoard) {
        JSONObject oJSON = null;
        // sGame must be non-null; empty input returns false before Reset, so the current game is
        // kept.
        if ( sGame.isEmpty() ) {
            return false;
        }
        // Reset runs before parsing, so malformed JSON leaves a cleared game and a false return.
        Reset();
        try {
            oJSON = new JSONObject(sGame);
            // The three-argument FromJSON always reads the score and always asks for CB; NB is
            // read only when nextBoard is true.
            return FromJSON(oJSON, nextBoard, true);
        } catch ( JSONException e ) {
            Logger.crit("JSONException: " + e.toString());
        }

        return false;
    }

    /**
     * Unlike SetGame, nothing is reset first, so fields missing from the message keep their
     * has-guarded values.
     */
    public boolean swapGame(String sGame, boolean nextBoard) {
        JSONObject oJSON = null;
        if (sGame.isEmpty()) {
            Logger.warn("Empty sting");
            return false;
        }
        try {
            oJSON = new JSONObject(sGame);
            FromJSON(oJSON, nextBoard, true);
            // The result is the server's ReadyForSwap flag rather than the parse result. That flag
            // is stored before any board is read, so it is returned even when the board parse
            // fails.
            return readyForSwap;
        } catch (JSONException e ) {
            Logger.crit("JSONException: " + e.toString());
        }

        return false;
    }

    /**
     * The updateWithoutCB and update methods pass updateScore into FromJSON's skipScore slot, so
     * true keeps the current score and scoreMsg.
     */
    public boolean updateWithoutCB(String json, int enumGenerator, boolean updateScore) {
        JSONObject oJSON = null;
        if ( json.isEmpty() ) {
            Logger.warn("Empty sting");
            return false;
        }
        try {
            oJSON = new JSONObject(json);
            // The current board is read here only when the server sequence flag is on, since
            // getCurrentBoard is false.
            return FromJSON(oJSON, enumGenerator, updateScore, false, false );

        } catch ( JSONException e ) {
            Logger.crit("JSONException: " + e.toString());
        }

        return false;
    }

    public boolean update(String json, int enumGenerator, boolean updateScore, boolean nextBoard) {
        JSONObject oJSON = null;
        if ( json.isEmpty() ) {
            Logger.warn("Empty sting");
            return false;
        }
        try {
            oJSON = new JSONObject(json);
            // Reads CB always and NB only when nextBoard is true (or when the server sequence flag
            // is on).
            return FromJSON(oJSON, enumGenerator, updateScore, nextBoard, true );

        } catch ( JSONException e ) {
            Logger.crit("JSONException: " + e.toString());
        }

        return false;
    }


    /**
     * Adds the key to the caller's object and returns that same object, even when put fails.
     */
    public JSONObject TableIDToJSON(JSONObject oJSON) {
        try {
            oJSON.put("TableID", TableID);
        } catch ( JSONException e ) {
            Logger.crit("JSONException: " + e.toString());
        }
        return oJSON;
    }

    /**
     * @param compact if true then do not write NB board into the JSON
     */

    public JSONObject ToJSON(JSONObject oJSON, boolean compact) {
        // Builds the live-screen payload. Along the way it clears two one-shot flags:
        // reinitLiveScreen, and the current board's force-bidding-click flag.
        try {
            oJSON.put("reinitLiveScreen", reinitLiveScreen);
            oJSON.put("suggestTricks", suggestTricks);
            oJSON.put("Name", Name);
            oJSON.put("Table", Table);
            oJSON.put("NumberOfTables", numOfTables);
            oJSON.put("Rounds", Integer.toString(Rounds));
            oJSON.put("Boards", Integer.toString(Boards));
            oJSON.put("ShowSuspiciousResult", showSuspiciousResult);
            oJSON.put("SuspiciousContract", suspiciousContract);
            oJSON.put("SuspiciousText", suspiciousText);
            oJSON.put("DoLeadCheck", doLeadCheck);
            oJSON.put("EjectCardMethod", mEjectCardMethod.getValue());

            // CB and NB carry the game-level score. PB carries the score stored on the previous
            // board itself, so a new result for the current board does not change PB.
            oJSON.put("CB", CurrentBoard.ToJSON(score, scoreMsg, mTournamentType.getValue(), new JSONObject(), compact));
            oJSON.put("PB", previousBoardStruct.ToJSON(previousBoardStruct.getLocalScore(), previousBoardStruct.getLocalScoreMsg(), mTournamentType.getValue(), new JSONObject(), compact));

            if (!compact) {
                oJSON.put("NB", NextBoard.ToJSON(score, scoreMsg, mTournamentType.getValue(), new JSONObject(), false));
            }
            oJSON.put("connectionQualityCheckEnabled", FeatureControllerHolder.INSTANCE.getFeatureConfig().isCommunicationQualityEnabled());
            oJSON.put("dealerProblemHandling", dealerProblemHandling);
            oJSON.put("alertOption", alertOption);
            // Every teaching flag below is derived from this server version together with the
            // teaching config and controller.
            TeachingServerOption serverVersion = TeachingServerOption.from(teachingConfig.getVersion());
            oJSON.put("enableTeaching", FeatureControllerHolder.INSTANCE.getFeatureConfig().isTeachingEnabled());
            // Because && binds tighter than ||, this is true when the config allows entering the
            // opening lead, or when the version is neither V1 nor V2.
            oJSON.put("allowEnterLead", teachingConfig.getEnterOpeningLead() || serverVersion != TeachingServerOption.V1 && serverVersion != TeachingServerOption.V2);

            // The teacher's lead is shown when the controller asks for it, or always under V1 and
            // V2; otherwise overruleLeadValue is sent empty while teacherLeadValue still carries
            // the card.
            boolean leadValueVisible = (teachCommentsController.getShowTeachersLead() || (serverVersion == TeachingServerOption.V1 || serverVersion == TeachingServerOption.V2));
            oJSON.put("overruleLeadValue", leadValueVisible ? teachingData.getSuggestedLeadCard() : "");
            oJSON.put("teacherLeadValue", teachingData.getSuggestedLeadCard());
            oJSON.put("teacherFinalBid", teachingData.getFinalBid());
            // Comments are sent only when the controller allows them; otherwise the value is an
            // empty string.
            oJSON.put("teacherLeadComments", teachCommentsController.getShowTeachersComments() ? teachingData.getCommentLead() : "");
            oJSON.putOpt("overruleOpeningLead", teachingConfig.getOverruleOpeningLead());
            oJSON.putOpt("overruleFinalBid", teachingConfig.getOverruleFinalBid());
            // Trick entry is enabled for V5, V6 and V7, and accept only for V6 and V7.
            oJSON.put("allowTricks", serverVersion == TeachingServerOption.V5 || serverVersion == TeachingServerOption.V6 || serverVersion == TeachingServerOption.V7);
            oJSON.put("allowAccept", serverVersion == TeachingServerOption.V6 || serverVersion == TeachingServerOption.V7);
            oJSON.putOpt("showToolbar", teachingConfig.getShowTopMenu());
            oJSON.putOpt("forceBiddingClick", CurrentBoard.isForceBiddingClick());
            // Bidding is skipped under V3, or under V1 or V2 only while force bidding click is
            // set. For example, V2 with the flag off gives false.
            oJSON.put("skipBidding", serverVersion == TeachingServerOption.V3 || CurrentBoard.isForceBiddingClick() && (serverVersion == TeachingServerOption.V2 || serverVersion == TeachingServerOption.V1));
            // Cleared after it has been reported, so a second ToJSON call sends false for
            // forceBiddingClick and the V1/V2 skipBidding case.
            if (CurrentBoard.isForceBiddingClick()) {
                CurrentBoard.setForceBiddingClick(false);
            }
            oJSON.putOpt("showLeadButtons", teachCommentsController.getShouldShowLeadButtons());
            oJSON.putOpt("regAndShowPlayers", teachingConfig.getRegAndShowPlayers());
            oJSON.putOpt("showSkipButton", teachingConfig.getShowSkipButton());
            boolean isVisible = teachingConfig.getShowCommentsToPlayer();
            oJSON.putOpt("showCommentsToPlayer", isVisible);
            // Each seat flag needs both the config switch and a non-empty comment for that seat.
            oJSON.putOpt("playerCommentN", isVisible && !TextUtils.isEmpty(teachingData.getCommentNorth()));
            oJSON.putOpt("playerCommentS", isVisible && !TextUtils.isEmpty(teachingData.getCommentSouth()));
            oJSON.putOpt("playerCommentE", isVisible && !TextUtils.isEmpty(teachingData.getCommentEast()));
            oJSON.putOpt("playerCommentW", isVisible && !TextUtils.isEmpty(teachingData.getCommentWest()));
            // The before-board and after-board flags need both the config switch and a non-empty
            // comment of that kind.
            oJSON.putOpt("beforeBoard", teachingConfig.getShowBeforeEachBoard() && !TextUtils.isEmpty(teachingData.getCommentBoard()));
            oJSON.putOpt("afterBoard", teachingConfig.getShowAfterEachBoard() && !TextUtils.isEmpty(teachingData.getCommentPostMortem()));
            oJSON.putOpt("beforeGame", teachingConfig.getShowCommentsBeforeGame() && !TextUtils.isEmpty(teachingData.getCommentBeforeGame()));
            oJSON.putOpt("afterGame", teachingConfig.getShowCommentsAfterGame() && !TextUtils.isEmpty(teachingData.getCommentAfterGame()));
        } catch ( JSONException e ) {
            Logger.crit("JSONException: " + e.toString());
        }

        // Runs even after a caught exception, so the rebuild request is sent at most once.
        if ( reinitLiveScreen ) reinitLiveScreen = false;
        return oJSON;
    }

    /**
     * Shorthand that passes generator 0 and never skips the score.
     */
    private boolean FromJSON(JSONObject oJSON, boolean nextBoard, boolean currentBoard ) {
        return FromJSON(oJSON, 0, false, nextBoard, currentBoard);
    }

    /**
     * Returns false only for null input, a missing CB while the current board is invalid, or a
     * failed CB or NB parse. Any exception is logged and still returns true, keeping the fields
     * set before it.
     */
    private boolean FromJSON(JSONObject oJSON, int enumGenerator, boolean skipScore, boolean getNextBoard, boolean getCurrentBoard) {

        if ( oJSON == null ) return false;

        try {
            reinitLiveScreen = oJSON.optBoolean("reinitLiveScreen", false);
            // A server that is not ready for swap also lifts any local swap block.
            readyForSwap = oJSON.optBoolean("ReadyForSwap", false);
            if (readyForSwap) {
                reinitLiveScreen = true;
            } else {
                swapBlocked = false;
            }

            // The live screen is always rebuilt
            reinitLiveScreen = true;

            tableName = oJSON.optString("TableName", "");

            // Outside the tray version the flag is forced off, so only the caller's booleans
            // decide which boards are read.
            if (AppConfig.Companion.isTrayVersion()) {
                mShouldUseServerSequence =
                        oJSON.optBoolean("ShouldUseServerSequence", mShouldUseServerSequence);
            } else {
                mShouldUseServerSequence = false;
            }
            barometerType = oJSON.optInt("BarometerType", 0);

            numOfTables = oJSON.optInt("NumberOfTables", 0);

            tableNum = oJSON.optString("TableNum", "");

            tourID = oJSON.optString("TourID", "");

            // A missing ErrorCode becomes the SUCCESS constant through its ordinal.
            androidError = AndroidError.from(oJSON.optInt("ErrorCode", AndroidError.SUCCESS.ordinal()));

            if (!TextUtils.isEmpty(tourID)) {
                lastPlayedTournament = tourID;
            }

            Name = oJSON.optString("Name", "");

            Table = oJSON.optString("Table", "");

            // A Table of two or more characters overrides TableNum with everything after the first
            // character. For example, "T12" gives "12", while a one-character Table keeps the
            // TableNum value.
            if (!Table.isEmpty() && Table.length() >= 2) {
                tableNum = Table.substring(1);
            }

            // optInt and optBoolean without a default give 0 or false, so each of these settings
            // resets when its key is absent.
            dealerProblemHandling = oJSON.optInt("DealerProblemHandling");

            showSuspiciousResult = oJSON.optBoolean("ShowSuspiciousResult");

            suspiciousContract = oJSON.optBoolean("SuspiciousContract");

            String text = oJSON.optString("SuspiciousText");
            // suspiciousText keeps its current value unless enumGenerator is 4202; only then does
            // it take the text from the JSON.
            suspiciousText = enumGenerator != 4202 ? suspiciousText : text;

            doLeadCheck = oJSON.optBoolean("DoLeadCheck");

            gameOverOption = oJSON.optInt("GameOverOption");

            alertOption = oJSON.optInt("AlertOption");

            androidPowerSetting = oJSON.optInt("AndroidPowerSetting");

            suggestTricks = oJSON.optBoolean("SuggestTricks");

            mEjectCardMethod = EjectCardMethod.Companion.from(oJSON.optInt("EjectCardMethod", -1));
            mBoardsLeftToPlay = oJSON.optInt("BoardsLeftToPlay", 0);

            // The server value is used only while previousBoard is 0; once SetCurrentBoard has set
            // it, later messages are ignored until Reset.
            if (previousBoard == 0) {
                previousBoard = oJSON.optInt("PreviousBoard",
                        previousBoard);
            }

            boolean createDealerLogs = oJSON.optBoolean("CreateDealerLogs");
            boolean createTabletLogs = oJSON.optBoolean("CreateTabletLogs");
            // These are app-wide settings stored on SpinnerApp; toJson reads them back from there
            // rather than from this object.
            app.setCreateDealerLogsEnabled(createDealerLogs);
            app.setCreateTabletLogsEnabled(createTabletLogs);

            allowReviewBidding = oJSON.optBoolean("AllowReviewBidding");
            tabletConfig = oJSON.optInt("TabletConfiguration");
            // A missing teaching object is parsed from an empty one. With the feature disabled, a
            // default TeachingConfig replaces it, so teachingConfig is non-null once this point is
            // passed.
            JSONObject jsonObject = oJSON.optJSONObject("teaching");
            if (jsonObject == null) jsonObject = new JSONObject();
            teachingConfig = TeachingConfig.Companion.fromJson(jsonObject);
            if (!FeatureControllerHolder.INSTANCE.getFeatureConfig().isTeachingEnabled()) {
                teachingConfig = new TeachingConfig();
            }
            partialBidStr = oJSON.optString("PartialBidStr", "");
            leaveTournamentOption = oJSON.optInt("LeaveTournamentOption", 0);
            // Keeps the last password when the key is missing.
            leaveTournamentPassword = oJSON.optString("LeaveTournamentPass", leaveTournamentPassword);

            // optString also returns the text of a numeric value, so both the string form from
            // ToJSON and the numeric form from toJson parse here. Non-numeric text throws and ends
            // parsing at the catch below.
            String Rounds_Str = oJSON.optString("Rounds", "");
            if ( Rounds_Str.isEmpty() ) {
                Rounds = 0;
            } else {
                Rounds = Integer.parseInt(Rounds_Str);
            }

            String Boards_Str = oJSON.optString("Boards", "");
            if ( Boards_Str.isEmpty() ) {
                Boards = 0;
            } else {
                Boards = Integer.parseInt(Boards_Str);
            }

            // Note that toJson writes the count under BoardsPlayed as well as NumberOfResults;
            // only BoardsPlayed is read back.
            String NumberOfResults_Str = oJSON.optString("BoardsPlayed");
            if ( NumberOfResults_Str.isEmpty() ) {
                numOfPlayedBoards = 0;
            } else {
                numOfPlayedBoards = Integer.parseInt(NumberOfResults_Str);
            }

            SessionID = oJSON.optString("SessionID", "");

            // Only a non-empty TableID replaces the stored one, matching fixTableID.
            if (oJSON.has("TableID")){
                if (!oJSON.optString("TableID","").isEmpty()) {
                TableID = oJSON.optString("TableID", "");
                }
            }

            // These has-guarded keys keep their previous value when absent, unlike the opt-read
            // settings above. getBoolean and getInt throw when the type is wrong, which the outer
            // catch logs.
            if (oJSON.has("EnterLeadCard")) {
                mEnterLeadCard = oJSON.getBoolean("EnterLeadCard");
            }

            if (oJSON.has("EnterContract")) {
                mEnterContract = oJSON.getBoolean("EnterContract");
            }

            if (oJSON.has("EnterResult")) {
                mEnterResult = oJSON.getBoolean("EnterResult");
            }


            if (oJSON.has("ShowDDGrid")) {
                mbShowDDGrid = oJSON.getBoolean("ShowDDGrid");
            }

            if (oJSON.has("TrickEnterMethod")) {
                trickEnterMethod = oJSON.getInt("TrickEnterMethod");
            }

            // The key is spelled "SesionType", the same as JSONEnum.SessionType and toJson.
            if (oJSON.has("SesionType")) {
                int sesionTypeVal = oJSON.getInt("SesionType");
                mTournamentType = TournamentType.Companion.from(sesionTypeVal);
            }

            if(oJSON.has("ScoreType")){
                // The default 1 applies only when ScoreType is present but not numeric.
                int scoreTypeVal = oJSON.optInt("ScoreType", 1);
                mScoreType = ScoreType.Companion.from(scoreTypeVal);
            }

            if (oJSON.has("EjectCardControlledByTablet")) {
                ejectCardControlledByTablet = oJSON.getInt("EjectCardControlledByTablet");
            }

            // These keep their current values when the keys are missing.
            mShouldShowBoardResults = oJSON.optBoolean(
                    "ShowResultsAfterPlay", mShouldShowBoardResults);
            mShouldShowSessionResults = oJSON.optBoolean(
                    "ShowSessionResultsAfterPlay", mShouldShowSessionResults);

            if (!skipScore) {
                score = oJSON.optString("Score");
                scoreMsg = oJSON.optString("ScoreMsg");
            }

            allowLoginByUserName = oJSON.optBoolean("AllowLoginByUserName");
            allowRegistrationNewUser = oJSON.optBoolean("AllowRegistrationNewUser");
            userSearchOnTablet = oJSON.optInt("UserSearchOnTablet");

            // Current Board
            if ( (getCurrentBoard) || mShouldUseServerSequence ) {
                // A missing CB is tolerated only when the current board is already valid.
                if ( !oJSON.has("CB") ) {
                    if ( !CurrentBoard.IsValid() ) {
                        Logger.warn("Missing CB");
                        return false;
                    }
                } else {
                    // Check if board is already retrieved
                    Board tempBoard = new Board();
                    // The first flag marks tablet-controlled card ejection, and the second marks
                    // more than one table; the same pair is passed to every board parse here.
                    tempBoard.FromJSON(oJSON.optJSONObject("CB"), mEjectCardMethod == EjectCardMethod.TabletControlled, numOfTables > 1);

                    // When the incoming board number matches the previous board, the board is
                    // treated as already handled. The method returns early and skips the teaching
                    // copy, NB and the sync time. For example, previous board 7 with incoming CB 7
                    // stops here.
                    if (CurrentBoard.IsValid() && tempBoard.GetBoardNum() == previousBoardStruct.GetBoardNum()) {
                        return true;
                    }

                    if ( !CurrentBoard.FromJSON(oJSON.optJSONObject("CB"), mEjectCardMethod == EjectCardMethod.TabletControlled, numOfTables > 1) ) {
                        Logger.warn("Reading CB failed");
                        return false;
                    }
                    // With tablet-controlled ejection, a board that has a wait holds its cards.
                    if (CurrentBoard.HasWait() && mEjectCardMethod == EjectCardMethod.TabletControlled) {
                        CurrentBoard.GetWait().setHoldCards(true);
                    }
                }
            }

            // In teacher tournaments, the teaching data from the previous exchange is copied into
            // the current board's state.
            boolean isSuggestion = mTournamentType == TournamentType.TEACHER;
            if (isSuggestion) {
                String oppeningLeadFromPrev = teachingData.getSuggestedLeadCard();
                TeachingServerOption server = TeachingServerOption.from(teachingConfig.getVersion());
                boolean sendRightLead = (server == TeachingServerOption.V1 || server == TeachingServerOption.V2);
                // The suggested lead is copied only under V1 and V2.
                if (sendRightLead && !TextUtils.isEmpty(oppeningLeadFromPrev)) {
                    CurrentBoard.GetState().SetOpeningLead(oppeningLeadFromPrev);
                }
                String tricks = teachingData.getWinnerOfTrick();
                if (!TextUtils.isEmpty(tricks)) {
                    // The trick winner is parsed as an int; non-numeric text throws and is logged
                    // by the outer catch.
                    CurrentBoard.GetState().SetNumberOfTricks(Integer.parseInt(tricks));
                }
                String bidpart = teachingData.getBidStr();
                // The partial bidding is applied for V1, V2 and V3.
                if ((sendRightLead || server == TeachingServerOption.V3) && !TextUtils.isEmpty(bidpart)) {
                    CurrentBoard.GetState().setBidPart(bidpart);
                }
                if (teachingConfig.getOverruleVulnerability()) {
                    CurrentBoard.setDealer(teachingData.getDistribution().getDealer());
                }
            }

            // A missing NB object, or one without a BoardID, keeps the existing NextBoard.
            if ( (getNextBoard) || mShouldUseServerSequence) {
                // Next Board
                JSONObject NB = oJSON.optJSONObject("NB");
                if (NB == null) {
                    Logger.dev("No next board");
                } else if (!NB.optString("BoardID", "").isEmpty()) {
                    if (!NextBoard.FromJSON(NB, mEjectCardMethod == EjectCardMethod.TabletControlled, numOfTables > 1)) {
                        Logger.warn("Reading NB failed");
                        return false;
                    }
                } else {
                    Logger.dev("No next board");
                }
            }

            // Stored as a string on the wire; a missing key gives 0, which disables periodic sync.
            PeriodicServerSyncTime = Integer.parseInt(oJSON.optString("ServerSyncTime", "0"));

        } catch ( Exception e ) {
            Logger.exception(e);
        }

        return true;
    }

    /*
    // enumGenerator conditions
    */
    public static class JSONEnumGenerator {
        public static final int None = 0;
        public static final int Sync = 1;
        public static final int Done = 2;
        public static final int DoneWithoutCB = 3;
        public static final int Cache = 4;
    }

    /**
     * Convert class member variables to JSON format
     * New instances of JSON objects are created and returned
     */
    public JSONObject toJson(int enumGenerator) {
        JSONObject oJSON = new JSONObject();

        try {
            // ReadyForSwap is left out for Sync and Cache. A true readyForSwap also sets
            // reinitLiveScreen, which ToJSON will later report and clear.
            if ( enumGenerator != JSONEnumGenerator.Sync && enumGenerator != JSONEnumGenerator.Cache) oJSON.put("ReadyForSwap", readyForSwap);
            if (readyForSwap) {
                reinitLiveScreen = true;
            }
            // We should not rebuild live screen in case of
            // simple sync return from server
            if ( enumGenerator != JSONEnumGenerator.Sync ) {
                oJSON.put("reinitLiveScreen", reinitLiveScreen);
            }

            if ( enumGenerator != JSONEnumGenerator.Sync ) {
                oJSON.put("TableName", tableName);
            }

            oJSON.put("NumberOfTables", numOfTables);

            if ( enumGenerator != JSONEnumGenerator.Sync ) {
                oJSON.put("TableNum", tableNum);
            }

            if ( enumGenerator != JSONEnumGenerator.Sync ) {
                oJSON.put("TourID", tourID);
            }

            // The error code is sent only when one has been parsed, and never for Sync.
            if (enumGenerator != JSONEnumGenerator.Sync && androidError != null) {
                oJSON.put("ErrorCode", androidError.val());
            }

            oJSON.put("BarometerType", barometerType);

            oJSON.put("Name", Name);

            oJSON.put("Table", Table);

            oJSON.put("DealerProblemHandling", dealerProblemHandling);

            oJSON.put("GameOverOption", gameOverOption);

            oJSON.put("AlertOption", alertOption);

            oJSON.put("AndroidPowerSetting", androidPowerSetting);

            oJSON.put("SuggestTricks", suggestTricks);

            // Log flags come from the app object, where FromJSON stored them.
            oJSON.put("CreateDealerLogs", app.shouldCreateDealerLogs());

            oJSON.put("CreateTabletLogs", app.shouldCreateTabletLogs());

            oJSON.put("AllowReviewBidding", allowReviewBidding);

            oJSON.put("TabletConfiguration", tabletConfig);

            oJSON.put("TableID", TableID);

            oJSON.put("EjectCardMethod", mEjectCardMethod.getValue());

            oJSON.put("EnterLeadCard", mEnterLeadCard);
            // Omitted while 0, which lets the receiving FromJSON keep or fill its own value.
            if (previousBoard != 0) {
                oJSON.put("PreviousBoard", previousBoard);
            }

            oJSON.put("TrickEnterMethod", trickEnterMethod);

            oJSON.put("AllowLoginByUserName", allowLoginByUserName);

            oJSON.put("AllowRegistrationNewUser", allowRegistrationNewUser);

            oJSON.put("UserSearchOnTablet", userSearchOnTablet);

            oJSON.put("BoardsLeftToPlay", mBoardsLeftToPlay);

            oJSON.put("EnterContract", mEnterContract);

            oJSON.put("EnterResult", mEnterResult);

            oJSON.put("ShowSuspiciousResult", showSuspiciousResult);

            oJSON.put("SuspiciousContract", suspiciousContract);

            oJSON.put("SuspiciousText", suspiciousText);

            oJSON.put("DoLeadCheck", doLeadCheck);

            oJSON.put("ShowDDGrid", mbShowDDGrid);

            oJSON.put("EjectCardControlledByTablet", ejectCardControlledByTablet);

            // NumberOfResults is put again below with tabletConfig, and JSONObject.put replaces
            // the earlier value, so the output carries tabletConfig under this key.
            oJSON.put("NumberOfResults", numOfPlayedBoards);

            oJSON.put("SesionType", mTournamentType.getValue());

            oJSON.put("ScoreType", mScoreType.getValue());

            oJSON.put("NumberOfResults", tabletConfig);

            oJSON.put("PartialBidStr", partialBidStr);

            if (enumGenerator != JSONEnumGenerator.Sync) {
                oJSON.put("LeaveTournamentOption", leaveTournamentOption);
            }
            if (enumGenerator != JSONEnumGenerator.Sync) {
                oJSON.put("LeaveTournamentPass",
                        leaveTournamentPassword);
            }

            // Written as numbers here, while ToJSON writes strings; FromJSON accepts both.
            oJSON.put("Rounds", Rounds);
            oJSON.put("Boards", Boards);

            oJSON.put("BoardsPlayed", numOfPlayedBoards);

            oJSON.put("SessionID", SessionID);


            oJSON.put("ShowResultsAfterPlay",
                    mShouldShowBoardResults);
            oJSON.put("ShowSessionResultsAfterPlay",
                    mShouldShowSessionResults);

            // On Android's JSONObject, putting a null value removes the key, so a score never set
            // is simply absent.
            oJSON.put("Score", score);
            oJSON.put("ScoreMsg", scoreMsg);

            // Skipped before the first FromJSON, when the config is still null.
            if (teachingConfig != null) {
                oJSON.put("teaching", TeachingConfig.Companion.toJson(teachingConfig));
            }

            if ( CurrentBoard != null ) {
                // CB is left out for Sync and DoneWithoutCB.
                if ( enumGenerator != JSONEnumGenerator.Sync && enumGenerator != JSONEnumGenerator.DoneWithoutCB) {
                    oJSON.put("CB", CurrentBoard.toJson(enumGenerator));
                }
            }

            if ( NextBoard != null ) {
                // NB is left out only for Sync.
                if ( enumGenerator != JSONEnumGenerator.Sync ) {
                    oJSON.put("NB", NextBoard.toJson(enumGenerator));
                }
            }

            if (previousBoardStruct != null) {
                // PB is written only for Cache, so that a cached game can restore its previous
                // board.
                if ( enumGenerator == JSONEnumGenerator.Cache ) {
                    oJSON.put("PB", previousBoardStruct.toJson(enumGenerator));
                }
            }

            oJSON.put("ServerSyncTime", String.valueOf(PeriodicServerSyncTime));
        } catch ( Exception e ) {
            Logger.crit("Exception: " + e.toString());
        }

        return oJSON;
    }

    // Getters & Setters

    public ScoreType getScoreType() { return mScoreType; }

    public String getScore() {
        return score;
    }

    /**
     * Judge-entered scores leave the stored score unchanged.
     */
    public void setScore(int score, boolean judge) {
        if (!judge) {
            this.score = String.valueOf(score);
        }
    }

    public String getScoreMsg() {
        return scoreMsg;
    }

    public void setScoreMsg(String scoreMsg) {
        this.scoreMsg = scoreMsg;
    }

    public int countBoardInRound() {
        return Boards;
    }

    public String GetName() { return Name; }

    public String GetTable() { return Table; }

    public boolean GetDone() { return Done; }

    public boolean GetStarted() { return Started; }

    public void SetDone(boolean done) { Done = done; }

    public void SetStarted(boolean started) { Started = started; }

    public int GetRounds() { return Rounds; }

    public int GetBoards() { return Boards; }

    /**
     * For example, 3 rounds of 4 boards gives 12.
     */
    public int GetTotalBoards() { return Rounds * Boards; }

    public String GetSessionID() { return SessionID; }

    public String GetTableID() { return TableID; }

    /**
     * The unique id must be captured before CurrentBoard changes, because getUniqueBoardId reads
     * the current board. The outgoing board is then stored in the repository under TableID and
     * kept as the previous board.
     */
    public void SetCurrentBoard(Board board) {
        previousUniqueId = getUniqueBoardId();
        previousBoard = CurrentBoard.GetBoardNum();
        previousBoardId = CurrentBoard.GetBoardID();
        SpinnerApp.get().boardsRepo().add(TableID, CurrentBoard);
        previousBoardStruct = CurrentBoard;
        CurrentBoard = board;
        // On multi-table sessions with tablet-controlled ejection, the new board starts its wait
        // for its round right away.
        if (mEjectCardMethod == EjectCardMethod.TabletControlled
                && numOfTables > 1
                && CurrentBoard.HasWait()) {
            CurrentBoard.GetWait().startWait(CurrentBoard.GetRound());
        }
    }

    public void SetNextBoard(Board board) {
        NextBoard = board;
    }

    /**
     * Clears tournament identity and the boards, but keeps previousBoardStruct, score, scoreMsg,
     * teachingConfig, lastPlayedTournament and the has-guarded and opt-read settings until the
     * next FromJSON.
     */
    public void Reset() {
        Name = "";
        Table = "";
        Done = false;
        Started = false;
        Boards = 0;
        Rounds = 0;
        SessionID = "";
        TableID = "";
        // New empty boards replace the old ones rather than being cleared, so references held
        // elsewhere keep the old objects.
        CurrentBoard = new Board();
        NextBoard = new Board();
        m_DummyDeal = 0;
        readyForSwap = false;
        tableName = "";
        tableNum = "";
        tourID = "";
        teachingData = new TeachingDataResponse();
        teachCommentsController.clear();
        mFinished = false;
        previousBoard = 0;
        previousBoardId = "";
        previousUniqueId = "";
    }

    public boolean IsDummyDealComplete() {
        return m_DummyDeal >= 2;
    }

    public void SetDummyDealDone(int iCount) {
        Logger.info("DummyDealDone " + iCount);
        m_DummyDeal = iCount;
    }

    public int GetDummyDeal() { return m_DummyDeal; }

    public void SetTableID( String ID ) {
        TableID = ID;
        Logger.info("(GP)  NEW GAME TABLE ID: " + TableID);
    }

    /**
     * Uses String.hashCode, so distinct ids can give the same int, and an empty TableID gives 0.
     */
    public int GetTableID_int() {
        int iID = 0;

        iID = TableID.hashCode();

        return iID;
    }

    public int GetPeriodicServerSyncTime() {
        return PeriodicServerSyncTime;
    }

    public boolean IsPeriodicServerSync() {
        return PeriodicServerSyncTime != 0;
    }

    /**
     * Only CHARGER tournaments sync the wait periodically.
     */
    public boolean isPeriodicChargeWaitSync() {
        return tournamentType() == TournamentType.CHARGER;
    }

    public int boardsPlayed() {
        return numOfPlayedBoards;
    }

    public void setBoardsPlayed(int boardsPlayed) {
        numOfPlayedBoards = boardsPlayed;
    }

    public int trickMethod() {
        return trickEnterMethod;
    }

    public TournamentType tournamentType() {
        return mTournamentType;
    }

    public boolean isEjectControlledByTablet() {
        return ejectCardControlledByTablet == 1;
    }

    public boolean isReadyForSwap() {
        return readyForSwap;
    }

    public void setReadyForSwap(boolean readyForSwap) {
        this.readyForSwap = readyForSwap;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getTableNum() {
        return tableNum;
    }

    public void setTableNum(String tableNum) {
        this.tableNum = tableNum;
    }

    public String getTourID() {
        return tourID;
    }

    public void setTourID(String tourID) {
        this.tourID = tourID;
    }

    public String getSessionID() {
        return SessionID;
    }

    public void setSessionID(String sessionID) {
        SessionID = sessionID;
    }


    public boolean isReinitLiveScreen() {
        return reinitLiveScreen;
    }

    public void setReinitLiveScreen(boolean reinitLiveScreen) {
        this.reinitLiveScreen = reinitLiveScreen;
    }

    public boolean isSwapBlocked() {
        return swapBlocked;
    }

    public void setSwapBlocked(boolean swapBlocked) {
        this.swapBlocked = swapBlocked;
    }

    public String getLastPlayedTournament() {
        return lastPlayedTournament;
    }

    public AndroidError getAndroidError() {
        return androidError;
    }

    public DealerProblemHandling dealerProblemHandling() {
        // Looks the enum up by the decimal text of the stored int. For example, 2 is looked up as
        // "2".
        return DealerProblemHandling.valueOf(String.valueOf(dealerProblemHandling));
    }

    public GameOverOption gameOverOption() {
        return GameOverOption.create(gameOverOption);
    }

    public int alertOption() {
        return alertOption;
    }

    public int androidPowerSetting() {
        return androidPowerSetting;
    }

    public String getUniqueBoardId() {
        // Plain concatenation with no separator. For example, tour "A", table "12" and board "5"
        // give "A125".
        return tourID + tableNum + CurrentBoard.GetBoardID();
    }

    public String getPreviousUniqueId() {
        return previousUniqueId;
    }

    public void resetScore() {
        score = "";
        scoreMsg = "";
    }

    public boolean isMasterSlave() {
        return tabletConfig == 1;
    }

    public TeachingConfig teachingConfig() {
        return teachingConfig;
    }

    public int getLeaveTournamentOption() {
        return leaveTournamentOption;
    }

    public String getLeaveTournamentPassword() {
        return leaveTournamentPassword;
    }

    public void setTeachingData(TeachingDataResponse teachingData) {
        this.teachingData = teachingData;
    }

    public TeachingDataResponse teachingData() {
        return teachingData;
    }

    public TeacherCommentsController getTeacherCommentsController() {
        return teachCommentsController;
    }

    public void setTeachCommentsController(TeacherCommentsController teachCommentsController) {
        this.teachCommentsController = teachCommentsController;
    }

    public void setSkippedBoard(boolean skipped) {
        this.skipped = skipped;
    }

    public boolean isSkipped() {
        return skipped;
    }

    public boolean isEnterLeadCard() {
        return mEnterLeadCard;
    }

    public boolean getShowSuspiciousResult() {
        return showSuspiciousResult;
    }

    public boolean getSuspiciousContract() {
        return suspiciousContract;
    }

    public String getSuspiciousText() {
        // Never returns null, so callers can use the text directly.
        return suspiciousText == null ?  "" : suspiciousText;
    }

    public void setSuspiciousText(String suspiciousText) {
        this.suspiciousText = suspiciousText;
    }

    public boolean isDoLeadCheck() {
        return doLeadCheck;
    }

    public void setDoLeadCheck(boolean doLeadCheck) {
        this.doLeadCheck = doLeadCheck;
    }

    public boolean isClubOnly() {
        // A missing UserSearchOnTablet becomes 0 in FromJSON, so club-only is the default.
        return userSearchOnTablet == 0;
    }

    public boolean isClubAndFederation() {
        return userSearchOnTablet == 1;
    }

    public boolean isAllFederation() {
        return userSearchOnTablet == 2;
    }

    public boolean isAllowLoginByUserName() {
        return allowLoginByUserName;
    }

    public boolean isAllowRegistrationNewUser() {
        return allowRegistrationNewUser;
    }

    public boolean shouldShowBoardResults() {
        return mShouldShowBoardResults;
    }

    public boolean shouldShowSessionResults() {
        return mShouldShowSessionResults;
    }

    /**
     * Declared here but read like the other fields: FromJSON sets it, toJson writes it and
     * isBarometerSet tests it.
     */
    private int barometerType;

    /**
     * Key names for the game JSON. Some differ from their constant names, for example
     * ShouldShowBoardResults maps to "ShowResultsAfterPlay" and SessionType to "SesionType",
     * matching the literals in FromJSON and toJson.
     */
    public static class JSONEnum {
        public static final String Name = "Name";
        public static final String Table = "Table";
        public static final String Rounds = "Rounds";
        public static final String Boards = "Boards";
        public static final String SessionID = "SessionID";
        public static final String CB = "CB";
        public static final String PB = "PB";
        public static final String NB = "NB";
        public static final String FreqTable = "FreqTable";
        public static final String Federation = "Federation";
        public static final String BatchMode = "BatchMode";

        public static final String ShowSuspiciousResult = "ShowSuspiciousResult";
        public static final String SuspiciousContract = "SuspiciousContract";
        public static final String SuspiciousText = "SuspiciousText";
        public static final String DoLeadCheck = "DoLeadCheck";

        public static final String DualTabletDelay = "DualTabletDelay";
        public static final String DualTabletConfirmBids = "DualTabletConfirmBids";

        public static final String EnterContract = "EnterContract";
        public static final String EnterResult = "EnterResult";

        public static final String ShouldShowBoardResults = "ShowResultsAfterPlay";
        public static final String ShouldShowSessionResults = "ShowSessionResultsAfterPlay";
        public static final String BoardsLeftToPlay = "BoardsLeftToPlay";
        public static final String BoardsPlayed = "BoardsPlayed";
        public static final String UserSearchOnTablet = "UserSearchOnTablet";
        public static final String AllowLoginByUserName = "AllowLoginByUserName";
        public static final String AllowRegistrationNewUser = "AllowRegistrationNewUser";
        public static final String TrickEnterMethod = "TrickEnterMethod";
        public static final String EnterLeadCard = "EnterLeadCard";
        public static final String EjectCardControlledByTablet = "EjectCardControlledByTablet";
        public static final String PreviousBoard = "PreviousBoard";
        public static final String CreateTabletLogs = "CreateTabletLogs";
        public static final String CreateDealerLogs = "CreateDealerLogs";

        public static final String RoundResults = "RoundResults";
        public static final String ShowDDGrid = "ShowDDGrid";
        public static final String EjectCardMethod = "EjectCardMethod";
        public static final String AllowReviewBidding = "AllowReviewBidding";
        public static final String TabletConfiguration = "TabletConfiguration";
        public static final String ReadyForSwap = "ReadyForSwap";
        public static final String TableName = "TableName";
        public static final String TableNum = "TableNum";
        public static final String TourID = "TourID";
        public static final String ErrorCode = "ErrorCode";
        public static final String BoardList = "BoardList";
        public static final String PartialBidStr = "PartialBidStr";
        public static final String LeaveTournamentOption = "LeaveTournamentOption";
        public static final String LeaveTournamentPass = "LeaveTournamentPass";
        public static final String TableID = "TableID";
        public static final String BoardNumInRound = "BoardNumInRound";
        public static final String AndroidPowerSetting = "AndroidPowerSetting";
        public static final String AppUIDLastUpdate = "AppUIDLastUpdate";
        public static final String SessionType = "SesionType";
        public static final String ScoreType = "ScoreType";
        public static final String GameOverOption = "GameOverOption";
        public static final String AlertOption = "AlertOption";
        public static final String DealerProblemHandling = "DealerProblemHandling";
        public static final String ServerSyncTime = "ServerSyncTime";
        public static final String SuggestTricks = "SuggestTricks";
        public static final String Score = "Score";
        public static final String ScoreMsg = "ScoreMsg";
        public static final String NumberOfTables = "NumberOfTables";
        public static final String NumberOfResults = "NumberOfResults";
        public static final String Teaching = "teaching";
    }

}
