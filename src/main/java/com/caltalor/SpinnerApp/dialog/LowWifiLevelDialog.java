package com.caltalor.SpinnerApp.dialog;

import android.app.Activity;
import android.support.v7.app.AlertDialog;

import com.caltalor.SpinnerApp.R;

/**
 * The Wi-Fi counterpart of HighLatencyDialog, shown by SpinnerApp.showLowWifiDialog.
 */
public class LowWifiLevelDialog
{
	private AlertDialog alertDialog;

	public void show(Activity a)
	{
		// Reuses the first dialog built, so the Activity passed in later calls is ignored.
		if (alertDialog != null)
		{
			alertDialog.show();
			return;
		}

		alertDialog = new CustomDialogBuilder(a)
				.setIcon(R.drawable.ic_launcher_dark)
				.setTitle("Low Wi-Fi level")
				.setMessage("The Wi-Fi signal is weak. Move the tablet closer to the access point")
				.setPositiveButton(android.R.string.ok, null)
				.show();
	}

	public boolean isShowing()
	{
		return alertDialog != null && alertDialog.isShowing();
	}
}
