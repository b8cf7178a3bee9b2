/*
 * Holds one table's result for one board. Gson fills it from server JSON using the SerializedName
 * keys, and SugarRecord persists it. Scores, points and counts are all kept as strings. The table
 * number and percentage getters return " - " when the value is missing, and setSkip fills a
 * placeholder row with "--".
 */
package com.caltalor.SpinnerApp.board_results;

import com.google.gson.annotations.SerializedName;
import com.orm.SugarRecord;
import com.caltalor.utilities.StringUtils;

public class BoardResult extends SugarRecord {
    @SerializedName("TableNum") private String tableNum;
    @SerializedName("recordId") private String recordId;

    @SerializedName("board_number") private String boardNumber;
    @SerializedName("Contract") private String contract;
    @SerializedName("Count") private String count;
    @SerializedName("EWPoint") private String eWPoint;
    @SerializedName("EWScore") private String eWScore;
    @SerializedName("NSPoint") private String nSPoint;


    @SerializedName("NSScore") private String nSScore;
    @SerializedName("Percentage") private String percentage;
    /**
     * Defaults to 0. ResultsRepositoryImpl overwrites it with the RoundNum of the reply the entry
     * came from.
     */
    @SerializedName("RoundNum") int round = 0;

    public String getBoardNumber() {
        return boardNumber;
    }

    public void setBoardNumber(String boardNumber) {
        this.boardNumber = boardNumber;
    }

    public String getNSScore() {
        return nSScore;
    }
    public String getEWScore() {
        return eWScore;
    }
    public String getCount() {
        return count;
    }
    public String getContract() {
        return contract;
    }

    public void setContract(String s) {
        contract = s;
    }
    public String getEWPoint() {
        return eWPoint;
    }
    public String getNSPoint() {
        return nSPoint;
    }

    public void setRecordId(String s) {
        this.recordId = s;
    }

    public String getTableNum() {
        return tableNum == null ? " - " : tableNum;
    }

    /**
     * Parses the stored text and formats it with StringUtils.doubleToString. Because any Throwable
     * is caught, null or unparsable text gives " - ". For example, the "--" set by setSkip shows
     * as " - ".
     */
    public String getPercentage() {
        if (percentage == null) {
            return " - ";
        }
        try {
            return StringUtils.doubleToString(Double.valueOf(percentage));
        } catch (Throwable t) {
            return " - ";
        }
    }

    /**
     * Makes a placeholder row for a board that has no result. Every score field shows "--", the
     * record ID is cleared, and only the board and table numbers keep real values.
     */
    public void setSkip(String board, String tableNum) {
        this.recordId = "";
        this.nSScore = "--";
        this.percentage = "--";
        this.eWScore = "--";
        this.count = "--";
        this.contract = "--";
        this.eWPoint = "--";
        this.nSPoint = "--";
        this.boardNumber = board;
        this.tableNum = tableNum;
    }
}
