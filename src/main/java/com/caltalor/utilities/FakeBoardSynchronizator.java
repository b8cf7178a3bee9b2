/*
 * No-op implementation of BoardSynchronizator, visible only within this package. Every setter and
 * lifecycle call does nothing, and every query returns a fixed neutral value. Nothing is stored,
 * so a value set through one method is never returned by another.
 */
package com.caltalor.utilities;

import android.support.annotation.Nullable;

import com.caltalor.SpinnerApp.GameController;
import com.caltalor.SpinnerApp.entities.Board;
import com.caltalor.SpinnerApp.entities.Game;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

class FakeBoardSynchronizator implements BoardSynchronizator {

    @Override
    public void startBoard(String tableId, String deal, String boardNumber) {
    }

    @Override
    public void cardsHaveTaken(String tableId, String deal, String boardNum) {

    }

    @Override
    public void cardsHaveEjected(String tableId, String deal, String boardNum) {

    }

    @Override
    public void trackReceivedBoardDone(String tableId, String deal, String boardNum) {
    }

    @Override
    public void acceptBoard(String tableId, String deal, String boardNumber) {
    }

    /**
     * Always true, so callers treat every board as new.
     */
    @Override
    public boolean isNewBoard(String tableId, String deal, String boardNumber) {

        return true;
    }

    @Override
    public void load()
    {
    }

    @Override
    public List<BoardStatus> getStatusesForTable(String tableId) {
        // A new empty list on each call, so any table appears to have no boards.
        return new ArrayList<>();
    }

    @Override
    @Nullable
    public BoardStatus getBoardByDealId(String uniqueId, String tableId) {
        // Returns a fresh default record and never null despite @Nullable, so callers' null checks
        // never fire. Its strings are null, its flags false and its numbers zero, so getStatus on
        // it returns null.
        return new BoardStatus();
    }

    @Override
    public void setDistribution(long distribution, String tableId, String deal, String boardNum) {

    }

    @Override
    public void setDealerInfo(String tableId, int dealerError, int dealerState) {

    }

    @Override
    public void setError(int dealerError, String tableId, String deal, String boardNum) {
    }

    @Override
    public void setDealingBoardNumber(String dealingBoardNumber) {

    }

    @Override
    public void setInGameBoardNumber(String inGameBoardNumber) {
    }

    @Override
    public void setAcceptedBoardNumber(String acceptedBoardNumber) {
    }

    @Override
    public void setDealingBoardStatus(String status) {
    }

    @Override
    public void setInGameBoardStatus(String status) {

    }

    @Override
    public void setAcceptedBoardStatus(String status) {

    }

    @Override
    public String getDealingBoardNumber() {

        // Every number and status getter here returns an empty string and never null.
        return "";
    }

    @Override
    public String getInGameBoardNumber() {
        return "";
    }

    @Override
    public String getAcceptedBoardNumber() {
        return "";
    }

    @Override
    public String getDealingBoardStatus() {

        return "";
    }

    @Override
    public String getInGameBoardStatus() {
        return "";
    }

    @Override
    public String getAcceptedBoardStatus() {
        return "";
    }

    @Override
    public void setRedealBoardNumber(String tableId, String deal, String boardNum) {

    }

    @Override
    public String getRedealBoardNumber() {
        return "";
    }

    /**
     * Both status queries report false, so no deal is ever in process or accepted.
     */
    @Override
    public boolean isInProcess(String uniqueId) {
        return false;
    }

    @Override
    public boolean isAccepted(String uniqueId) {
        return false;
    }

    /**
     * Does nothing, so no reset happens whatever state the game controller is in.
     */
    @Override
    public void resetIfNeeded(GameController gameController, String tableId, String deal, String boardNum) {
    }

    @Override
    public void remove(String tableId, Board board) {
    }

    @Override
    public void dialNextBoard(String tableId, String deal, String boardNum) {

    }

    @Override
    public void stopGame(Game game) {
    }

    @Override
    public JSONObject buildDealingStatusJSON() {
        // An empty JSON object with no keys, built anew on each call.
        return new JSONObject();
    }
}
