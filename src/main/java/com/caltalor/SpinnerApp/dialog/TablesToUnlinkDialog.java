/*
 * Lists table numbers for unlinking and reports the one the user taps. The array passed in is
 * shown as dialog items, and the item listener maps the tapped position back to that array and
 * calls onTableSelected. Cancel has no listener and just closes the dialog.
 */
package com.caltalor.SpinnerApp.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.caltalor.SpinnerApp.R;
import com.caltalor.utilities.utils;

public class TablesToUnlinkDialog implements Dialog {

    private Context context;
    private String[] tables;
    private Callback callback;

    public TablesToUnlinkDialog(Context context, String[] tables, Callback callback) {

        this.context = context;
        this.tables = tables;
        this.callback = callback;
    }

    public interface Callback {
        void onTableSelected(String tableNumber);
    }

    @Override
    public void show() {

        AlertDialog dialog = new AlertDialog.Builder(context)
                .setIcon(R.drawable.ic_launcher_dark)
                .setTitle(R.string.caption_table_list)
                .setItems(tables, getUnlinkDialogListener())
                .setNegativeButton(android.R.string.cancel, null)
                .create();

        utils.customizeDialogDivider(dialog).show();
    }

    private DialogInterface.OnClickListener getUnlinkDialogListener() {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which is the tapped position in tables; callback must be non-null because it is
                // called directly.
                callback.onTableSelected(tables[which]);
            }
        };
    }

}
