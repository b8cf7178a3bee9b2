/*
 * Declares the operations for tracking boards per table, and nests BoardStatus, the record that
 * holds one board's progress. Most calls identify a board by table id, deal and board number. The
 * declared operations cover a board's steps (start, cards taken, cards ejected, board done
 * received, accept) and queries by table or deal id. They also cover dealer info and errors, the
 * dealing, in-game, accepted and redeal board numbers and statuses, reset, removal, stopping a
 * game and a JSON summary of dealing status. BoardStatus extends SugarRecord, so its fields are
 * stored through Sugar ORM, and it implements Serializable.
 */
package com.caltalor.utilities;

import android.support.annotation.Nullable;

import com.orm.SugarRecord;
import com.caltalor.SpinnerApp.GameController;
import com.caltalor.SpinnerApp.entities.Board;
import com.caltalor.SpinnerApp.entities.Game;

import java.io.Serializable;
import java.util.List;

import org.json.JSONObject;

public interface BoardSynchronizator {

    /**
     * Interface fields are implicitly public static final, so every implementing class shares this
     * one value.
     */
    String TAG = "board-sync";

    void startBoard(String tableId, String deal, String boardNum);

    void cardsHaveTaken(String tableId, String deal, String boardNum);

    void cardsHaveEjected(String tableId, String deal, String boardNum);

    void trackReceivedBoardDone(String tableId, String deal, String boardNum);

    void acceptBoard(String tableId, String deal, String boardNum);

    boolean isNewBoard(String tableId, String deal, String boardNum);

    void load();

    List<BoardStatus> getStatusesForTable(String tableId);

    @Nullable
    BoardStatus getBoardByDealId(String uniqueId, String tableId);

    /**
     * Takes the distribution value first and then the usual table, deal and board triple; setError
     * follows the same order with the error code first.
     */
    void setDistribution(long distribution, String tableId, String deal, String boardNum);

    /**
     * Unlike the board-level setters, this takes only a table id, with the error before the state.
     */
    void setDealerInfo(String tableId, int dealerError, int dealerState);

    void setError(int dealerError, String tableId, String deal, String boardNum);

    void setDealingBoardNumber(String dealingBoardNumber);

    void setInGameBoardNumber(String inGameBoardNumber);

    void setAcceptedBoardNumber(String acceptedBoardNumber);

    void setDealingBoardStatus(String status);

    void setInGameBoardStatus(String status);

    void setAcceptedBoardStatus(String status);

    String getDealingBoardNumber();

    String getInGameBoardNumber();

    String getAcceptedBoardNumber();

    String getDealingBoardStatus();

    String getInGameBoardStatus();

    String getAcceptedBoardStatus();

    void setRedealBoardNumber(String tableId, String deal, String boardNum);

    String getRedealBoardNumber();

    boolean isInProcess(String uniqueId);

    boolean isAccepted(String uniqueId);

    void resetIfNeeded(GameController gameController, String tableId, String deal, String boardNum);

    void remove(String tableId, Board board);

    void dialNextBoard(String tableId, String deal, String boardNum);

    void stopGame(Game game);

    JSONObject buildDealingStatusJSON();

    /**
     * Persistent per-board record. The SugarRecord base supplies storage, and Serializable allows
     * Java serialization of the whole object, so every field must stay serializable.
     */
    class BoardStatus extends SugarRecord implements Serializable {

        /**
         * Within this class it is assigned only by the four-argument constructor; it has no
         * setter.
         */
        private String uniqueId;
        /**
         * Separate from uniqueId and set only through setBoardId, so it stays null until that is
         * called.
         */
        private String boardId;
        private String boardNumber;
        private String status;
        private int dealingProgress;
        private boolean accepted;
        private boolean dealt;
        /**
         * Set by setDealt in place of dealt while redealing is true.
         */
        private boolean redealt;
        private boolean redealing;
        private boolean sentBoardDone;
        private boolean receivedBoardDone;
        private boolean playing;
        private String tableId;
        private int dealerState;
        private int dealerError;
        private long distribution;
        private boolean hasError;
        private boolean cardsHaveTaken;
        private boolean cardsHaveEjected;
        private int redealingProgress;

        public BoardStatus(String tableId, String uniqueId, String boardNumber, String status) {
            this.boardNumber = boardNumber;
            this.status = status;
            this.uniqueId = uniqueId;
            this.tableId = tableId;
        }

        /**
         * No-argument constructor, which Sugar ORM uses to create records when loading. It leaves
         * all strings null, all flags false and all numbers zero.
         */
        public BoardStatus() {
        }

        public String getTableId() {
            return tableId;
        }

        public void setDealerState(int state) {
            dealerState = state;
        }

        public String getBoardId() {
            return boardId;
        }

        public void setBoardId(String boardId) {
            this.boardId = boardId;
        }

        public String getBoardNumber() {
            return boardNumber;
        }

        public void setBoardNumber(String boardNumber) {
            this.boardNumber = boardNumber;
        }

        public String getStatus() {
            return status;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public String getUniqueId() {
            return this.uniqueId;
        }

        public void setAccepted(boolean accepted) {
            this.accepted = accepted;
        }

        public boolean isAccepted() {
            return accepted;
        }

        /**
         * Stores the value as given, with no range check despite the parameter name.
         */
        public void setDealing(int percentage){
            dealingProgress = percentage;
        }

        public int getDealingProgress(){
            return dealingProgress;
        }

        public boolean isDealt(){
            return dealt;
        }

        /**
         * Chooses the flag by mode. After setRedealing(true), setDealt(true) sets redealt and
         * leaves dealt unchanged, so setRedealing must be called before the redeal's completion is
         * reported.
         */
        public void setDealt(boolean dealt){

            if(redealing)
                this.redealt = dealt;
            else
                this.dealt = dealt;
        }

        public boolean isRedealt() {
            return redealt;
        }


        public void setPlaying(boolean value) {
            playing = value;
        }

        public boolean isPlaying() {
            return playing;
        }

        /**
         * One-way flag that nothing in this class clears once it is set. The same holds for
         * trackReceivedBoardDone, cardsHaveTaken and cardsHaveEjected.
         */
        public void trackSentBoardDone() {
            sentBoardDone = true;
        }

        public boolean isSentBoardDone() {
            return sentBoardDone;
        }

        public void trackReceivedBoardDone() {
            receivedBoardDone = true;
        }

        public boolean isReceivedBoardDone() {
            return receivedBoardDone;
        }

        public void setRedealing(boolean value) {
            this.redealing = value;
        }

        public boolean isRedealing() {
            return redealing;
        }

        public void setRedealingProgress(int value) {
            this.redealingProgress = value;
        }

        public int getRedealingProgress() {
            return redealingProgress;
        }

        public void setDealerError(int dealerError) {
            this.dealerError = dealerError;
        }

        public int getDealerError() {
            return dealerError;
        }

        public int getDealerState() {
            return dealerState;
        }

        public void setDistribution(long distribution) {
            this.distribution = distribution;
        }

        public long getDistribution() {
            return distribution;
        }

        /**
         * Stored on its own and not derived from dealerError, so the two agree only if callers set
         * both.
         */
        public void setHasError(boolean hasError) {
            this.hasError = hasError;
        }

        public boolean hasError() {
            return hasError;
        }

        public void cardsHaveTaken() {
            this.cardsHaveTaken = true;
        }

        public boolean haveCardsTaken() {
            return this.cardsHaveTaken;
        }

        public void cardsHaveEjected() {
            this.cardsHaveEjected = true;
        }

        public boolean haveCardsEjected() {
            return this.cardsHaveEjected;
        }
    }
}
