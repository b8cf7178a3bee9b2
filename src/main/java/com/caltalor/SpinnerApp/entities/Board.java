/*
 * Holds one bridge board that is read from and written back to a server as JSON, and turns it into
 * the dealer-protocol structs for the deal and the display. FromJSON fills the board fields, the
 * two pair teams, the four seat teams, the permissions, the wait, the movement and the nested
 * BoardState; when the board ID changes, it resets the wait, movement and state first. ToJSON,
 * GetBoardStateJSON and toJson write the board back out. BoardState tracks edits in a bitmask of
 * change flags, so an updates-only write sends just the changed fields and then clears the mask.
 * BoardState setters mark those flags, but FromJSON and sync do not. Fields marked @Ignore hold
 * local screen selections, and the Sugar record leaves them out of its table.
 */
package com.caltalor.SpinnerApp.entities;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.orm.SugarRecord;
import com.orm.dsl.Ignore;
import com.caltalor.SpinnerApp.DealerProtocol;
import com.caltalor.SpinnerApp.game_utils.CardUtils;
import com.caltalor.logging.Logger;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *  Handles a single board.
 */
public class Board extends SugarRecord implements Serializable {

    /**
     * The number within the round
     */
    private int                     Board = 0;
    /**
     * The number across all rounds.
     */
    private int                     BoardNum = 0;
    /**
     * Round number
     */
    private int                     Round = 0;
    /**
     * The ID the server assigned to this board instance.
     */
    private String               BoardID = "";
    /**
     * Vulnerability can be "None", "EW", "NS", "All"
     */
    private String                  Vuln = "None";
    /**
     * Who is dealing
     */
    private String                  Dealer = "";
    /**
     * The distribution of cards
     */
    private String                  Distr = "";
    /**
     * State of the bridge board,
     * Will be updated when the board transitions between the different states of the board
     */
    private BoardState              State = new BoardState();

    /**
     * The lead picked locally but not yet approved. getLead returns it, and none of the JSON
     * writers in this class include it.
     */
    private @Ignore String notApprovedLead;
    /**
     * NewBoard resets this to false whenever FromJSON sees a different board ID.
     */
    private @Ignore boolean forceBiddingClick;

    /**
     * Double Dummy results
     */
    private DDGrid                  ddGrid = new DDGrid();

    /**
     * Teams around this table.
     */
    private Team                TeamNS = new Team();
    private Team                TeamEW = new Team();

    /**
     * Individual players around this table
     */
    private Team TeamN = new Team();
    private Team TeamS = new Team();
    private Team TeamE = new Team();
    private Team TeamW = new Team();

    /**
     * Waits are per the board, not user
     */
    private UserWait Wait = null;
    /*
     * Set when the teams are read from JSON, cleared when queried
     */
    private boolean mTeamUpdated = false;
    /**
     * Movements are per the board, not user, so there is a pointer to one of them here
     */
    private Movement mMove = null;
    /**
     * FromJSON replaces this on every pass that gets past the team step, using whatever
     * UserPermissions.fromJSON builds from the optional Permissions object; toJson writes it back.
     */
    private UserPermissions Permissions = new UserPermissions();
    /**
     * ToJSON sets this and localScoreMsg as a side effect, so the getters return the values from
     * the last ToJSON call, or null before the first one.
     */
    private String localScore;
    private String localScoreMsg;
    /**
     * copyUserSelectionToBoardState copies this into the state's user bid sequence.
     */
    private @Ignore String notApprovedBid;

    /**
     * copyUserSelectionToBoardState copies this into the state's user bid.
     */
    private @Ignore String notApprovedContract;
    private @Ignore boolean shownOverridingFinalBid;
    private @Ignore boolean shownBiddingComments;

    /**
     * Returns the locally chosen, not-approved lead, not the opening lead held in the board state.
     */
    public String getLead() {
        return notApprovedLead;
    }

    @Override
    public String toString() {
        // The state is rendered by BoardState.toString, a full JSON dump built with UpdatesOnly
        // false, so printing the board leaves the change flags intact.
        return "BoardNumberInRound: " + Board + " BoardNumber: " + BoardNum + " Round: " + Round + " BoardId: " + BoardID + " Dealer: " + Dealer + " Distribution: " + Distr + " BoardState: " + "" + State.toString();
    }

    /**
     * Writes the board into the caller's object and returns that object; the score and message are
     * also stored on this board. When exlude is true, the board ID, deal string and wait are left
     * out. A JSONException is logged, and the partly filled object is still returned.
     */
    public JSONObject ToJSON(String localScore, String message, int transportType, JSONObject jsonBoard, boolean exlude) {
        this.localScore = localScore;
        localScoreMsg = message;
        try {
            if (!exlude) {
                jsonBoard.put("BoardID", BoardID);
            }
            jsonBoard.put("Dealer", Dealer);
            jsonBoard.put("Vuln", Vuln);
            // Numbers go out as decimal strings because FromJSON reads them with getString and
            // parses them; BoardIndex alone stays an int.
            jsonBoard.put("Board", Integer.toString(Board));
            jsonBoard.put("BoardNum", Integer.toString(BoardNum));
            jsonBoard.put("Round", Integer.toString(Round));
            if (!exlude) {
                jsonBoard.put("Distr", Distr);
            }

            jsonBoard.put("DDGrid", ddGrid.ToJSON());
            jsonBoard.put("BoardIndex", boardIndex);
            jsonBoard.put("Score", localScore);
            jsonBoard.put("ScoreMsg", message);

            // Pair teams are written in their current-players form and seat teams in their
            // individual-player form, unlike toJson, which uses each team's toJson.
            jsonBoard.put("TeamNS", TeamNS.ToJSON_CurrentPlayers(new JSONObject()));
            jsonBoard.put("TeamEW", TeamEW.ToJSON_CurrentPlayers(new JSONObject()));

            jsonBoard.put("TeamN", TeamN.individualPlayerToJson(new JSONObject()));
            jsonBoard.put("TeamS", TeamS.individualPlayerToJson(new JSONObject()));
            jsonBoard.put("TeamE", TeamE.individualPlayerToJson(new JSONObject()));
            jsonBoard.put("TeamW", TeamW.individualPlayerToJson(new JSONObject()));

            if (!exlude) {
                if (Wait != null) {
                    jsonBoard.put("Wait", Wait.toJson());
                }
            }

            JSONObject jsonState = new JSONObject();
            // This is a full write, not updates-only, so the state's change flags stay as they
            // were.
            jsonState = State.ToJSON(jsonState, false, false);
            State.AnyChanges();
            jsonBoard.put("State", jsonState);
            if (mMove != null) {
                // Movement is sent whenever one is set and exlude is false. With exlude true it is
                // sent only while the state is not approved; for example, exlude true with an
                // approved state drops Movement.
                if (!exlude || !State.GetApproved()) {
                    jsonBoard.put("Movement", mMove.ToJSON(transportType, new JSONObject(), exlude));
                }
            }
        } catch (org.json.JSONException e) {
            Logger.crit("JSONException: " + e.toString());
        }

        return jsonBoard;
    }

    /**
     * Read-and-clear: returns true once after each FromJSON call that got past the team step, then
     * false until the next such call.
     */
    public boolean isTeamUpdated() {
        boolean tmp = mTeamUpdated;
        mTeamUpdated = false;
        return tmp;
    }

    /**
     * Loads the board from a server object and returns true only when every step succeeds. Keys
     * read with getString or getJSONObject are required; a missing one throws, and the catch turns
     * that into false, leaving any fields already assigned changed. firstTime and isFirst matter
     * only when the object carries a wait.
     */
    public boolean FromJSON(JSONObject jsonBoard, boolean firstTime, boolean isFirst) {
        boolean newBoard = false;
        if (jsonBoard == null) {
            return false;
        }
        try {

            // Board number
            String tmpBoardID = jsonBoard.getString("BoardID");
            // A fresh board's default ID never equals a non-empty incoming ID, so the first load
            // always counts as a new board; receiving the same ID again keeps the wait, movement
            // and state so they can be merged.
            if (tmpBoardID.compareTo(this.BoardID) != 0) {
                newBoard = true;
            }

            // The ID is assigned before the empty check, so an empty incoming ID clears this
            // board's ID and makes IsValid false even though the call returns false.
            this.BoardID = tmpBoardID;

            // This key is required and must be a decimal string; a missing key or non-numeric text
            // ends the load through the catch.
            playSequenceNumber = Integer.parseInt(jsonBoard.getString("PlaySequenceNumber"));

            if (BoardID.isEmpty()) {
                return false;
            }

            // Board number within the round
            String tmpStrInt = jsonBoard.getString("Board");
            // An empty string means 0; any other text must parse as an integer, or the whole load
            // fails. The same rule applies to BoardNum and Round below.
            if (tmpStrInt.isEmpty()) {
                this.Board = 0;
            } else {
                this.Board = Integer.parseInt(tmpStrInt);
            }

            // Board number across all rounds
            tmpStrInt = jsonBoard.getString("BoardNum");
            if (tmpStrInt.isEmpty()) {
                this.BoardNum = 0;
            } else {
                this.BoardNum = Integer.parseInt(tmpStrInt);
            }

            // Round number
            tmpStrInt = jsonBoard.getString("Round");
            if (tmpStrInt.isEmpty()) {
                this.Round = 0;
            } else {
                this.Round = Integer.parseInt(tmpStrInt);
            }

            // Vuln is optional and falls back to None. Dealer is required, and an empty dealer
            // rejects the board.
            this.Vuln = jsonBoard.optString("Vuln", "None");
            this.Dealer = jsonBoard.getString("Dealer");
            if (this.Dealer.isEmpty()) {
                return false;
            }

            this.Distr = jsonBoard.getString("Distr");

            if (jsonBoard.has("DDGrid")) {
                ddGrid.FromJSON(jsonBoard.getJSONObject("DDGrid"));
            }

            // Both pair teams must load successfully. The four seat-team keys are required too,
            // but their load results are ignored.
            if (!TeamNS.FromJSON(jsonBoard.getJSONObject("TeamNS"))) {
                return false;
            }
            boardIndex = jsonBoard.optInt("BoardIndex", 0);

            if (!TeamEW.FromJSON(jsonBoard.getJSONObject("TeamEW"))) {
                return false;
            }

            TeamN.FromJSON(jsonBoard.getJSONObject("TeamN"));
            TeamS.FromJSON(jsonBoard.getJSONObject("TeamS"));
            TeamE.FromJSON(jsonBoard.getJSONObject("TeamE"));
            TeamW.FromJSON(jsonBoard.getJSONObject("TeamW"));

            mTeamUpdated = true;

            // When the Permissions object is absent, optJSONObject passes null to
            // UserPermissions.fromJSON.
            Permissions = UserPermissions.fromJSON(jsonBoard.optJSONObject("Permissions"));

            // The reset runs after the teams and before the wait, movement and state are read, so
            // values from this same object survive it.
            if (newBoard) {
                NewBoard();
            }

            // Wait
            if (jsonBoard.has("Wait")) {
                if (Wait == null) {
                    Wait = new UserWait();
                }
                if (!Wait.FromJSON(jsonBoard.optJSONObject("Wait"))) {
                    return false;
                }

                // On a first load the wait holds cards. Its timer starts with the round number
                // only for rounds after the first when isFirst is set; otherwise it is stopped.
                // Example: Round 3 with isFirst starts the wait for round 3, and Round 1 stops it.
                if (firstTime) {
                    Wait.setHoldCards(true);
                    if (Round > 1 && isFirst) {
                        Wait.startWait(Round);
                    } else {
                        Wait.stopWait();
                    }
                }
            } else {
                // A missing Wait key drops any earlier wait; a missing Movement key does the same
                // for the movement below.
                Wait = null;
            }

            // Movement
            if (jsonBoard.has("Movement")) {
                Logger.dev("Reading Move");
                if (mMove == null) {
                    mMove = new Movement();
                }
                // If the movement fails to load, the call returns false after the wait has already
                // been applied.
                if (!mMove.FromJSON(jsonBoard.optJSONObject("Movement"))) {
                    return false;
                }
            } else {
                mMove = null;
            }

            // Board State
            if (jsonBoard.has("State")) {
                Logger.dev("Server pushed board state!");
                // BoardState.FromJSON does not set change flags, so values pushed by the server
                // are not sent back in the next updates-only write. A missing State key keeps the
                // current state.
                if (!State.FromJSON(jsonBoard.optJSONObject("State"))) {
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
            Logger.crit("Exception: " + e.toString());
        }

        return false;
    }

    /**
     * Writes only the board ID, the board number and the state. t and x are passed on as
     * UpdatesOnly and exlude, so t true sends only the changed state fields and clears the state's
     * change flags.
     */
    public JSONObject GetBoardStateJSON(JSONObject jsonBoard, boolean t, boolean x) {
        try {
            jsonBoard.put("BoardID", this.BoardID);
            jsonBoard.put("BoardNum", this.BoardNum);

            JSONObject jsonState = new JSONObject();
            jsonState = State.ToJSON(jsonState, t, x);
            jsonBoard.put("State", jsonState);
        } catch (org.json.JSONException e) {
            Logger.crit("JSONException: " + e.toString());
        }

        return jsonBoard;
    }

    /**
     * Resets per-board data when a different board ID arrives. The new state's flags are cleared
     * so that nothing counts as changed yet.
     */
    private void NewBoard() {
        Logger.info("(GP) New Board " + BoardID);
        Wait = null;
        mMove = null;
        State = new BoardState();
        State.ClearChanges(); // Initial state is the same as new state
        forceBiddingClick = false;
    }

    /**
     * Fills the caller's distribution struct and returns it, or returns null when the deal string
     * cannot be converted or anything throws. Only the first letter of Dealer counts, with case
     * ignored, so "south" gives 2; an empty dealer or any other letter leaves 4. Vuln must equal
     * one of the four words, ignoring case, or 4 remains.
     */
    public DealerProtocol.t_distribution BuildDistribution(DealerProtocol.t_distribution distribution) {
        try {
            // Board number
            distribution.BoardNum.set(BoardNum);

            //Dealer: {N, E, S, W}
            distribution.Dealer.set((short) 0x4);
            if (!Dealer.isEmpty()) {
                char temp = Dealer.toUpperCase().charAt(0);
                switch (temp) {
                    case 'S':
                        distribution.Dealer.set((short) 0x2);
                        break;
                    case 'W':
                        distribution.Dealer.set((short) 0x3);
                        break;
                    case 'N':
                        distribution.Dealer.set((short) 0x0);
                        break;
                    case 'E':
                        distribution.Dealer.set((short) 0x1);
                        break;
                }
            }

            //Vuln {None, NS, EW, All}
            distribution.Vuln.set((short) 0x4);
            if (Vuln.compareToIgnoreCase("NONE") == 0) {
                distribution.Vuln.set((short) 0x0);
            }
            if (Vuln.compareToIgnoreCase("NS") == 0) {
                distribution.Vuln.set((short) 0x1);
            }
            if (Vuln.compareToIgnoreCase("EW") == 0) {
                distribution.Vuln.set((short) 0x2);
            }
            if (Vuln.compareToIgnoreCase("ALL") == 0) {
                distribution.Vuln.set((short) 0x3);
            }

            // Deal
            if (!CardUtils.Str2Deal(distribution.Deal, Distr)) {
                return null;
            }

            // Bit 0 of the flags is set only when a wait exists and holds cards; every other bit
            // stays zero.
            distribution.flags.set(0L);
            if (this.HasWait()) {
                if (this.GetWait().IsHoldCards()) {
                    distribution.flags.set(distribution.flags.get() | 0x0000000000000001L);
                }
            }

        } catch (Exception e) {
            Logger.crit("Exception: " + e.toString());
            return null;
        }

        return distribution;
    }

    /**
     * Uses the same mapping as BuildDistribution but writes into the display struct. An unmatched
     * dealer gives 5, and an unmatched vulnerability gives 0, the same as None. The deal and the
     * wait are not used, and the flags stay zero. BoardNum is cast to short, so values above 32767
     * wrap.
     */
    public DealerProtocol.t_DisplayInfo BuildDisplayInfo(DealerProtocol.t_DisplayInfo displayInfo) {
        try {
            // Board number
            displayInfo.BoardNumber.set((short) BoardNum);

            //Dealer: {N, E, S, W}
            displayInfo.Dealer.set((short) 0x5);
            if (!Dealer.isEmpty()) {
                char temp = Dealer.toUpperCase().charAt(0);
                switch (temp) {
                    case 'S':
                        displayInfo.Dealer.set((short) 0x2);
                        break;
                    case 'W':
                        displayInfo.Dealer.set((short) 0x3);
                        break;
                    case 'N':
                        displayInfo.Dealer.set((short) 0x0);
                        break;
                    case 'E':
                        displayInfo.Dealer.set((short) 0x1);
                        break;
                }
            }

            //Vuln {None, NS, EW, All}
            displayInfo.Vuln.set((short) 0x0);
            if (Vuln.compareToIgnoreCase("NONE") == 0) {
                displayInfo.Vuln.set((short) 0x0);
            }
            if (Vuln.compareToIgnoreCase("NS") == 0) {
                displayInfo.Vuln.set((short) 0x1);
            }
            if (Vuln.compareToIgnoreCase("EW") == 0) {
                displayInfo.Vuln.set((short) 0x2);
            }
            if (Vuln.compareToIgnoreCase("ALL") == 0) {
                displayInfo.Vuln.set((short) 0x3);
            }

            displayInfo.Flags.set(0L);

        } catch (Exception e) {
            Logger.crit("Exception: " + e.toString());
            return null;
        }

        return displayInfo;
    }

    /**
     * Valid means the board ID is not empty. A FromJSON call that received an empty ID leaves the
     * board invalid.
     */
    public boolean IsValid() {
        return !(this.BoardID.isEmpty());
    }

    public int GetBoard() {
        return this.Board;
    }

    public int GetRound() {
        return this.Round;
    }

    public int GetBoardNum() {
        return this.BoardNum;
    }

    public Team GetTeamNS() {
        return this.TeamNS;
    }

    public Team GetTeamEW() {
        return this.TeamEW;
    }

    public Team teamN() {
        return TeamN;
    }

    public Team teamS() {
        return TeamS;
    }

    public Team teamE() {
        return TeamE;
    }

    public Team teamW() {
        return TeamW;
    }

    public void ClearMovement() {
        mMove = null;
    }

    public boolean HasMovement() {
        return mMove != null;
    }

    public boolean HasWait() {
        return Wait != null;
    }

    public UserWait GetWait() {
        return Wait;
    }

    /**
     * Replaces the wait. When both the old and the new wait exist and the new one has an empty ID,
     * the new wait takes over the old ID. Example: old ID w1 with an empty new ID gives a new wait
     * with ID w1; a new ID w2 stays w2; passing null clears the wait.
     */
    public void setWait(UserWait wait) {
        String id = "";

        // Keep the existing wait ID when the new wait has none
        if (Wait != null && wait != null) {
            if (wait.GetWaitID().isEmpty()) {
                id = Wait.GetWaitID();
            }
        }

        this.Wait = wait;
        if (this.Wait != null && !id.isEmpty()) {
            this.Wait.setWaitID(id);
        }
    }

    /**
     * Returns the live state object, not a copy, so callers change this board's state through it.
     */
    public BoardState GetState() {

        if (State == null) {
            return null;
        } else {
            return State;
        }
    }

    public String GetBoardID() {
        if (!IsValid()) {
            return "";
        }

        return BoardID;
    }


    public UserPermissions GetPermissions() {
        return Permissions;
    }

    public void setNotApprovedLead(String lead) {
        notApprovedLead = lead;
    }


    public boolean shownBiddingComments() {
        return shownBiddingComments;
    }

    public void setShownBiddingComment(boolean shownBiddingComment) {
        this.shownBiddingComments = shownBiddingComment;
    }

    public void setDealer(String dealer) {
        this.Dealer = dealer;
    }

    public boolean isShownOverridingFinalBid() {
        return shownOverridingFinalBid;
    }

    public void setShownOverridingFinalBid(boolean shownOverridingFinalBid) {
        this.shownOverridingFinalBid = shownOverridingFinalBid;
    }

    public String getNotApprovedBidStr() {
        return notApprovedBid;
    }

    public void setNotApprovedBidStr(String notApprovedBid) {
        this.notApprovedBid = notApprovedBid;
    }

    public String getNotApprovedContract() {
        return notApprovedContract;
    }

    public void setNotApprovedContract(String notApprovedContract) {
        this.notApprovedContract = notApprovedContract;
    }

    public boolean isForceBiddingClick() {
        return forceBiddingClick;
    }

    public void setForceBiddingClick(boolean forceBiddingClick) {
        this.forceBiddingClick = forceBiddingClick;
    }

    /**
     * Replaces the whole state object, including its change flags, with the one given.
     */
    public void setState(BoardState boardState) {
        this.State = boardState;
    }

    /**
     * Copies the not-approved contract into the state's user bid and the not-approved bid string
     * into its user bid sequence. BoardState.ToJSON then sends each of them whenever it is
     * non-empty. The not-approved lead is not copied here.
     */
    public void copyUserSelectionToBoardState() {

        State.setUserBid(getNotApprovedContract());
        State.setUserBidSequence(getNotApprovedBidStr());
    }

    public DDGrid getDdGrid() {
        return ddGrid;
    }

    public String getLocalScore() {
        return localScore;
    }

    public String getLocalScoreMsg() {
        return localScoreMsg;
    }

    public String getDistr() {
        return Distr;
    }

    public String getVuln() {
        return Vuln;
    }

    public String getDealer() {
        return Dealer;
    }

    /**
     * Play sequence number as sent by the server
     */
    private @Ignore int playSequenceNumber;

    public int getPlaySequenceNumber() {
        return playSequenceNumber;
    }

    /**
     * Board index as sent by the server
     */
    private @Ignore int boardIndex;

    public int getBoardIndex() {
        return boardIndex;
    }

    /**
     * Builds a full snapshot containing every top-level key that FromJSON reads with getString or
     * getJSONObject, which is what lets takeCopy feed it straight back in. Unlike ToJSON, it adds
     * PlaySequenceNumber and Permissions, uses each team's toJson, and never leaves out the ID,
     * the deal or the wait.
     */
    public JSONObject toJson(int transportId) throws org.json.JSONException {


        JSONObject board = new JSONObject();
        board.put("BoardID", BoardID);
        board.put("PlaySequenceNumber", String.valueOf(playSequenceNumber));
        board.put("Board", String.valueOf(Board));
        board.put("BoardNum", String.valueOf(BoardNum));
        board.put("BoardIndex", boardIndex);
        board.put("Round", String.valueOf(Round));
        board.put("Vuln", Vuln);
        board.put("Dealer", Dealer);
        board.put("Distr", Distr);

        board.put("TeamNS", TeamNS.toJson());
        board.put("TeamEW", TeamEW.toJson());
        board.put("TeamN", TeamN.toJson());
        board.put("TeamS", TeamS.toJson());
        board.put("TeamE", TeamE.toJson());
        board.put("TeamW", TeamW.toJson());
        board.put("Permissions", Permissions.toJson());
        board.put("DDGrid", ddGrid.ToJSON());

        if (Wait != null) {
            board.put("Wait", Wait.toJson());
        }

        if (mMove != null) {
            board.put("Movement", mMove.toJson());
        }

        // The state is only included for transport 4
        if (State != null) {
                // For any other transport ID the State key is left out, and a FromJSON reader then
                // keeps its own current state.
                if (transportId == 4) {
                board.put("State", State.toJson());
            }
        }

        return board;
    }

    /**
     * The play state of one board plus the ChangeFlags bitmask. Each setter for a played fact ORs
     * its CF_ bit into the mask. ToJSON with UpdatesOnly writes only the fields whose bits are set
     * and then clears the mask. ClearChanges, setChangeFlags and force change the mask directly.
     */
    public static class BoardState implements Serializable {
        // Flags used to keep track of changes when sending updates only
        private static final long CF_Approved         = 0x0001L;
        private static final long CF_Started          = 0x0002L;
        private static final long CF_Contract         = 0x0004L;
        private static final long CF_Lead             = 0x0008L;
        private static final long CF_Bid              = 0x0010L;
        private static final long CF_Tricks           = 0x0020L;
        private static final long CF_MoveApproved     = 0x0100L;
        private static final long CF_DealReceipt      = 0x0200L;
        private static final long CF_ForcedChange     = 0x0400L;
        private static final long CF_NotPlayed        = 0x0800L;
        private static final long CF_Bidding_Seq_Changed = 0x1000L;
        private static final long CF_AlertChanged = 0x2000L;
        /**
         * CF_All leaves out the deal-receipt, not-played and alert bits, so force never marks
         * those three.
         */
        private static final long CF_All              = CF_Approved | CF_Started | CF_Contract | CF_Lead | CF_Bid | CF_Tricks | CF_MoveApproved | CF_ForcedChange | CF_Bidding_Seq_Changed;

        private boolean        Approved = false;
        private boolean        Started = false;
        /**
         * handRecord has no change bit and is written on every ToJSON call; neither FromJSON nor
         * sync reads it.
         */
        private boolean        handRecord = false;
        private boolean        MoveApproved = false;
        private String         Contract = "";
        private String         Lead = "";
        private String         Bid = "";
        private String partialBidStr = "";
        /**
         * Holds -1, NumberOfTricksNotSet, until a trick count is set or read. ToJSON writes that
         * value as an empty string.
         */
        private int            Tricks = -1;
        private boolean        DealReceipt = false;
        private boolean        NotPlayed = false;
        /**
         * Bitmask of CF_ bits for the fields changed since the last clear.
         */
        private long        ChangeFlags = 0L;
        /**
         * SetDealReceipt(true) sets all four of these to true; only SetCardsTaken clears them.
         */
        private boolean         CardsTaken_N = false;
        private boolean         CardsTaken_E = false;
        private boolean         CardsTaken_S = false;
        private boolean         CardsTaken_W = false;

        // Flags used to show number of tricks not set, not a user parameter
        public static final int NumberOfTricksNotSet = -1;

        /**
         * ToggleContractEntryType keeps this at 0 or 1, though SetContractEntryType accepts any
         * value.
         */
        private int ContractEntryType = 0;

        private AlertInfo alertInfo;
        /**
         * ToJSON writes these user selections whenever they are non-empty, in full and
         * updates-only modes alike, and no reader in this class restores them.
         */
        private String userBid = "";
        private String userLead = "";
        private String userBidSequence = "";

        /**
         * A full dump, so calling this leaves the change flags intact.
         */
        public String toString() {
            JSONObject json = ToJSON(new JSONObject(), false, false);
            return json.toString();
        }

        /**
         * Marks an alert change when there was no alert before or the new alert's hashCode
         * differs; an equal hashCode counts as unchanged. The new value is stored either way.
         */
        public void setAlertInfo(AlertInfo value) {

            if (alertInfo == null || alertInfo.hashCode() != value.hashCode())
                ChangeFlags |= CF_AlertChanged;
            alertInfo = value;
        }

        public AlertInfo getAlertInfo() {
            return alertInfo;
        }

        public void setUserBid(String userBid) {
            this.userBid = userBid;
        }

        public void setUserLead(String userLead) {
            this.userLead = userLead;
        }

        public void setUserBidSequence(String userBidSequence) {
            this.userBidSequence = userBidSequence;
        }

        /**
         * Overwrites fields from a server object without setting any change flags, and each absent
         * key keeps the current value. Tricks is the exception: a missing or empty value becomes
         * -1. A non-numeric Tricks makes the method return false after the other fields have
         * already been updated. handRecord, the partial bid and the alert info are not read.
         */
        public boolean FromJSON (JSONObject jsonBoardState) {
            if (jsonBoardState == null) {
                return false;
            }

            try {
                Started = jsonBoardState.optBoolean("Started", this.Started);
                Approved = jsonBoardState.optBoolean("Approved", this.Approved);
                Contract = jsonBoardState.optString("Contract", this.Contract);
                Lead = jsonBoardState.optString("Lead", this.Lead);
                Bid = jsonBoardState.optString("Bid", this.Bid);
                MoveApproved = jsonBoardState.optBoolean("MoveApproved", this.MoveApproved);
                DealReceipt = jsonBoardState.optBoolean("DealReceipt", this.DealReceipt);
                NotPlayed = jsonBoardState.optBoolean("NotPlayed", this.NotPlayed);

                String tmpStrInt = jsonBoardState.optString("Tricks");
                if (tmpStrInt.isEmpty()) {
                    Tricks = NumberOfTricksNotSet;
                } else {
                    Tricks = Integer.parseInt(tmpStrInt);
                }

                return true;
            } catch (Exception e) {
                Logger.crit("Exception: " + e.toString());
            }

            return false;
        }

        /**
         * Writes the state into the caller's object. With UpdatesOnly false, every field goes out,
         * plus AlertInfo when it is set or flagged. With UpdatesOnly true, only flagged fields go,
         * plus ForcedChange when flagged, and the mask is cleared afterward, so two updates-only
         * calls in a row send each change once. handRecord and non-empty user selections go out in
         * both modes; exlude drops only NotPlayed.
         */
        public JSONObject ToJSON(JSONObject jsonBoardState, boolean UpdatesOnly, boolean exlude) {
            try
            {
                if (!UpdatesOnly || ((ChangeFlags & CF_Started) != 0)) {
                    jsonBoardState.put("Started", Started);
                }
                jsonBoardState.put("handRecord", handRecord);

                if (!UpdatesOnly || ((ChangeFlags & CF_Approved) != 0)) {
                    jsonBoardState.put("Approved", Approved);
                }

                if (!UpdatesOnly || ((ChangeFlags & CF_Contract) != 0)) {
                    jsonBoardState.put("Contract", Contract);
                }

                if (!UpdatesOnly || ((ChangeFlags & CF_Lead) != 0)) {
                    jsonBoardState.put("Lead", Lead);
                }

                if (!UpdatesOnly || ((ChangeFlags & CF_Bid) != 0)) {
                    jsonBoardState.put("Bid", Bid);
                }

                if (!UpdatesOnly || ((ChangeFlags & CF_Tricks) != 0)) {
                    // Example: Tricks -1 is written as an empty string and Tricks 9 as "9", which
                    // matches what FromJSON parses back.
                    jsonBoardState.put("Tricks", (Tricks == NumberOfTricksNotSet) ? "" : Integer.toString(Tricks));
                }

                if (!UpdatesOnly || ((ChangeFlags & CF_MoveApproved) != 0)) {
                    jsonBoardState.put("MoveApproved", MoveApproved);
                }

                if (!UpdatesOnly || ((ChangeFlags & CF_DealReceipt) != 0)) {
                    jsonBoardState.put("DealReceipt", DealReceipt);
                }

                if (UpdatesOnly && ((ChangeFlags & CF_ForcedChange) != 0)) {
                    jsonBoardState.put("ForcedChange", true);
                }

                if ((!UpdatesOnly || ((ChangeFlags & CF_NotPlayed) != 0)) && !exlude) {
                    jsonBoardState.put("NotPlayed", NotPlayed);
                }

                // In updates-only mode AlertInfo goes out only when its bit is set. Gson turns the
                // alert into text, which is parsed back into a JSONObject so it nests as an object
                // rather than a string.
                if ((alertInfo != null && !UpdatesOnly) || ((ChangeFlags & CF_AlertChanged) != 0)) {
                    Gson gson = new Gson();
                    String json = gson.toJson(alertInfo);
                    jsonBoardState.put("AlertInfo", new JSONObject(json));
                }

                if (!UpdatesOnly || ((ChangeFlags & CF_Bidding_Seq_Changed) != 0))
                    jsonBoardState.put("PartialBidStr", partialBidStr);

                if (!TextUtils.isEmpty(userLead))
                    jsonBoardState.put("UserLead", userLead);

                if (!TextUtils.isEmpty(userBid))
                    jsonBoardState.put("UserBid", userBid);

                if (!TextUtils.isEmpty(userBidSequence))
                    jsonBoardState.put("UserBidSeq", userBidSequence);

                // The mask is cleared only after all the puts succeed; a JSONException skips the
                // clear, so the flags stay for the next attempt.
                if (UpdatesOnly) {
                    ClearChanges();
                }
            } catch (org.json.JSONException e) {
                Logger.crit("JSONException: " + e.toString());
            }

            return jsonBoardState;
        }

        public void ClearChanges() {
            ChangeFlags = 0;
        }

        public boolean AnyChanges() {
            return ChangeFlags != 0;
        }

        public long getChangeFlags() {
            return ChangeFlags;
        }

        /**
         * Overwrites the whole mask, so flags read earlier through getChangeFlags can be put back.
         */
        public void setChangeFlags(long flags) {
            ChangeFlags = flags;
        }

        public void SetApproved(boolean Approved) {
            this.Approved = Approved;
            ChangeFlags |= CF_Approved;
        }

        public void SetStarted(boolean start) {
            this.Started = start;
            ChangeFlags |= CF_Started;
        }

        public void SetHandRecord(boolean handRecord) {
            this.handRecord = handRecord;
        }

        public void SetNotPlayed(boolean NotPlayed) {
            this.NotPlayed = NotPlayed;
            ChangeFlags |= CF_NotPlayed;
        }

        public boolean isNotPlayed() {
            return NotPlayed;
        }

        public void SetMovementApproved(boolean Approved) {
            this.MoveApproved = Approved;
            ChangeFlags |= CF_MoveApproved;
        }

        /**
         * Receiving the deal also marks all four hands as taken; clearing the receipt does not
         * clear them.
         */
        public void SetDealReceipt(boolean Received) {
            this.DealReceipt = Received;
            ChangeFlags |= CF_DealReceipt;
            if (DealReceipt) {
                SetCardsTaken(true, true, true, true);
            }
        }

        public boolean GetStarted() {
            return Started;
        }

        public boolean GetHandRecord() {
            return handRecord;
        }

        public void SetNumberOfTricks(int Tricks) {
            this.Tricks = Tricks;
            ChangeFlags |= CF_Tricks;
        }

        public void SetContract(String Contract) {
            this.Contract = Contract;
            ChangeFlags |= CF_Contract;
        }

        public void SetOpeningLead(String Lead) {
            this.Lead = Lead;
            ChangeFlags |= CF_Lead;
        }

        public void SetBiddingStr(String Bid) {
            this.Bid = Bid;
            ChangeFlags |= CF_Bid;
        }

        public String GetBiddingStr() {
            return Bid;
        }

        public int GetNumberOfTricks() {
            return Tricks;
        }

        public String GetOpeningLead() {
            return Lead;
        }

        public String GetContract() {
            return Contract;
        }

        public boolean GetApproved() {
            return Approved;
        }

        public boolean GetMovementApproved() {
            return MoveApproved;
        }

        public boolean GetDealReceipt() {
            return DealReceipt;
        }

        /**
         * With no bid string, the board counts as all-pass when the contract's second character is
         * '0'. Otherwise, four passes in a row anywhere in the bid string count. Example: the bid
         * "1C-PASS-PASS-PASS" contains only three passes after the bid, so it gives false.
         */
        public boolean IsAllPassBidding() {
            if (Bid.isEmpty()) {
                if (Contract.length() > 1) {
                    if (Contract.charAt(1) == '0') {
                        return true;
                    }
                }
                return false;
            }

            if (Bid.indexOf("PASS-PASS-PASS-PASS") != -1) {
                return true;
            }

            return false;
        }

        /**
         * Sets a bit that makes the next updates-only ToJSON add ForcedChange true, even when
         * nothing else has changed.
         */
        public void ForceChange() {
            Logger.info("Forced change");
            ChangeFlags |= CF_ForcedChange;
        }

        public boolean IsNumberOfTricksSet() {
            if (Tricks == NumberOfTricksNotSet) {
                return false;
            }

            return true;
        }

        public boolean IsOpeningLeadSet() {
            if (Lead.isEmpty()) {
                return false;
            }

            return true;
        }

        public void SetCardsTaken(boolean North, boolean East, boolean South, boolean West) {
            CardsTaken_N = North;
            CardsTaken_E = East;
            CardsTaken_S = South;
            CardsTaken_W = West;
        }

        public boolean IsAnyCardsTaken() {
            if (CardsTaken_N || CardsTaken_E || CardsTaken_S || CardsTaken_W) {
                return true;
            }

            return false;
        }

        public int GetContractEntryType() {
            return ContractEntryType;
        }

        public void SetContractEntryType(int type) {
            ContractEntryType = type;
        }

        /**
         * Any value other than 0 toggles to 0.
         */
        public void ToggleContractEntryType() {
            if (ContractEntryType == 0) {
                ContractEntryType = 1;
            } else {
                ContractEntryType = 0;
            }
        }

        /**
         * Marks the bid sequence as changed on every call, even when the string is the same, so
         * the next update resends it.
         */
        public void setBidPart(String bid) {
            ChangeFlags |= CF_Bidding_Seq_Changed;
            if (!bid.equals(partialBidStr))
                partialBidStr = bid;
        }

        public String getPartBid() {
            return partialBidStr;
        }

        // Done when there are at least four bids and the last three are PASS
        public boolean isPartBiddingDone() {
            // The first two characters are skipped before splitting on hyphens. Example:
            // "xx1H-PASS-PASS-PASS" gives four entries ending in three passes, so the result is
            // true; "xxPASS-PASS-PASS" gives three entries, so the result is false.
            if (!TextUtils.isEmpty(partialBidStr)) {
                String bidStr = partialBidStr.substring(2, partialBidStr.length());
                String[] bidHand = bidStr.split("-");
                if (bidHand.length == 0 || bidHand.length < 4)
                    return false;
                for (int i = 0; i < 3; i++) {
                    if (!bidHand[bidHand.length - (i + 1)].equals("PASS"))
                        return false;
                }
                return true;
            }
            return false;
        }

        /**
         * A full write, so the change flags are kept.
         */
        public JSONObject toJson() {
            JSONObject json = new JSONObject();
            return ToJSON(json, false, false);
        }

        /**
         * Merges only the keys that are present and sets no change flags. Unlike FromJSON, an
         * absent Tricks keeps the current count. A non-numeric Tricks is logged, and every field
         * before it has already been updated.
         */
        public void sync(JSONObject jsonBoardState) {
            try {
                if (jsonBoardState.has("Started")) {
                    Started = jsonBoardState.optBoolean("Started", this.Started);
                }
                if (jsonBoardState.has("Approved")) {
                    Approved = jsonBoardState.optBoolean("Approved", this.Approved);
                }
                if (jsonBoardState.has("Contract")) {
                    Contract = jsonBoardState.optString("Contract", this.Contract);
                }
                if (jsonBoardState.has("Lead")) {
                    Lead = jsonBoardState.optString("Lead", this.Lead);
                }
                if (jsonBoardState.has("Bid")) {
                    Bid = jsonBoardState.optString("Bid", this.Bid);
                }
                if (jsonBoardState.has("MoveApproved")) {
                    MoveApproved = jsonBoardState.optBoolean("MoveApproved", this.MoveApproved);
                }
                if (jsonBoardState.has("DealReceipt")) {
                    DealReceipt = jsonBoardState.optBoolean("DealReceipt", this.DealReceipt);
                }
                if (jsonBoardState.has("Tricks")) {
                    Tricks = Integer.parseInt(jsonBoardState.optString("Tricks", "0"));
                }
            } catch (Exception e) {
                Logger.crit("Exception: " + e.toString());
            }
        }

        /**
         * Sets every bit in CF_All, so the next updates-only write sends all of those fields.
         */
        public void force() {
            this.ChangeFlags |= CF_All;
        }
    }

    /**
     * Wraps a team as a one-key object keyed by its team number as text; for example, team 7 gives
     * an object whose only key is "7". A JSONException leaves the object empty.
     */
    private JSONObject getPlayerJsonObj(Team team) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(String.valueOf(team.GetTeamNumber()), team.toJson());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * Lists each pair and seat team whose number is not 0, in the order NS, EW, N, S, E, W.
     * updateTeams reads this same shape back.
     */
    public JSONArray getPlayerJson() {
        JSONArray jsonArray = new JSONArray();
        if (TeamNS.GetTeamNumber() != 0) {
            jsonArray.put(getPlayerJsonObj(TeamNS));
        }
        if (TeamEW.GetTeamNumber() != 0) {
            jsonArray.put(getPlayerJsonObj(TeamEW));
        }
        if (TeamN.GetTeamNumber() != 0) {
            jsonArray.put(getPlayerJsonObj(TeamN));
        }
        if (TeamS.GetTeamNumber() != 0) {
            jsonArray.put(getPlayerJsonObj(TeamS));
        }
        if (TeamE.GetTeamNumber() != 0) {
            jsonArray.put(getPlayerJsonObj(TeamE));
        }
        if (TeamW.GetTeamNumber() != 0) {
            jsonArray.put(getPlayerJsonObj(TeamW));
        }
        return jsonArray;
    }

    /**
     * For each object in the array, every team whose number appears as a key takes the player data
     * stored under that key, and the movement, if there is one, receives the whole object. A null
     * array or a non-object entry is skipped. Two teams with the same number both read the same
     * entry.
     */
    public void updateTeams(JSONArray teamArray) {
        if (teamArray != null) {
            for (int i = 0; i < teamArray.length(); i++) {
                JSONObject jsonObject = teamArray.optJSONObject(i);
                if (jsonObject != null) {
                    if (jsonObject.has(String.valueOf(TeamNS.GetTeamNumber()))) {
                        TeamNS.updateOnlyPlayers(jsonObject.optJSONObject(String.valueOf(TeamNS.GetTeamNumber())));
                    }
                    if (jsonObject.has(String.valueOf(TeamEW.GetTeamNumber()))) {
                        TeamEW.updateOnlyPlayers(jsonObject.optJSONObject(String.valueOf(TeamEW.GetTeamNumber())));
                    }
                    if (jsonObject.has(String.valueOf(TeamN.GetTeamNumber()))) {
                        TeamN.updateOnlyPlayers(jsonObject.optJSONObject(String.valueOf(TeamN.GetTeamNumber())));
                    }
                    if (jsonObject.has(String.valueOf(TeamS.GetTeamNumber()))) {
                        TeamS.updateOnlyPlayers(jsonObject.optJSONObject(String.valueOf(TeamS.GetTeamNumber())));
                    }
                    if (jsonObject.has(String.valueOf(TeamE.GetTeamNumber()))) {
                        TeamE.updateOnlyPlayers(jsonObject.optJSONObject(String.valueOf(TeamE.GetTeamNumber())));
                    }
                    if (jsonObject.has(String.valueOf(TeamW.GetTeamNumber()))) {
                        TeamW.updateOnlyPlayers(jsonObject.optJSONObject(String.valueOf(TeamW.GetTeamNumber())));
                    }
                    if (mMove != null)
                        mMove.updateTeams(jsonObject);
                }
            }
        }
    }

    public Board takeCopy() {
        Board board = new Board();
        try {
            board.FromJSON(toJson(4), false, false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return board;
    }

    /**
     * Delegates to Movement.takeCopy, or returns null when there is no movement.
     */
    public Movement takeMoveCopy() {
        if (mMove != null)
            return mMove.takeCopy();
        else
            return null;
    }

    public void setMove(Movement move) {
        mMove = move;
    }

    /**
     * Rounds count from 1 here. Round 3, board 2 of a 4-board round gives 2*4+2 = 10, and round 1,
     * board 1 gives 1.
     */
    public static int computeBoardIndex(int round, int boardInRound, int boardsPerRound) {
        return (round - 1) * boardsPerRound + boardInRound;
    }
}
