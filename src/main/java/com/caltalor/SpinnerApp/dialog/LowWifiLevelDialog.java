package com.caltalor.SpinnerApp.dialog;

/**
 * The Wi-Fi counterpart of HighLatencyDialog, shown by SpinnerApp.showLowWifiDialog.
 */
public class LowWifiLevelDialog extends HighLatencyDialog
{
	public LowWifiLevelDialog()
	{
		super("Low Wi-Fi level", "The Wi-Fi signal is weak. Move the tablet closer to the access point");
	}
}
