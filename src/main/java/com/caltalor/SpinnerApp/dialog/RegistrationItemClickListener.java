/*
 * Binds one registration row to a click handler. The constructor captures the dialog, the row's
 * position, view and text, and the shared label and JSON arrays. Each click forwards all of them,
 * plus the clicked view, to the dialog's onRegistrationItemClick.
 */
package com.caltalor.SpinnerApp.dialog;

import android.view.View;

import org.json.JSONObject;

public final class RegistrationItemClickListener implements View.OnClickListener {

	private final MultipleRegistrationDialog dialog;
	private final View view;
	private final String text;
	private final String[] labels;
	private final JSONObject[] jsonObjects;
	private final int position;


	public RegistrationItemClickListener(MultipleRegistrationDialog dialog1, int position1, View view1, String text1, String[] labels1, JSONObject[] jsonObjects1) {
		dialog = dialog1;
		position = position1;
		view = view1;
		text = text1;
		labels = labels1;
		jsonObjects = jsonObjects1;
	}


	@Override
	public final void onClick(View view1) {
		dialog.onRegistrationItemClick(position, view, text, labels, jsonObjects, view1);
	}

}
