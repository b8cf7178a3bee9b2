/*
 * Shows a confirmation dialog whose title, message and game action id are stored in the fragment
 * arguments, so they survive the fragment being recreated. Pressing OK hands the action id back to
 * the hosting GameActivity. Cancel has no listener and only closes the dialog.
 */
package com.caltalor.SpinnerApp.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import com.caltalor.SpinnerApp.R;
import com.caltalor.SpinnerApp.ui.GameActivity;
import com.caltalor.utilities.utils;

public class UserDialog extends DialogFragment
{
    public UserDialog()
    {

    }

    /**
     * Create instances through this factory rather than the constructor. onCreateDialog and the OK
     * listener read all three values back from this Bundle.
     */
    public static UserDialog newInstance(final String title, final String msg, final int gameAction)
    {
        final UserDialog userDialog = new UserDialog();
        Bundle args = new Bundle();
        args.putInt("GameAction", gameAction);
        args.putString("Title", title);
        args.putString("Msg", msg);
        userDialog.setArguments(args);
        return userDialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        String msg = getArguments().getString("Msg", "");
        String title = getArguments().getString("Title", "");

        AlertDialog.Builder b = new AlertDialog.Builder(getActivity())
                        .setIcon(R.drawable.ic_launcher_dark)
                        .setTitle(title)
                        .setMessage(msg)
                        .setPositiveButton("OK", posListener)
                        .setNegativeButton("Cancel", null);

        return utils.customizeDialogDivider(b.create());
    }

    /**
     * The host is cast to GameActivity, so showing this dialog from any other activity throws
     * ClassCastException on OK. A missing action id reads as 0.
     */
    private DialogInterface.OnClickListener posListener = (dialog, which) -> {
        int actionID = getArguments().getInt("GameAction", 0);
        ((GameActivity) getActivity()).UserDialogPositiveClick(actionID);
    };
}
