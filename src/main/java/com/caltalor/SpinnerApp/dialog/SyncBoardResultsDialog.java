/*
 * Shows a table's board results and their sync status in a scrollable table. show builds the table
 * through prepareList, which inflates the grid layout, trims its header, sets the score-type label
 * and adds one row per board via prepareOneItem. show then appends a note and wraps everything in
 * an AlertDialog titled by mode and table number. The boards list is held in a static field, so
 * each constructor call replaces the list that every instance sees.
 */
package com.caltalor.SpinnerApp.dialog;

import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.caltalor.SpinnerApp.R;
import com.caltalor.SpinnerApp.board_results.BoardResult;
import com.caltalor.SpinnerApp.entities.ScoreType;
import com.caltalor.SpinnerApp.game_utils.ContractViewBuilder;
import com.caltalor.utilities.utils;

import java.util.List;

public class SyncBoardResultsDialog implements Dialog {
    private final Context mContext;
    private static List<BoardResult> mBoards;
    private ScoreType mScoreType;
    private String mTableNum;
    private boolean mHistory;

    public SyncBoardResultsDialog(Context context, boolean history, String tableNum,
                                  ScoreType scoreType, List<BoardResult> boards) {
        mContext = context;
        mBoards = boards;
        mTableNum = tableNum;
        mScoreType = scoreType;
        mHistory = history;
    }

    @Override
    public void show() {

        TableLayout tableLayout = prepareList();
        ScrollView scrollView = new ScrollView(mContext);

        TextView noteTextView = new TextView(mContext);
        noteTextView.setVisibility(View.VISIBLE);

        // An empty list gets an explanatory note instead of the legend; because the note is added
        // after all rows, it appears at the bottom.
        if (mBoards.isEmpty())
            noteTextView.setText("Please notice this table does not have any not synchronised boards");
        else
            noteTextView.setText("-/- - board was played offline. If board is missed in table then the board was skipped or not played");

        noteTextView.setPadding(20, 10, 10, 20);

        tableLayout.addView(noteTextView);

        scrollView.addView(tableLayout);

        // The table number is appended directly to the header, and only the sync-status header
        // ends with a space.
        String header = mHistory ? "Results history" : "View results / sync status ";

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        AlertDialog dialog = builder
                .setIcon(R.drawable.ic_launcher_dark)
                .setTitle(header + mTableNum)
                .setView(scrollView)
                .setPositiveButton(android.R.string.ok, null).create();
        utils.customizeDialogDivider(dialog).show();
    }

    private TableLayout prepareList() {
        int padding = mContext.getResources().getDimensionPixelSize(R.dimen.activity_margin);

        LayoutInflater inflater = LayoutInflater.from(mContext);
        TableLayout tableLayout = (TableLayout) inflater.inflate(R.layout.grid_view_results, null, false);

        TableRow headerRow = (TableRow) tableLayout.getChildAt(0);
        // Removing index 1 shifts the later columns left, so the second call removes the column
        // that was originally at index 8.
        headerRow.removeViewAt(1);
        headerRow.removeViewAt(7);

        if (mBoards.isEmpty())
            headerRow.setVisibility(View.GONE);
        else
            headerRow.setVisibility(View.VISIBLE);

        try {

            // If the score type is both MP and IMPs, the later IMPs check wins; any failure while
            // setting the label is caught, leaving the label as inflated.
            if (mScoreType.isMP())
                ((TextView) tableLayout.findViewById(R.id.score_type)).setText("%");

            if (mScoreType.isIMPs())
                ((TextView) tableLayout.findViewById(R.id.score_type)).setText("IMPs");

        } catch (Throwable t) {

        }

        for (BoardResult boardResult : mBoards) {
            TableRow row = prepareOneItem(boardResult, padding);
            tableLayout.addView(row);
        }

        return tableLayout;
    }

    /**
     * Each row holds seven cells in order: board number, NS score, EW score, contract view, NS
     * points, EW points and percentage, padded on the sides and top with none at the bottom.
     */
    private TableRow prepareOneItem(BoardResult boardResult, int padding) {

        TableRow tableRow = new TableRow(mContext);
        tableRow.setPadding(padding, padding, padding, 0);


        tableRow.addView(getCell(boardResult.getBoardNumber()));
        tableRow.addView(getCell(boardResult.getNSScore()));
        tableRow.addView(getCell(boardResult.getEWScore()));
        LinearLayout contractView = ContractViewBuilder.build(mContext, boardResult.getContract(), -1);
        contractView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        contractView.setPadding(0, 0, 0, 0);
        tableRow.addView(contractView);
        tableRow.addView(getCell(boardResult.getNSPoint()));
        tableRow.addView(getCell(boardResult.getEWPoint()));

        tableRow.addView(getCell(boardResult.getPercentage()));

        return tableRow;
    }

    private TextView getCell(String text) {
        TextView textView = new TextView(mContext);
        textView.setText(text);
        textView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        return textView;
    }
}
