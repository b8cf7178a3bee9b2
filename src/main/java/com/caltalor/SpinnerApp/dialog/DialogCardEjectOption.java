/*
 * Lets the user pick a CardEjectOption with two radio buttons and reports it through
 * DialogCardEjectOptionCallback. Ok delivers the choice via onStart and clears the callback, so
 * the onDismiss that follows stays silent. Any other dismissal reports onDismiss instead.
 */
package com.caltalor.SpinnerApp.dialog;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioGroup;

import com.caltalor.SpinnerApp.CardEjectOption;
import com.caltalor.SpinnerApp.R;
import com.caltalor.utilities.utils;

public class DialogCardEjectOption extends DialogFragment
{

  DialogCardEjectOptionCallback callback;
  /**
   * The value onStart receives when the user never changes the radio selection.
   */
  CardEjectOption               option = CardEjectOption.EjectServerOrManualControl;

  public static DialogCardEjectOption newInstance(DialogCardEjectOptionCallback callback)
  {
    final Bundle args = new Bundle();
    final DialogCardEjectOption dialogSendText = new DialogCardEjectOption();
    dialogSendText.callback = callback;
    dialogSendText.setArguments(args);
    return dialogSendText;
  }

  @Override
  public void onDismiss(final DialogInterface dialog)
  {
    // After Ok the callback is already null, so onStart and onDismiss are never both delivered for
    // one dialog.
    if (callback != null)
      callback.onDismiss();
    super.onDismiss(dialog);
  }


  @Override
  public android.app.Dialog onCreateDialog(Bundle savedInstanceState)
  {
    // Use the Builder class for convenient dialog construction
    final View v = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_round_change, null);

    RadioGroup rg = (RadioGroup) v.findViewById(R.id.rb_change_round_options);
    // Only these two ids change the option; any other checked id leaves the previous value.
    rg.setOnCheckedChangeListener((radioGroup, i) -> {
      if (i == R.id.rb_eject_server_control)
        option = CardEjectOption.EjectServerOrManualControl;
      if (i == R.id.rb_all_rounds)
        option = CardEjectOption.EjectForAllRounds;
    });

    final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
        .setTitle("Round Card Eject Options")
        .setIcon(R.drawable.ic_launcher_dark)
        .setPositiveButton(R.string.caption_ok, (dialog, id) -> {
          if (callback != null)
          {
            callback.onStart(option);
            // Cleared before dismiss, because dismiss leads to onDismiss above.
            callback = null;
            dismiss();
          }
        }).setView(v);
    return utils.customizeDialogDivider(builder.create());
  }
}
