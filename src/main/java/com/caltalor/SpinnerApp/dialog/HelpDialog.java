/*
 * Shows a notice that the tournament director is being called; its single button forwards to the
 * host activity's Callback, which onAttach requires the activity to implement.
 */
package com.caltalor.SpinnerApp.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import com.caltalor.SpinnerApp.R;
import com.caltalor.utilities.utils;

public class HelpDialog extends DialogFragment implements DialogInterface.OnClickListener
{
	private Callback callback;

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		// The cast throws on attach if the activity does not implement Callback.
		callback = (Callback) activity;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{

		// The fragment-level flag keeps back-press and outside touch from closing the dialog, even
		// though the builder says cancelable.
		this.setCancelable(false);

		AlertDialog dialog = new AlertDialog.Builder(getActivity())
				// Set Dialog Icon
				.setIcon(R.drawable.ic_launcher_dark)
				// Set Dialog Title
				.setTitle("Help")
				.setMessage("Calling tournament director...")
				.setCancelable(true)
				// Set Ok Button
				.setPositiveButton(R.string.caption_calling_director_cancel, this).create();
		return utils.customizeDialogDivider(dialog);
	}

	@Override
	public void onClick(DialogInterface dialogInterface, int i)
	{
		// Every button click reaches the callback; the button index is ignored.
		callback.onClick();
	}

	public interface Callback
	{
		void onClick();
	}
}
