/*
 * Binds one registration row to a click handler. The captured values and the clicked view are
 * passed on each click to the dialog's onRegistrationItemClickB. The argument order differs from
 * the other listener and matches that method's parameter order.
 */
package com.caltalor.SpinnerApp.dialog;

import android.view.View;

import org.json.JSONObject;

public final class RegistrationItemClickListenerB implements View.OnClickListener {

	private final MultipleRegistrationDialog dialog;
	private final View view;
	private final int position;
	private final String[] labels;
	private final JSONObject[] jsonObjects;
	private final String text;


	public RegistrationItemClickListenerB(MultipleRegistrationDialog dialog1, View view1, int position1, String[] labels1, JSONObject[] jsonObjects1, String text1) {
		dialog = dialog1;
		view = view1;
		position = position1;
		labels = labels1;
		jsonObjects = jsonObjects1;
		text = text1;
	}


	@Override
	public final void onClick(View view1) {
		dialog.onRegistrationItemClickB(view, position, labels, jsonObjects, text, view1);
	}

}
