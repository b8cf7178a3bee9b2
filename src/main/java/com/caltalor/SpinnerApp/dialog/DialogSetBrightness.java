/*
 * Offers a choice between default and boosted brightness and returns it as a boolean through
 * SuccessCallback when Ok is pressed. The starting value comes from newInstance and is held in a
 * field. The radio listener updates that field and Ok reports it, with true meaning the default
 * option.
 */
package com.caltalor.SpinnerApp.dialog;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.caltalor.SpinnerApp.R;
import com.caltalor.common_callbacks.SuccessCallback;
import com.caltalor.utilities.utils;

public class DialogSetBrightness  extends DialogFragment
{

  SuccessCallback<Boolean> callback;
  /**
   * true when the default-brightness radio is chosen, false for the plus option.
   */
  boolean useDefBrightness = true;

  public static DialogSetBrightness newInstance(final boolean useDefPowerBrightness,
                                                SuccessCallback<Boolean> callback)
  {
    final Bundle args = new Bundle();
    final DialogSetBrightness dialogSetPowerMode = new DialogSetBrightness();
    dialogSetPowerMode.callback = callback;
    dialogSetPowerMode.useDefBrightness = useDefPowerBrightness;
    dialogSetPowerMode.setArguments(args);
    return dialogSetPowerMode;
  }

  @Override
  public void onDismiss(final DialogInterface dialog)
  {
    super.onDismiss(dialog);
  }


  @Override
  public android.app.Dialog onCreateDialog(Bundle savedInstanceState)
  {
    // Use the Builder class for convenient dialog construction
    final View v = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_set_brightness, null);

    RadioGroup rg = v.findViewById(R.id.rb_change_brightness);
    // Other ids leave the value unchanged.
    rg.setOnCheckedChangeListener((radioGroup, i) -> {
      if (i == R.id.rb_def_brightness)
        useDefBrightness = true;
      if (i == R.id.rb_def_brightness_plus)
        useDefBrightness = false;
    });
    RadioButton rb = v.findViewById(R.id.rb_def_brightness_plus);
    // The listener is attached first, so checking the plus button here also sets useDefBrightness
    // to false. When the value is true, nothing is checked in code and the layout's initial state
    // applies.
    rb.setChecked(!useDefBrightness);
    final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
        .setTitle("Brightness control")
        .setIcon(R.drawable.ic_launcher_dark)
        .setPositiveButton(R.string.caption_ok, (dialog, id) -> {
          if (callback != null)
            callback.success(useDefBrightness);
          // Dismisses whether or not a callback was given.
          dismiss();
        }).setView(v);
    return utils.customizeDialogDivider(builder.create());
  }
}
