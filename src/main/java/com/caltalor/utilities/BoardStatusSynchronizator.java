/*
 * Tracks per-table BoardStatus records through the statuses dealing, inprogress and accepted, and
 * keeps a summary of the latest dealing, in-game, accepted and redeal board numbers for export as
 * JSON. Records of every table sit in one in-memory list, and each lookup first filters it by
 * table with getStatusesForTable, then matches on uniqueId and board number. Most mutators change
 * a matching record, or create one, and then call save(), which writes the whole list in one Sugar
 * transaction. load() replaces the list with what the database holds; the summary strings and the
 * stored uniqueId live only in this object.
 */
package com.caltalor.utilities;

import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.orm.SugarRecord;
import com.caltalor.SpinnerApp.GameController;
import com.caltalor.SpinnerApp.SpinnerApp;
import com.caltalor.SpinnerApp.entities.Board;
import com.caltalor.SpinnerApp.entities.Game;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class BoardStatusSynchronizator implements BoardSynchronizator {

    /**
     * Records of all tables, in load or insertion order; this list is the only thing save()
     * writes.
     */
    private List<BoardStatus> statuses = new ArrayList<>();
    /**
     * Summary of the most recent board numbers and readable status texts, where an empty string
     * means none; buildDealingStatusJSON exports all of them.
     */
    private String dealingBoardNumber = "";
    private String dealingBoardStatus = "";
    private String inGameBoardNumber = "";
    private String inGameBoardStatus = "";
    private String acceptedBoardNumber = "";
    private String acceptedBoardStatus = "";
    private String redealBoardNumber = "";
    /**
     * uniqueId from the latest dialNextBoard or startBoard, or adopted in resetIfNeeded;
     * setDealerInfo uses it to pick which record to update.
     */
    private String uniqueId = "";
    private Logger logger;

    /**
     * Takes the application logger from SpinnerApp, so SpinnerApp.get() must already work when
     * this is constructed.
     */
    BoardStatusSynchronizator() {
        this.logger = SpinnerApp.get().logger();
    }

    /**
     * Deletes, in table order, the first record whose uniqueId equals uniqueId_ and every record
     * after it, along with saved distributions for their board numbers; earlier records stay.
     * Example: with records A, B, C and uniqueId_ B, it removes B and C and keeps A. It then
     * adopts old_uniqueId and clears every summary string when the stored uniqueId differs from
     * it.
     */
    @Override
    public void resetIfNeeded(GameController gameController, String tableId, String uniqueId_, String old_uniqueId) {
        PreferencesHelper prefs = PreferencesHelper.get(SpinnerApp.get());

        boolean found = false;
        // The loop runs over a copy from getStatusesForTable, so removing from statuses inside it
        // does not disturb the iteration.
        for (BoardStatus statusObject : getStatusesForTable(tableId)) {
            if (statusObject.getUniqueId().equals(uniqueId_)) {
                found = true;
            }
            if (found) {
                logAction("resetIfNeeded", statusObject.getUniqueId(), statusObject.getStatus());
                removeAllRelativeDistId(gameController, statusObject, prefs);
                statusObject.delete();
                statuses.remove(statusObject);
            }

        }
        // Runs even when nothing matched; removed records were already deleted one by one.
        save();

        if (uniqueId != null 
                && !uniqueId.equals(old_uniqueId)) {
            uniqueId = old_uniqueId;
            dealingBoardNumber = "";
            dealingBoardStatus = "";
            inGameBoardNumber = "";
            inGameBoardStatus = "";
            acceptedBoardNumber = "";
            acceptedBoardStatus = "";
            redealBoardNumber = "";
        }
    }

    /**
     * Drops every stored distribution whose deal ID maps, through GameController, to the same
     * board number as boardStatus. The long ID is narrowed to int, and the record's board number
     * must parse as an int, or parseInt throws NumberFormatException.
     */
    private void removeAllRelativeDistId(GameController gameController, BoardStatus boardStatus, PreferencesHelper prefs) {
        for (Long id : prefs.getDistributions()) {
            int boardNumber = gameController.GetBoardNumberFromDealID(id.intValue());
            if (Integer.parseInt(boardStatus.getBoardNumber()) == boardNumber) {
                prefs.removeDistribution(id);
            }
        }
    }

    /**
     * Marks the table's record with this uniqueId and board number as dealing, creating the record
     * if it is absent, and makes it the dealing summary. A null uniqueId changes nothing.
     */
    @Override
    public void dialNextBoard(String tableId, String uniqueId, String boardNumber) {
        if (uniqueId == null) return;
        logAction("dialNextBoard", uniqueId, boardNumber);

        for (BoardStatus bs : getStatusesForTable(tableId)) {
            if (bs.getBoardNumber().equals(boardNumber) &&
                    bs.getUniqueId().equals(uniqueId)) {
                bs.setStatus("dealing");
                com.caltalor.logging.Logger.crit("DLNG: dealing board: " + boardNumber);
                System.out.println("DLNG: dealing board: " + boardNumber);
                dealingBoardNumber = boardNumber;
                this.uniqueId = uniqueId;
                dealingBoardStatus = "Board " + boardNumber + " is dealing as next board";
                save();
                return;
            }
        }

        // With no match, a new record with status dealing is appended to the list.
        BoardStatus bs = new BoardStatus(tableId, uniqueId, boardNumber, "dealing");
        statuses.add(bs);
        this.uniqueId = uniqueId;
        dealingBoardNumber = boardNumber;
        dealingBoardStatus = "Board " + boardNumber + " is dealing as next board";
        save();
    }

    /**
     * Writes the same message to Logcat under board-sync and to the app logger.
     */
    private void logAction(String action, String uniqueId, String boardNumber) {
        String message = String.format("%s: uniqueId - %s, boardNumber - %s", action, uniqueId, boardNumber);
        Log.d("board-sync", message);
        logger.info(message);
    }

    /**
     * Moves the matching record to inprogress and flags it playing and dealt, or creates such a
     * record; a null uniqueId returns early.
     */
    @Override
    public void startBoard(String tableId, String uniqueId, String boardNumber) {
        if (uniqueId == null) return;
        logAction("startBoard", uniqueId, boardNumber);

        for (BoardStatus bs : getStatusesForTable(tableId)) {
            if (bs.getBoardNumber().equals(boardNumber) &&
                    bs.getUniqueId().equals(uniqueId)) {
                bs.setPlaying(true);
                bs.setStatus("inprogress");
                com.caltalor.logging.Logger.crit("DLNG: dealt and game started with board: " + boardNumber);
                System.out.println("DLNG: dealt and game started with board: " + boardNumber);
                inGameBoardNumber = boardNumber;
                this.uniqueId = uniqueId;
                inGameBoardStatus = "Board " + boardNumber + " is dealt and game is in process";
                bs.setPlaying(true);
                bs.setDealt(true);
                // Clears the dealing summary only when the started board is the one that was
                // dealing: dealing 5 then starting 5 empties it, while starting 6 keeps 5.
                if (inGameBoardNumber.equals(dealingBoardNumber)) {
                    dealingBoardNumber = "";
                    dealingBoardStatus = "";
                }
                save();
                return;
            }
        }

        // A newly created record leaves the dealing summary as it was.
        BoardStatus bs = new BoardStatus(tableId, uniqueId, boardNumber, "inprogress");
        bs.setPlaying(true);
        bs.setDealt(true);
        statuses.add(bs);
        inGameBoardNumber = boardNumber;
        this.uniqueId = uniqueId;
        inGameBoardStatus = "Board " + boardNumber + " is dealt and game is in process";
        save();
    }

    /**
     * Stores the distribution ID on an existing matching record only; with no match nothing is
     * created or saved.
     */
    @Override
    public void setDistribution(long distId, String tableId, String uniqueId, String boardNumber) {
        logAction("setDistribution", uniqueId, boardNumber);

        for (BoardStatus bs : getStatusesForTable(tableId)) {
            if (bs.getBoardNumber().equals(boardNumber)
                    && bs.getUniqueId().equals(uniqueId)) {

                bs.setDistribution(distId);
                save();
                return;
            }
        }
    }

    /**
     * Uses the same lookup as setDistribution: on a match it records the dealer error code and
     * flags the error, and otherwise it does nothing.
     */
    @Override
    public void setError(int errorCode, String tableId, String uniqueId, String boardNumber) {
        logAction("setError", uniqueId, boardNumber);

        for (BoardStatus bs : getStatusesForTable(tableId)) {
            if (bs.getBoardNumber().equals(boardNumber)
                    && bs.getUniqueId().equals(uniqueId)
                    ) {

                bs.setDealerError(errorCode);
                bs.setHasError(true);
                save();
                return;
            }
        }
    }

    /**
     * Moves the matching record to accepted, resets its dealing and redealing progress to 0 and
     * tracks the sent board as done, creating the record if it is absent. Neither branch updates
     * the stored uniqueId.
     */
    @Override
    public void acceptBoard(String tableId, String uniqueId, String boardNumber) {
        if (uniqueId == null) return;
        logAction("acceptBoard", uniqueId, boardNumber);

        for (BoardStatus bs : getStatusesForTable(tableId)) {
            boolean isEqualsUniqueId = bs.getUniqueId().equals(uniqueId);
            boolean isEqualsBoardNumber = bs.getBoardNumber().equals(boardNumber);
            if ( isEqualsUniqueId && isEqualsBoardNumber ) {
                bs.setStatus("accepted");
                com.caltalor.logging.Logger.crit("DLNG: accepted board: " + boardNumber);
                System.out.println("DLNG: accepted board: " + boardNumber);
                acceptedBoardNumber = boardNumber;
                acceptedBoardStatus = "Board " + boardNumber + " is accepted by user";
                bs.setAccepted(true);
                bs.trackSentBoardDone();
                bs.setDealing(0);
                bs.setRedealingProgress(0);
                // Accepting the board that was in game clears the in-game summary and the redeal
                // number; accepting a different board leaves them.
                if (acceptedBoardNumber.equals(inGameBoardNumber)) {
                    inGameBoardNumber = "";
                    inGameBoardStatus = "";
                    redealBoardNumber = "";
                }
                save();
                return;
            }
        }

        BoardStatus bs = new BoardStatus(tableId, uniqueId, boardNumber, "accepted");
        bs.setAccepted(true);
        bs.setDealing(0);
        bs.setRedealingProgress(0);
        bs.trackSentBoardDone();
        statuses.add(bs);
        acceptedBoardNumber = boardNumber;
        acceptedBoardStatus = "Board " + boardNumber + " is accepted by user";
        save();
    }

    /**
     * True when the table has no record with both this uniqueId and this board number.
     */
    @Override
    public boolean isNewBoard(String tableId, String uniqueId, String boardNumber) {
        for (BoardStatus bs : getStatusesForTable(tableId)) {
            if (bs.getBoardNumber().equals(boardNumber) &&
                    bs.getUniqueId().equals(uniqueId)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Searches the records of every table and ignores uniqueId, so any record with this board
     * number and status inprogress counts.
     */
    @Override
    public boolean isInProcess(String boardNumber) {
        for (BoardStatus bs : statuses) {
            if (bs.getBoardNumber().equals(boardNumber) && bs.getStatus().equals("inprogress")) {
                return true;
            }
        }

        return false;
    }

    /**
     * Same scope as isInProcess, but for status accepted.
     */
    @Override
    public boolean isAccepted(String boardNumber) {
        for (BoardStatus bs : statuses) {
            if (bs.getBoardNumber().equals(boardNumber) && bs.getStatus().equals("accepted")) {
                return true;
            }
        }

        return false;
    }

    @Override
    public String getDealingBoardNumber() {
        return dealingBoardNumber;
    }

    /**
     * The summary setters only change the in-memory field; none of them calls save(), which does
     * not store these fields anyway.
     */
    @Override
    public void setDealingBoardNumber(String dealingBoardNumber) {
        this.dealingBoardNumber = dealingBoardNumber;
    }

    @Override
    public String getDealingBoardStatus() {
        return dealingBoardStatus;
    }

    @Override
    public void setDealingBoardStatus(String dealingBoardStatus) {
        this.dealingBoardStatus = dealingBoardStatus;
    }

    @Override
    public String getInGameBoardNumber() {
        return inGameBoardNumber;
    }

    @Override
    public void setInGameBoardNumber(String inGameBoardNumber) {
        this.inGameBoardNumber = inGameBoardNumber;
    }

    @Override
    public String getInGameBoardStatus() {
        return inGameBoardStatus;
    }

    @Override
    public void setInGameBoardStatus(String inGameBoardStatus) {
        this.inGameBoardStatus = inGameBoardStatus;
    }

    @Override
    public String getAcceptedBoardNumber() {
        return acceptedBoardNumber;
    }

    @Override
    public void setAcceptedBoardNumber(String acceptedBoardNumber) {
        this.acceptedBoardNumber = acceptedBoardNumber;
    }

    @Override
    public String getAcceptedBoardStatus() {
        return acceptedBoardStatus;
    }

    @Override
    public void setAcceptedBoardStatus(String acceptedBoardStatus) {
        this.acceptedBoardStatus = acceptedBoardStatus;
    }

    @Override
    public String getRedealBoardNumber() {
        return redealBoardNumber;
    }

    /**
     * Marks the first matching record with a non-empty uniqueId as redealing. The redeal number is
     * stored and save() is called whether or not a record matched.
     */
    @Override
    public void setRedealBoardNumber(String tableId, String uniqueId, String redealBoardNumber) {
        for (BoardStatus bs : getStatusesForTable(tableId)) {
            if (!TextUtils.isEmpty(bs.getUniqueId()) && bs.getBoardNumber().equals(String.valueOf(redealBoardNumber)) &&
                    bs.getUniqueId().equals(uniqueId)) {
                bs.setRedealing(true);
                logAction("setRedealBoardNumber", uniqueId, redealBoardNumber);
                this.redealBoardNumber = redealBoardNumber;
                save();
                return;
            }
        }
        this.redealBoardNumber = redealBoardNumber;
        save();
    }

    /**
     * Writes dealer progress to the first record on the table whose uniqueId equals the stored
     * uniqueId. The value goes into redealing progress if that record is redealing, otherwise into
     * dealing progress, and the dealer state is set as well. No save() follows, so the change
     * reaches the database only with the next save.
     */
    @Override
    public void setDealerInfo(String tableId, int statusInt, int statusStateInt) {
        for (BoardStatus boardStatus : getStatusesForTable(tableId)) {
            if (!TextUtils.isEmpty(boardStatus.getUniqueId()) && boardStatus.getUniqueId().equals(uniqueId)) {
                if (boardStatus.isRedealing()) {
                    boardStatus.setRedealingProgress(statusInt);
                } else {
                    boardStatus.setDealing(statusInt);
                }
                boardStatus.setDealerState(statusStateInt);
                break;
            }
        }
    }

    /**
     * Marks received-board tracking on the matching record; save() runs whether or not a record
     * matched.
     */
    @Override
    public void trackReceivedBoardDone(String tableId, String uniqueId, String boardNumber) {
        for (BoardStatus bs : getStatusesForTable(tableId)) {
            if (bs.getBoardNumber().equals(boardNumber)
                    && bs.getUniqueId().equals(uniqueId)) {

                bs.trackReceivedBoardDone();
                save();
                return;
            }
        }

        save();
    }

    /**
     * Ignores the game entity and only persists the current records.
     */
    @Override
    public void stopGame(Game entity) {
        save();
    }

    /**
     * Matches the board's ID against record uniqueIds. From the first such record that is not
     * redealing, that record and every later record of the table are removed and deleted,
     * including later redealing ones. An empty table returns without saving.
     */
    @Override
    public void remove(String tableId, Board entity) {
        List<BoardStatus> list = getStatusesForTable(tableId);
        if (list.isEmpty()) return;

        String boardNumber = entity.GetBoardID();
        
        boolean found = false;
        for (BoardStatus bs : list) {
            if (bs.getUniqueId().equals(boardNumber) && !bs.isRedealing()) {
                found = true;
                statuses.remove(bs);
                bs.delete();
                logAction("remove", uniqueId, boardNumber);
            }
            if (found) {
                statuses.remove(bs);
                bs.delete();
            }
        }

        save();
    }

    /**
     * Returns the first record on the table whose uniqueId matches, whatever its board number, or
     * null if there is none.
     */
    @Nullable
    @Override
    public BoardStatus getBoardByDealId(String tableId, String uniqueId) {
        for (BoardStatus bs : getStatusesForTable(tableId)) {
            if (bs.getUniqueId().equals(uniqueId)) {
                return bs;
            }
        }

        return null;
    }

    /**
     * Both cards methods find the record by table, uniqueId and board number; with no match they
     * return without saving.
     */
    @Override
    public void cardsHaveTaken(String tableId, String uniqueId, String boardNumber) {
        BoardStatus status = find(tableId, uniqueId, boardNumber);
        if (status == null) return;

        status.cardsHaveTaken();
        save();
    }

    @Override
    public void cardsHaveEjected(String tableId, String uniqueId, String boardNumber) {
        BoardStatus status = find(tableId, uniqueId, boardNumber);
        if (status == null) return;

        status.cardsHaveEjected();
        save();
    }

    /**
     * Exports the seven summary fields under keys named like the fields, and returns null if
     * JSONObject rejects a put.
     */
    @Override
    public JSONObject buildDealingStatusJSON() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("dealingBoardNumber", dealingBoardNumber);
            jsonObject.put("dealingBoardStatus", dealingBoardStatus);
            jsonObject.put("inGameBoardNumber", inGameBoardNumber);
            jsonObject.put("inGameBoardStatus", inGameBoardStatus);
            jsonObject.put("acceptedBoardNumber", acceptedBoardNumber);
            jsonObject.put("acceptedBoardStatus", acceptedBoardStatus);
            jsonObject.put("redealBoardNumber", redealBoardNumber);
            return jsonObject;
        } catch (JSONException e) {
            com.caltalor.logging.Logger.crit("JSONException: " + e.toString());
            return null;
        }
    }

    /**
     * Writes the records of every table in one Sugar transaction. Any exception is logged to
     * board-sync and swallowed, so callers cannot tell that a save failed.
     */
    public void save() {
        try {
            SugarRecord.saveInTx(statuses);
        } catch (Exception e) {
            Log.d("board-sync", "Couldn't save BoardStatus objects");
        }
    }

    /**
     * Replaces the in-memory list with all stored records; on failure it starts again from an
     * empty list, dropping what was held before.
     */
    @Override
    public void load() {
        try {
            statuses = SugarRecord.listAll(BoardStatus.class);
        } catch (Exception e) {
            Log.d("board-sync", "Couldn't load BoardStatus objects");
            statuses = new ArrayList<>();
        }
    }

    /**
     * Returns a new list of the records whose tableId equals tableId, in list order; records with
     * a null tableId never match.
     */
    @Override
    public List<BoardStatus> getStatusesForTable(String tableId) {
        List<BoardStatus> list = new ArrayList<>();

        for (BoardStatus b : statuses) {
            if (b.getTableId() != null && b.getTableId().equals(tableId)) {
                list.add(b);
            }
        }

        return list;
    }

    /**
     * Visits the table's records in order and stops at the first one for which the collector
     * returns true.
     */
    private void collectForTable(String tableId, BoardStatusCollector collector) {
        List<BoardStatus> list = getStatusesForTable(tableId);

        for (BoardStatus i: list) {
            if (collector.visit(i)) {
                break;
            }
        }
    }

    /**
     * Returns the first record matching all three keys, or null. The one-element array lets the
     * lambda write the result, because captured locals must be effectively final.
     */
    @Nullable
    private BoardStatus find(String tableId, String uniqueId, String boardNumber) {
        final BoardStatus[] result = {null};

        collectForTable(tableId, item -> {
            if (item.getUniqueId().equals(uniqueId) &&
                    item.getBoardNumber().equals(boardNumber)) {
                result[0] = item;
                return true;
            }

            return false;
        });

        return result[0];
    }
}
