package com.caltalor.SpinnerApp.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.caltalor.SpinnerApp.R;

public class HighLatencyDialog
{
	private AlertDialog alertDialog;
	private DialogInterface.OnDismissListener onDismissListener;
	private final String title;
	private final String message;

	public HighLatencyDialog()
	{
		this("High latency", "The internet connection is not stable");
	}

	/** For a dialog that works the same with another title and message. */
	protected HighLatencyDialog(String title, String message)
	{
		this.title = title;
		this.message = message;
	}

	public void show(Activity a)
	{

		// Reuses the first dialog built, so the Activity passed in later calls is ignored.
		if (alertDialog != null)
		{
			alertDialog.show();
			return;
		}

		alertDialog = new CustomDialogBuilder(a)
				// Set Dialog Icon
				.setIcon(R.drawable.ic_launcher_dark)
				// Set Dialog Title
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, null)
				.show();
		if (onDismissListener != null)
			alertDialog.setOnDismissListener(onDismissListener);
	}

	public boolean isShowing()
	{
		return alertDialog != null && alertDialog.isShowing();
	}

	public void setOnDismissListener(DialogInterface.OnDismissListener listener)
	{
		// A listener set before the first show is kept and applied when the dialog is built.
		onDismissListener = listener;
		if (alertDialog != null)
			alertDialog.setOnDismissListener(listener);
	}

	public void dismiss()
	{
		if (alertDialog != null && isShowing())
		{
			// Any failure while dismissing is swallowed.
			try
			{
				alertDialog.dismiss();
			}
			catch (Throwable t)
			{
			}
		}
	}
}
