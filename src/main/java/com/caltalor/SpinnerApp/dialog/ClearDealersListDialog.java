/*
 * Shows a list of dealer actions and reports the chosen one through Callback. The list comes from
 * one of two array resources, the extended one when showReset is true. onClick maps the tapped
 * item's position to a DialogButtons value.
 */
package com.caltalor.SpinnerApp.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.caltalor.SpinnerApp.R;
import com.caltalor.utilities.utils;

public class ClearDealersListDialog implements DialogInterface.OnClickListener {
    private Context context;
    private Callback callback;
    /**
     * Stays false unless the three-argument constructor is used.
     */
    private boolean showReset;

    public ClearDealersListDialog(Context context, Callback callback) {
        this.context = context;
        this.callback = callback;
    }

    public ClearDealersListDialog(Context context, Callback callback, boolean showReset) {
        this(context, callback);
        this.showReset = showReset;
    }

    /**
     * Cancel has no listener, so it closes the dialog without calling back.
     */
    public Dialog create() {
        return utils.customizeDialogDivider(new AlertDialog.Builder(context)
                .setIcon(R.drawable.ic_launcher_dark)
                .setTitle("Select dealer action")
                .setItems(showReset ? R.array.dealer_list_actions_extended : R.array.dealer_list_actions_base, this)
                .setNegativeButton(R.string.cancel, null)
                .create());
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Positions 0 to 3 map to Clear, ClearAndSearch, ResetBt and ClearAll in that order; any
        // other position reports None.
        DialogButtons button = DialogButtons.None;
        switch (which) {
            case 0:
                button = DialogButtons.Clear;
                break;
            case 1:
                button = DialogButtons.ClearAndSearch;
                break;
            case 2:
                button = DialogButtons.ResetBt;
                break;
            case 3:
                button = DialogButtons.ClearAll;
                break;
        }
        callback.buttonClicked(button);
    }

}
