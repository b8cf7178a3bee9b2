/*
 * Lets the user pick one name from a list and hands the chosen position to the host GameActivity.
 * newInstance stores the names and a selection-mode flag in the arguments. onCreateDialog reads
 * the names into the list and the flag into a field, and the click listener uses the flag to call
 * either onSinglePlayerSelected or OnPlayerSelected with the item index.
 */
package com.caltalor.SpinnerApp.dialog;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.WindowManager;

import com.caltalor.SpinnerApp.ui.GameActivity;
import com.caltalor.logging.Logger;
import com.caltalor.utilities.utils;

import java.util.ArrayList;

public class SelectUserDialog extends DialogFragment {

    public static final String BUNDLE_NAMES = "Names";
    private static final String BUNDLE_PLAYER_SELECTION = "player-selection";
    private boolean playerSelection;

    public static SelectUserDialog newInstance(boolean playersSelection, ArrayList<String> names) {

        SelectUserDialog fragment = new SelectUserDialog();

        Bundle args = new Bundle();
        args.putStringArrayList(BUNDLE_NAMES, names);
        args.putBoolean(BUNDLE_PLAYER_SELECTION, playersSelection);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public android.app.Dialog onCreateDialog(Bundle savedInstanceState) {
        Logger.info("SelectUserDialog onCreateDialog");
        ArrayList<String> values = getArguments().getStringArrayList(BUNDLE_NAMES);
        playerSelection = getArguments().getBoolean(BUNDLE_PLAYER_SELECTION);

        android.app.Dialog dialog = utils.customizeDialogDivider(new CustomDialogBuilder(getActivity())
                .setTitle("Select principle to use for entering players")
                .setItems(values.toArray(new String[values.size()]), listener)
                .setNegativeButton("Cancel", (di, i) -> {
                    di.cancel();
                }).create());
        // The soft keyboard is kept hidden when the dialog opens.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        return dialog;
    }

    /**
     * The listener reads playerSelection at click time, after onCreateDialog has set it; the host
     * activity must be a GameActivity or the cast fails.
     */
    private DialogInterface.OnClickListener listener = (di, i) -> {

        if (playerSelection)
            ((GameActivity) getActivity()).onSinglePlayerSelected(i);
        else
            ((GameActivity) getActivity()).OnPlayerSelected(i);
    };
}
