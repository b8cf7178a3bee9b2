/*
 * Shows a non-cancellable help dialog while the tournament director is being called; its single
 * button tells the host activity, which must implement Callback, that the call was cancelled.
 */
package com.caltalor.SpinnerApp.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;

import com.caltalor.SpinnerApp.R;
import com.caltalor.utilities.utils;

public class CallTournamentDirectorDialog extends DialogFragment {

    /**
     * The activity is cast at click time, so a host that does not implement Callback fails only
     * when the button is pressed.
     */
    private DialogInterface.OnClickListener callback = (dialog, which) -> ((Callback) getActivity()).helpCanceled();

    public static CallTournamentDirectorDialog newInstance() {
        return new CallTournamentDirectorDialog();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        this.setCancelable(false);
        return utils.customizeDialogDivider(new AlertDialog.Builder(getActivity())
                .setIcon(R.drawable.ic_launcher_dark)
                .setTitle("Help")
                .setMessage("Calling tournament director...")
                .setCancelable(true)
                .setPositiveButton(R.string.caption_calling_director_cancel, callback)
                .create());
    }

    public interface Callback {
        void helpCanceled();
    }
}
