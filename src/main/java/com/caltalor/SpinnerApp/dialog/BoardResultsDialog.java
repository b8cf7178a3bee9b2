/*
 * Builds a dialog listing one board's results at every table from a JSON object given to
 * newInstance. newInstance writes that JSON, the score type, this table's number, a progress
 * dialog, the off-line flags and a sync callback into static fields, which onCreateDialog reads
 * later, so the latest newInstance call decides what any instance shows. onCreateDialog inflates
 * the layout and adds one row per FreqEntry element, colouring this table's row green. It also
 * totals the tables that have played the board and fills the footer through prepareText. Each
 * button first dismisses this dialog, then either synchronises through the callback or asks
 * GameActivity to refresh or show past boards.
 */
package com.caltalor.SpinnerApp.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.caltalor.SpinnerApp.R;
import com.caltalor.SpinnerApp.SpinnerService;
import com.caltalor.SpinnerApp.entities.ScoreType;
import com.caltalor.SpinnerApp.game_utils.ContractViewBuilder;
import com.caltalor.SpinnerApp.ui.GameActivity;
import com.caltalor.logging.Logger;
import com.caltalor.utilities.utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BoardResultsDialog extends DialogFragment {

    /**
     * Key looked up in resultsJson, not in a Bundle; its value is parsed as an integer when
     * present.
     */
    public static final String BUNDLE_PLAYED_BOARDS = "bundle-played";
    /**
     * Key looked up in resultsJson; a non-zero integer string under it makes the past-boards
     * button visible.
     */
    public static final String BUNDLE_PLAYED_BOARD_COUNT = "bundle-played-count";
    /**
     * Static and read without a null check in onCreateDialog, so newInstance must run before the
     * dialog is created.
     */
    static JSONObject resultsJson;
    static ProgressDialog mWait;
    static boolean mManualOffline;
    /**
     * Compared as text with each entry's TableNum to find this table's row, and printed after "T"
     * in the footer.
     */
    static String mCurrentTable = "";
    /**
     * True when the table is off-line: the refresh button becomes a Synchronise button, and the
     * footer adds an off-line notice.
     */
    static boolean mShowSync;
    static IBoardResultSyncCallback mCallback;
    /**
     * May be null, because its only use is wrapped in a catch-all.
     */
    static ScoreType mScoreType;

    /**
     * Returns a new fragment but stores every argument in the shared static fields, so a second
     * call changes what an earlier instance shows if its dialog is rebuilt.
     */
    public static BoardResultsDialog newInstance(JSONObject json, ScoreType scoreType, String table, ProgressDialog prg, boolean offline, boolean manualOff, IBoardResultSyncCallback callback) {
        final BoardResultsDialog w = new BoardResultsDialog();
        resultsJson = json;
        mWait = prg;
        mManualOffline = manualOff;
        mCurrentTable = table;
        mShowSync = offline;
        mCallback = callback;
        mScoreType = scoreType;

        return w;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View alert_layout, row;
        TableLayout tl;
        int x;
        String title = "No results for board";

        // The "-" defaults mean this table has no result of its own; my_contract may later take
        // the first row's contract.
        String my_contract = resultsJson.optString("MyContract", "-");
        String my_nsscore = resultsJson.optString("MyNSScore", "-");
        boolean isCurrentTable = resultsJson.optBoolean("CurrentTable");
        int expand = resultsJson.optInt("ExpandFrequencyTables", 1);
        // ExpandFrequencyTables 0 or 2 shows the Contract and Table No. columns; any other value
        // hides them, including the default 1 when the key is missing.
        final boolean hideContractColumns = expand != 0 && expand != 2;

        alert_layout = inflateDialogLayout();
        tl = (TableLayout) alert_layout.findViewById(R.id.table_layout);
        try {
            // A null mScoreType throws here and is swallowed, so the score-type header keeps its
            // inflated text.
            if (mScoreType.isMP())
                ((TextView)alert_layout.findViewById(R.id.score_type)).setText("%");
            if (mScoreType.isIMPs())
                ((TextView)alert_layout.findViewById(R.id.score_type)).setText("IMPs");
        }
        catch (Throwable e)
        {
            //ignore
        }


        final JSONArray freqEntries = resultsJson.optJSONArray("FreqEntry");

        final LinearLayout ll = new LinearLayout(getActivity());
        ll.setOrientation(LinearLayout.VERTICAL);
        final int green = Color.GREEN;
        final int white = Color.WHITE;
        final Button b = (Button)alert_layout.findViewById(R.id.bt_refresh_sync);
        // Off-line, the button dismisses the dialog and then asks the callback to synchronise;
        // with no callback it only dismisses.
        if (mShowSync) {
            b.setVisibility(View.VISIBLE);
            b.setOnClickListener(v -> {
                dismiss();
                if (mCallback != null) {
                    mCallback.onSync();
                }
            });
            b.setText("SYNCHRONISE");
            // With no frequency entries, the chain-of-boards text explains why, worded by whether
            // the user chose off-line manually.
            if (freqEntries == null) {
                TextView t = (TextView) alert_layout.findViewById(R.id.tv_chain_of_boards);
                if (mManualOffline) {
                    t.setText(Html.fromHtml("<b>Manual off-line selected - to synchronise click Synchronize</b>"));
                } else {
                    t.setText(Html.fromHtml("<b>No result from other tables - because the table is in Off-line mode. Press Synchronise to reconnect if possible</b>"));
                }
            }
        }
        else
        {
            // On-line, the button asks the host for fresh results; the host must be a
            // GameActivity, or the click throws ClassCastException.
            b.setVisibility(View.VISIBLE);
            b.setText("Refresh results");
            b.setOnClickListener(v -> {
                dismiss();
                ((GameActivity)getActivity()).onResults();
            });
        }

        final TextView t = (TextView) alert_layout.findViewById(R.id.tv_chain_of_past_boards);
        t.setText("Click \"Past Boards Results\" to see relevant past boards");


        // Without FreqEntry, the title stays "No results for board" and no rows or footer counts
        // are produced.
        if (freqEntries != null) {
            Logger.warn("ABE II");

            title = "Results for board " + resultsJson.optString("DistNum", "--");
            if (!hideContractColumns) {
                final TextView header = tl.findViewById(R.id.tv_header_contract);
                header.setText("Contract");
                header.setVisibility(View.VISIBLE);
            }

            if (!hideContractColumns) {
                final TextView header = tl.findViewById(R.id.tv_header_tablenum);
                header.setText("Table No.");
                header.setVisibility(View.VISIBLE);
            }

            // first becomes true once a row is green, and both green branches require it false, so
            // at most one row is ever green.
            int play = 0;
            boolean first = false;

            int rowTextColor = Color.WHITE;

            for (x = 0; x < freqEntries.length(); x++) {
                try {
                    String ns, cnt;
                    String contract = "", table = "";

                    row = inflateRow();
                    final JSONObject j = freqEntries.getJSONObject(x);

                    ns = j.optString("NSScore", "");
                    contract = j.optString("Contract", "-");
                    table = j.optString("TableNum", "-");
                    boolean b_true;

                    // A row goes green if it is this table's own row, or if the JSON flags the
                    // current table, in which case the first row wins. A row of another table with
                    // the same contract goes green only if its Count is above 1 and its NS score
                    // equals ours. Example: contract 4S, Count 2, NSScore 420 against MyNSScore
                    // 420 is green; the same row with Count 1 is white.
                    if (!first && (table.equals(mCurrentTable) || isCurrentTable )) {
                        first = true;
                        rowTextColor = green;
                    } else if (!first && !table.equals(mCurrentTable) && my_contract.equals(contract)) {
                        b_true = j.optInt("Count", 0) <= 1 || !my_nsscore.equals(ns);
                        if (b_true) {
                            rowTextColor = white;
                        } else {
                            rowTextColor = green;
                            first = true;
                        }
                    } else {
                        rowTextColor = white;
                    }

                    // When MyContract is absent, the first row's contract is adopted after that
                    // row's colour is chosen, so only later rows can match it above.
                    if (my_contract.equals("-") && !hideContractColumns) {
                        my_contract = contract;
                    }

                    if (!hideContractColumns) {
                        TextView data = row.findViewById(R.id.tv_table_num);
                        data.setTextColor(rowTextColor);
                        data.setText(table);
                        data.setVisibility(View.VISIBLE);
                    }
                    final TextView data = row.findViewById(R.id.tv_count);
                    data.setTextColor(rowTextColor);
                    cnt = j.optString("Count", "-");
                    data.setText(cnt);

                    // TableNum values of three digits starting with 1 (100 to 199) are left out of
                    // the played total. Example: Count 2 at table 3, Count 1 at table 7 and Count
                    // 4 at table 105 give play = 3.
                    if (!table.matches("1[0-9]{2}"))
                        play += j.optInt("Count", 0);

                    TextView t1 = row.findViewById(R.id.tv_ns_score);
                    t1.setTextColor(rowTextColor);
                    t1.setText(j.optString("NSScore", "-"));


                    t1 = row.findViewById(R.id.tv_ew_score);
                    t1.setTextColor(rowTextColor);
                    t1.setText(j.optString("EWScore", "-"));

                    if (!hideContractColumns) {
                        // The contract cell is a view built by ContractViewBuilder in the row's
                        // colour and added to the row's container.
                        final LinearLayout layout = ContractViewBuilder.build(getActivity(), contract, rowTextColor);
                        final LinearLayout container = (LinearLayout) row.findViewById(R.id.ll_contract);
                        container.setVisibility(View.VISIBLE);
                        container.addView(layout);
                    }

                    t1 = row.findViewById(R.id.tv_ns);
                    t1.setTextColor(rowTextColor);
                    t1.setText(j.optString("NSPoint", "-"));

                    t1 = row.findViewById(R.id.tv_ew);
                    t1.setTextColor(rowTextColor);
                    t1.setText(j.optString("EWPoint", "-"));

                    t1 = row.findViewById(R.id.tv_percentage);
                    t1.setTextColor(rowTextColor);
                    t1.setText(j.optString("CombiPercentage"));

                    tl.addView(row);

                } catch (final JSONException e) {
                    Logger.crit("JSONException: " + e.toString());
                }
            }

            final String t_played_count = resultsJson.optString(BUNDLE_PLAYED_BOARDS);
            if (!t_played_count.isEmpty() && Integer.parseInt(t_played_count) == 0) {
                getString(R.string.na_game_has_been_stopped);
            }
            final TextView tw;
            GameActivity act = (GameActivity) getActivity();
            // The total number of tables for the footer comes from the service reached through the
            // host GameActivity's connection.
            @SuppressWarnings("VisibleForTests") final SpinnerService s = act.getConnection().GetService();

            tw = alert_layout.findViewById(R.id.tv_chain_of_boards);
            tw.setText(Html.fromHtml(prepareText(s.m_TablesAmount, play)));
        }

        // DialogFragment applies this flag to the dialog and overrides the builder's
        // setCancelable(true), so back presses and outside taps do not close it.
        this.setCancelable(false);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity())
                .setView(alert_layout)
                .setIcon(R.drawable.ic_launcher_dark)
                .setTitle(title)
                .setCancelable(true);

        // A missing key gives "0" and leaves the past-boards button untouched; a non-numeric value
        // throws and is swallowed with the same result.
        try {
            final int t_play = Integer.parseInt(resultsJson.optString(BUNDLE_PLAYED_BOARD_COUNT, "0"));
            if (t_play != 0) {
                alert_layout.findViewById(R.id.bt_past).setVisibility(View.VISIBLE);
                alert_layout.findViewById(R.id.bt_past).setOnClickListener(v -> {
                    dismiss();
                    ((GameActivity) getActivity()).onPastBoardClick();
                });
            }
        }
        catch (Throwable a)
        {
            //ignore
        }
        alert_layout.findViewById(R.id.bt_ok).setVisibility(View.VISIBLE);
        alert_layout.findViewById(R.id.bt_ok).setOnClickListener(v -> dismiss());

        // The progress dialog passed to newInstance is closed once the results view is ready.
        if (mWait != null) {
            mWait.dismiss();
        }

        return utils.customizeDialogDivider(dialogBuilder.create());
    }

    private ScrollView inflateDialogLayout()
    {
        final LayoutInflater inflater = LayoutInflater.from(getActivity());
         return (ScrollView) inflater.inflate(R.layout.dialog_previous_board_results, null, false);
    }

    private TableRow inflateRow() {
        final LayoutInflater inflater = LayoutInflater.from(getActivity());
        return (TableRow) inflater.inflate(R.layout.dialog_previous_board_results_row, null, false);
    }

    /**
     * lp is the table total and pnum the played total. Example: table "5", pnum 3 and lp 10 give
     * "…T5<br>Notice - 3 out of the 10 have finished…". Off-line, it adds a bold notice and names
     * the Synchronise button, matching the label set in onCreateDialog.
     */
    private String prepareText(int lp, int pnum) {
        final String temp_3 = mShowSync ? "<b>No results from other tables possible as this table is currently off-line</b>" : "";
        final String btn = mShowSync ? "Synchronise" : "Refresh results";
        return String.format("Green coloured line shows this tablets table - T%s<br>Notice - %s out of the %s have finished the board. If the number in the Count is above 1 then the number shows how many tables have the same board results.<br>%s<br><br>click “%s” to update", mCurrentTable, pnum, lp, temp_3, btn);
    }

    /**
     * onSync is called only after the results dialog has already been dismissed.
     */
    public interface IBoardResultSyncCallback {
        void onSync();
    }
}
