/*
 * Shows a scrollable AlertDialog with a table of past results for one board at one table, one row
 * per BoardResult. prepareList inflates the header row, trims its columns to match the cells
 * prepareOneItem adds, labels the score column by score type and appends a row per board. show
 * wraps the table in a ScrollView. When a sync callback is given, it also adds an explanatory note
 * and a SYNCHRONISE button that calls the callback.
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

public class PastBoardResultsDialog implements Dialog{

	private final Context mContext;
	/**
	 * The boards listed by this instance.
	 */
	private List<BoardResult> mBoards;
	private String mTable;
	private String mBoard;
	/**
	 * When true, the contract column is left out of both the header and every row.
	 */
	private boolean compressed;

	/**
	 * Null means no note and no SYNCHRONISE button are shown.
	 */
	private BoardResultsDialog.IBoardResultSyncCallback mSyncCallback;
	private ScoreType mScoreType;

	public PastBoardResultsDialog(Context context, String table, String board, ScoreType mScoreType, List<BoardResult> boards, boolean compressed, BoardResultsDialog.IBoardResultSyncCallback syncCallback){

		mContext = context;
		mBoards = boards;
		mTable = table;
		mBoard = board;
		this.compressed = compressed;
		mSyncCallback = syncCallback;
		this.mScoreType = mScoreType;
	}

    @Override
    public void show(){
        TableLayout layout = prepareList();

        ScrollView sv = new ScrollView(mContext);
        // The note is appended after the data rows, so it appears at the bottom of the table.
        if (mSyncCallback != null) {
			TextView tvInfo = new TextView(mContext);
			tvInfo.setVisibility(View.VISIBLE);

			String infoText = "-/- means not updated results. To show relevant results, you need to synchronise the boards.";
			tvInfo.setText(infoText);

			tvInfo.setPadding(20, 10, 10, 20);

			layout.addView(tvInfo);
		}

        sv.addView(layout);

        // The OK button has no listener; pressing it just closes the dialog.
        android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(mContext)
				.setIcon(R.drawable.ic_launcher_dark)
				.setTitle("Board " + mBoard + "'s results for " + mTable)
				.setView(sv)
				.setPositiveButton(android.R.string.ok, null)
				.create();
		if(mSyncCallback != null) {
		    dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "SYNCHRONISE", (dialog1, which) -> mSyncCallback.onSync());
        }

		utils.customizeDialogDivider(dialog).show();
    }

    private TableLayout prepareList(){
    	int padding = mContext.getResources().getDimensionPixelSize(R.dimen.activity_margin);
        TableLayout layout = (TableLayout) LayoutInflater.from(mContext).inflate(R.layout.grid_view_results, null, false);
        // Removing index 4 shifts the later header cells left by one, so removeViewAt(7) drops the
        // cell that was originally at 8; both branches drop that cell, and the compressed branch
        // also drops the one at 4.
        if(compressed) {
            TableRow row = (TableRow) layout.getChildAt(0);
            row.removeViewAt(4);
            row.removeViewAt(7);
        } else {
            TableRow row = (TableRow) layout.getChildAt(0);
            row.removeViewAt(8);
        }

        try {
            // The score header shows "%" for MP and "IMPs" for IMPs. Any throwable here is
            // ignored, leaving the label as inflated.
            if(mScoreType.isMP()) {
                ((TextView)layout.findViewById(R.id.score_type)).setText("%");
            }
            if(mScoreType.isIMPs()) {
                ((TextView)layout.findViewById(R.id.score_type)).setText("IMPs");
            }
        } catch (Throwable e) {

        }

        for(BoardResult board : mBoards){
        	layout.addView(prepareOneItem(board, padding));
        }

        return layout;
    }

    /**
     * Cells must be added in header column order: board, count, NS and EW score, contract, NS and
     * EW point, percentage.
     */
    private TableRow prepareOneItem(BoardResult board, int padding){
        TableRow row = new TableRow(mContext);
        // Bottom padding is 0, so consecutive rows sit closer together.
        row.setPadding(padding,padding,padding,0);

        // cell: board index
        row.addView(getCell(board.getBoardNumber()));

        // cell: count
		row.addView(getCell(board.getCount()));

        // cell: NS Score
        row.addView(getCell(board.getNSScore()));

        // cell: EW Score
		row.addView(getCell(board.getEWScore()));

        // cell: contract
		LinearLayout contractPanel = ContractViewBuilder.build(mContext, board.getContract(), -1);
		contractPanel.setGravity(Gravity.CENTER);
		contractPanel.setPadding(0,0,0,0);

        // The contract panel is built in both modes but added only when not compressed, matching
        // the header cell removed at index 4.
        if(!compressed){
            row.addView(contractPanel);
        }

		// cell: NS Point
		row.addView(getCell(board.getNSPoint()));

		// cell: EW Point
		row.addView(getCell(board.getEWPoint()));

		// cell: percentage
		row.addView(getCell(board.getPercentage()));

        return row;
    }

    /**
     * Centred text cell used for every column except the contract.
     */
    private TextView getCell(String str){
		TextView cell = new TextView(mContext);
		cell.setText(str);
		cell.setGravity(Gravity.CENTER);

		return cell;
    }
}
