/*
 * Lists each entry of a JSON array as a table row in a full-screen, non-cancelable dialog and lets
 * the user start or cancel a sync. The list and callback live in static fields, so newInstance
 * must run before onCreateDialog, and each call replaces them for every instance. While the rows
 * are built, every row is reported to the callback as checked and the per-row checkboxes stay
 * hidden, so the caller's selection already holds all rows before a button is pressed. Sync acts
 * only when a callback is set, while Cancel always dismisses.
 */
package com.caltalor.SpinnerApp.dialog;

import android.app.DialogFragment;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.caltalor.SpinnerApp.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class BatchCacheSyncDialog extends DialogFragment {
    public interface BatchCacheSyncDialogCallback {
        void onSync();

        void onCancel();

        void onChecked(int row, boolean on);
    }

    /**
     * Set by newInstance and read in onCreateDialog; shared by every instance of the dialog.
     */
    private static JSONArray mList;
    private static int mCheckedCount = 0;
    private static int mCheckedCountLast = 0;
    private static BatchCacheSyncDialogCallback mCallback;

    /**
     * Holds only the checkbox of the most recently built row, because each loop iteration replaces
     * it, so setChecked affects just that last row.
     */
    private static CheckBox mCheckBox = null;

    private static TableLayout mTableLayout;

    @Override
    public android.app.Dialog onCreateDialog(Bundle savedInstanceState) {
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_batch_cache_sync, null);
        mTableLayout = (TableLayout) ((ScrollView) v.findViewById(R.id.batch_sync_view)).findViewById(R.id.batch_sync_table);

        // Hide the "all"-checkbox in header
        CheckBox chAll = (CheckBox) mTableLayout.findViewById(R.id.ch_all);
        chAll.setVisibility(View.INVISIBLE);

        mCheckedCount = 0;
        // Row ids and onChecked indices equal the array index: a list of three entries gives rows
        // 0, 1 and 2 and calls onChecked(0, true), onChecked(1, true) and onChecked(2, true).
        for (int i = 0; i < mList.length(); i++) {
            TableRow row = inflateRow();
            row.setId(i);

            // optJSONObject returns null for an entry that is not a JSON object, and the optString
            // calls below would then throw, so every element must be an object.
            JSONObject obj = mList.optJSONObject(i);

            TextView txtName = (TextView) row.findViewById(R.id.batch_sync_tour);
            // optString yields an empty string for a missing key, so absent fields show as blank
            // cells instead of failing.
            txtName.setText(obj.optString("Name"));
            TextView txtClubTable = (TextView) row.findViewById(R.id.batch_sync_club);
            txtClubTable.setText(obj.optString("Club"));
            txtClubTable = (TextView) row.findViewById(R.id.batch_sync_tables);
            txtClubTable.setText(obj.optString("Table"));
            txtClubTable = (TextView) row.findViewById(R.id.batch_sync_boards);
            txtClubTable.setText(obj.optString("Boards"));
            txtClubTable = (TextView) row.findViewById(R.id.batch_sync_finished);
            txtClubTable.setText(obj.optString("Finished"));

            mCheckBox = (CheckBox) row.findViewById(R.id.ch_item);
            mCheckBox.setVisibility(View.INVISIBLE);

            // Every row is reported as selected
            if (mCallback != null)
                mCallback.onChecked(i, true);

            // Rows are appended after the header row already in the inflated table, in array
            // order.
            mTableLayout.addView(row);
        }

        v.findViewById(R.id.bt_batch_cache_sync).setOnClickListener(view -> {
            // With a null callback the Sync button does nothing at all, not even dismiss the
            // dialog.
            if (mCallback != null) {
                // The dialog is dismissed before onSync runs, so it is already closing when the
                // sync starts.
                dismiss();
                mCallback.onSync();
            }
        });

        v.findViewById(R.id.bt_batch_cache_sync_cancel).setOnClickListener(view -> {
            // Cancel dismisses whether or not a callback is set.
            dismiss();
            if (mCallback != null)
                mCallback.onCancel();
        });

        android.app.Dialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle("Played boards in batch mode")
                .setIcon(R.drawable.ic_launcher_dark)
                .setView(v)
                .create();

        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        android.app.Dialog dialog = getDialog();

        // Let the dialog fill the whole screen
        if (dialog != null) {
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            dialog.getWindow().setLayout(width, height);
        }
    }

    private TableRow inflateRow() {
        return (TableRow) LayoutInflater.from(getActivity()).inflate(R.layout.dialog_batch_cache_sync_row, null, false);
    }

    private void setChecked() {
        mCheckBox.setChecked(true);
    }

    public static BatchCacheSyncDialog newInstance(JSONArray list, BatchCacheSyncDialogCallback cb) {
        BatchCacheSyncDialog frag = new BatchCacheSyncDialog();

        mList = list;
        mCallback = cb;

        // A non-cancelable fragment ignores back presses and outside touches, so only the two
        // buttons close it.
        frag.setCancelable(false);

        return frag;
    }
}
