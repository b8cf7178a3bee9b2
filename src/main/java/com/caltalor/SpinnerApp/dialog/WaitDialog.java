/*
 * Shows a progress dialog with a message and a Stop button, configured through fragment arguments.
 * Pressing Stop asks the MainActivity host's spinner service to disconnect a spinner that is still
 * connecting and to stop the game when the service is bound. The dialog is then dismissed.
 */
package com.caltalor.SpinnerApp.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.caltalor.SpinnerApp.R;
import com.caltalor.SpinnerApp.SpinnerService;
import com.caltalor.SpinnerApp.SpinnerServiceConnection;
import com.caltalor.SpinnerApp.ui.MainActivity;
import com.caltalor.utilities.utils;

public class WaitDialog extends DialogFragment {
    public static WaitDialog newInstance(final String title, final String msg, final boolean cancelable)
    {
        final WaitDialog msgDialog = new WaitDialog();
        Bundle args = new Bundle();
        args.putString("Title", title);
        args.putString("Msg", msg);
        args.putBoolean("Cancelable", cancelable);
        msgDialog.setArguments(args);
        return msgDialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Cancelability is applied both to the fragment, which controls back and outside-touch
        // dismissal of its dialog, and to the builder below. A missing key reads as false.
        setCancelable(getArguments().getBoolean("Cancelable"));
        String msg = getArguments().getString("Msg");

        LinearLayout dialogLayout = (LinearLayout) LayoutInflater.from(getContext())
                .inflate(R.layout.dialog_progress_with_text, null, false);

        // The inflated layout must contain a TextView with the platform id text1, or setText
        // throws. A null message just shows empty text.
        TextView tvMsg = (TextView) dialogLayout.findViewById(android.R.id.text1);
        tvMsg.setText(msg);

        AlertDialog.Builder b = new CustomDialogBuilder(getContext())
                .setTitle(getArguments().getString("Title"))
                .setView(dialogLayout)
                .setCancelable(getArguments().getBoolean("Cancelable"))
                .setPositiveButton("Stop", (d, which) -> {
                    processStopClicking();
                    d.dismiss();
                });

        return utils.customizeDialogDivider(b.create());
    }

    private void processStopClicking()
    {

        // A null host means the fragment is already detached, so nothing is stopped.
        MainActivity activity = (MainActivity)getActivity();

        if(activity == null){
            return;
        }

        SpinnerServiceConnection con = activity.getSpinnerServiceCon();
        SpinnerService spinnerService = con.GetService();

        // The two checks are independent. One click can both disconnect a connecting spinner and
        // stop the game.
        if(spinnerService.GetCurrentSpinnerInfo().IsConnecting())
        {
            spinnerService.DisconnectSpinner();
        }

        if(con.IsServiceConnected())
        {
            spinnerService.StopGame();
        }
    }
}
