/*
 * Shows a connection-lost dialog with three action buttons and forwards each press to the hosting
 * activity. The activity is cast to DialogLostCallback when the fragment attaches. One shared
 * click handler maps the button id to the matching callback method and then dismisses in every
 * case.
 */
package com.caltalor.SpinnerApp.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.caltalor.SpinnerApp.R;
import com.caltalor.utilities.utils;

public class DialogLostConnection extends SingleFragmentDialog implements View.OnClickListener {
    private DialogLostCallback callback;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host that does not implement DialogLostCallback leaves callback null instead of
        // failing the attach.
        try {
            callback = (DialogLostCallback) getActivity();
        } catch (Exception ignored) {
        }
    }

    @Override
    public android.app.Dialog onCreateDialog(Bundle savedInstanceState) {
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_connection_lost_actions, null);
        v.findViewById(R.id.bt_reconnect).setOnClickListener(this);
        v.findViewById(R.id.bt_get_instructions).setOnClickListener(this);
        v.findViewById(R.id.bt_call_tournament_director).setOnClickListener(this);

        LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        ll.gravity = Gravity.CENTER;

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.title_dealer_connection_lost)
                .setIcon(R.drawable.ic_launcher_dark)
                .setView(v);
        return utils.customizeDialogDivider(builder.create());

    }


    @Override
    public void onClick(View view) {
        // Without a host callback, any button simply closes the dialog.
        if (callback == null)
        {
            dismiss();
            return;
        }

        // Ids other than the three wired buttons fall through to the dismiss below.
        switch (view.getId())
        {
            case R.id.bt_reconnect:
                callback.onReconnectClicked();
                break;
            case R.id.bt_get_instructions:
                callback.onGetInstructionsClicked();
                break;
            case R.id.bt_call_tournament_director:
                callback.onCallTournamentDirectorClicked();
                break;
        }
        dismiss();
    }
}
