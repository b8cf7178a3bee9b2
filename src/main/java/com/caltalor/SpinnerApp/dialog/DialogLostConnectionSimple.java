/*
 * Shows a connection-lost dialog with Ok and Stop tournament buttons. Each button is routed to the
 * hosting activity, which is cast to DialogLostCallbackSimple at attach time. Building the dialog
 * also notifies the host through onDisappearClicked.
 */
package com.caltalor.SpinnerApp.dialog;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.caltalor.SpinnerApp.R;
import com.caltalor.utilities.utils;

public class DialogLostConnectionSimple extends DialogFragment
{

  private DialogLostCallbackSimple callback;

  @Override
  public void onAttach(Activity activity)
  {
    super.onAttach(activity);
    // A host without the interface leaves callback null, and every notification below is then
    // skipped.
    try
    {
      callback = (DialogLostCallbackSimple) getActivity();
    }
    catch (Exception ignored)
    {
    }

  }

  @Override
  public android.app.Dialog onCreateDialog(Bundle savedInstanceState)
  {
    View v = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_connection_lost_dissapearing, null);

    LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    ll.gravity = Gravity.CENTER;

    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
        .setTitle("Dealer connection lost")
        .setIcon(R.drawable.ic_launcher_dark)
        .setPositiveButton(R.string.ok, (dialog, id) -> {
          if (callback != null)
            callback.onOKClicked();
        })
        .setNegativeButton("Stop tournament", (dialog, id) -> {
          if (callback != null)
            callback.onStopTournamentClicked();
        })
        .setView(v);
    final android.app.Dialog d = utils.customizeDialogDivider(builder.create());
    // Fires while the dialog is being built, before it appears, and again each time the fragment
    // rebuilds its dialog.
    if (callback != null)
      callback.onDisappearClicked();
    return d;
  }
}
