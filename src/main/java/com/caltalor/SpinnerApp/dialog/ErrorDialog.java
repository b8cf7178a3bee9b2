/*
 * Shows a cancelable error message taken from the fragment arguments, with a positive button and,
 * when showSync is set, a Synchronise button. Both buttons cast the hosting activity to
 * ErrorDialog.Callback, so the host must implement it.
 */
package com.caltalor.SpinnerApp.dialog;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import com.caltalor.SpinnerApp.R;
import com.caltalor.utilities.utils;

public class ErrorDialog extends DialogFragment
{

  public static final String ERROR_STR = "ErrorStr";
  /**
   * The host activity must implement Callback, or this cast fails when the button is pressed.
   */
  private final DialogInterface.OnClickListener callback = (dialogInterface, i) -> {
    ((Callback)getActivity()).onOkPressed();
  };
  /**
   * Set only by the two-argument newInstance and kept in a field, not in the arguments.
   */
  public boolean showSync = false;

  public static ErrorDialog newInstance(final String errorStr)
  {
    final ErrorDialog f = new ErrorDialog();
    final Bundle args = new Bundle();
    args.putString(ERROR_STR, errorStr);
    f.setArguments(args);
    return f;
  }

  public static ErrorDialog newInstance(final String errorStr, final boolean showSync)
  {
    final ErrorDialog f = new ErrorDialog();
    f.showSync = showSync;
    final Bundle args = new Bundle();
    args.putString(ERROR_STR, errorStr);
    f.setArguments(args);
    return f;
  }

  @Override
  public android.app.Dialog onCreateDialog(final Bundle savedInstanceState)
  {
    // Back press or an outside touch closes the dialog without calling either callback method.
    setCancelable(true);
    final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                                                       .setIcon(R.drawable.ic_launcher_dark)
                                                       .setTitle("Error")
                                                       .setMessage(getArguments().getString(ERROR_STR))
                                                       .setCancelable(true);

    if(showSync)
    {
      builder.setNeutralButton("Synchronise", (dialog, which) -> {
        ((Callback)getActivity()).onSync();
      });
    }

    // Despite its label, this positive button reports onOkPressed.
    builder.setPositiveButton("Cancel", callback);
    return utils.customizeDialogDivider(builder.create());
  }

  public interface Callback
  {
    void onOkPressed();
    void onSync();
  }
}
