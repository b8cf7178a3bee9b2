/*
 * Shows a notice about an opening lead error, with wording and buttons that depend on the stage
 * given to newInstance. Stage 0 asks the user to check the details and adds a Check button; any
 * other stage is informational with Accept only. The callback and the stage live in static fields
 * shared by all instances, so the latest newInstance call decides what every later onCreateDialog
 * shows.
 */
package com.caltalor.SpinnerApp.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ScrollView;
import android.widget.TextView;

import com.caltalor.SpinnerApp.R;
import com.caltalor.utilities.utils;

public class WrongLeadDialog extends DialogFragment
{
    public static final String BUNDLE_PLAYED_BOARDS = "bundle-played";
    public static Callback callback;
    private static int currentStage;

    public static WrongLeadDialog newInstance(Callback cb, int stage)
    {
        WrongLeadDialog fragment = new WrongLeadDialog();
        callback = cb;
        currentStage = stage;
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
	{
	 	ScrollView dialogLayout = inflateDialogLayout();

	 	TextView message = (TextView) dialogLayout.findViewById(R.id.message);

	if (currentStage == 0)
		message.setText("Please check lead details");
	else
		message.setText("For information only");

	 	setCancelable(true);

	 	// Accept passes null to the callback, when one is set, and then dismisses. The Check
	 	// button never calls the callback.
	 	DialogInterface.OnClickListener oclExit = (dialog, which) ->
		{
	 	if (callback != null)
			callback.buttonClicked(null);

		if (which == DialogInterface.BUTTON_POSITIVE)
			dismiss();
		};

		AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity())
				.setView(dialogLayout)
				.setIcon(R.drawable.ic_launcher_dark)
				.setTitle("Notice Opening Lead Error")
				.setCancelable(true)
				.setPositiveButton("Accept",oclExit);

		if (currentStage == 0)
		{
			dialog.setNegativeButton("Check", (dialog1, which) -> {
				if (which == DialogInterface.BUTTON_NEGATIVE)
					dismiss();
			});
		}

		AlertDialog alertDialog = dialog.create();
		Window window = alertDialog.getWindow();
		WindowManager.LayoutParams wlp = window.getAttributes();
		// Clearing the dim flag keeps the screen behind visible. The window also gets a fixed
		// vertical offset.
		wlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;

		wlp.y = 170;
		window.setAttributes(wlp);

		return utils.customizeDialogDivider(alertDialog);
    }

    private ScrollView inflateDialogLayout()
	{
    	LayoutInflater inflater = LayoutInflater.from(getActivity());
    	ViewGroup rootView = null;
        return (ScrollView) inflater.inflate(R.layout.dialog_board_accepted, rootView, false);
	}
}
