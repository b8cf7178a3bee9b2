/*
 * Shows a message with an OK button; newInstance stores the title and message in the fragment's
 * arguments, and onCreateDialog reads them back from there.
 */
package com.caltalor.SpinnerApp.dialog;

import android.app.DialogFragment;
import android.os.Bundle;

import com.caltalor.utilities.utils;

/**
 * A message with an OK button. A null title shows the message alone.
 */
public class InfoDialog extends DialogFragment {

    private static final String TITLE = "Title";
    private static final String MESSAGE = "Msg";

    public static InfoDialog newInstance(String title, String message) {
        InfoDialog fragment = new InfoDialog();

        // Kept in the arguments Bundle rather than in fields, so the texts are restored when the
        // system recreates the fragment.
        Bundle args = new Bundle();
        args.putString(TITLE, title);
        args.putString(MESSAGE, message);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public android.app.Dialog onCreateDialog(Bundle savedInstanceState) {
        // The OK button has no listener, so pressing it only closes the dialog.
        return utils.customizeDialogDivider(new CustomDialogBuilder(getActivity())
                .setTitle(getArguments().getString(TITLE))
                .setMessage(getArguments().getString(MESSAGE))
                .setPositiveButton(android.R.string.ok, null)
                .create());
    }
}
