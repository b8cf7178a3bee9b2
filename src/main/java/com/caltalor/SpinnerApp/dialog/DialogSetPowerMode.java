/*
 * Lets the user pick one of three PowerMode.Mode values with radio buttons and returns the choice
 * as its ordinal through SuccessCallback on Ok. The initial ordinal from newInstance preselects
 * the matching button. The checked-change listener keeps powerMode in step with the selection, and
 * the positive button reports it and dismisses.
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
import com.caltalor.powermode.PowerMode;
import com.caltalor.utilities.utils;

public class DialogSetPowerMode extends DialogFragment
{

  SuccessCallback<Integer> callback;
  /**
   * Holds an ordinal of PowerMode.Mode, compared below against each mode's ordinal() to find the
   * button to preselect.
   */
  int powerMode = PowerMode.Mode.MediumPowerSave.ordinal();

  public static DialogSetPowerMode newInstance(final int powerMode,
                                               SuccessCallback<Integer> callback)
  {
    final Bundle args = new Bundle();
    final DialogSetPowerMode dialogSetPowerMode = new DialogSetPowerMode();
    dialogSetPowerMode.callback = callback;
    dialogSetPowerMode.powerMode = powerMode;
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
    final View v = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_power_mode, null);

    RadioGroup rg = v.findViewById(R.id.rb_change_pwr_mode);
    // Each of the three ids maps to one mode ordinal; other ids leave powerMode unchanged.
    rg.setOnCheckedChangeListener((radioGroup, i) -> {
      if (i == R.id.rb_def_pwr_mode)
        powerMode = PowerMode.Mode.MediumPowerSave.ordinal();
      if (i == R.id.rb_def_pwr_mode_plus)
        powerMode = PowerMode.Mode.LimitedPowerSave.ordinal();
      if (i == R.id.rb_no_pwr_mode)
        powerMode = PowerMode.Mode.AlwaysOn.ordinal();
    });
    // Runs after the listener is attached, so checking a button re-stores the same ordinal. For
    // example, an input equal to LimitedPowerSave.ordinal() checks rb_def_pwr_mode_plus, and the
    // listener stores that same ordinal.
    if (powerMode == PowerMode.Mode.MediumPowerSave.ordinal())
    {
      RadioButton rb = v.findViewById(R.id.rb_def_pwr_mode);
      rb.setChecked(true);
    }
    if (powerMode == PowerMode.Mode.LimitedPowerSave.ordinal())
    {
      RadioButton rb = v.findViewById(R.id.rb_def_pwr_mode_plus);
      rb.setChecked(true);
    }
    // An ordinal matching none of the three modes checks no button here and is returned unchanged
    // unless the user picks one.
    if (powerMode == PowerMode.Mode.AlwaysOn.ordinal())
    {
      RadioButton rb = v.findViewById(R.id.rb_no_pwr_mode);
      rb.setChecked(true);
    }

    final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
        .setTitle("Power screen save control")
        .setIcon(R.drawable.ic_launcher_dark)
        .setPositiveButton(R.string.caption_ok, (dialog, id) -> {
          if (callback != null)
              callback.success(powerMode);
          // Dismisses even when no callback was given.
          dismiss();
        }).setView(v);
    return utils.customizeDialogDivider(builder.create());
  }
}
