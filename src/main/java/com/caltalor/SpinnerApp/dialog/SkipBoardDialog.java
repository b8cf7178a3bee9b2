/*
 * Asks the user to confirm skipping boards, with a title and HTML message taken from the arguments
 * bundle. The callback lives in a static field set by newInstance, so every instance uses the one
 * passed to the latest newInstance call. "Continue skipping" calls it with null, and "Cancel" just
 * cancels the dialog.
 */
package com.caltalor.SpinnerApp.dialog;

import android.app.DialogFragment;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Html;

import com.caltalor.SpinnerApp.R;
import com.caltalor.utilities.utils;

public class SkipBoardDialog extends DialogFragment {

    private static Callback callback;

    public static SkipBoardDialog newInstance(String title, String msg, Callback cb) {

        callback = cb;

        SkipBoardDialog fragment = new SkipBoardDialog();

        Bundle args = new Bundle();
        args.putString("Title", title);
        args.putString("Msg", msg);

        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public android.app.Dialog onCreateDialog(Bundle savedInstanceState) {
        setCancelable(true);
        return utils.customizeDialogDivider(new AlertDialog.Builder(getActivity())
                .setIcon(R.drawable.ic_launcher_dark)
                .setTitle(getArguments().getString("Title"))
                .setMessage(Html.fromHtml(getArguments().getString("Msg")))
                .setCancelable(true)
                .setPositiveButton("Continue skipping", (dialogInterface, i) -> {
                    if(callback != null)
                        callback.buttonClicked(null);
                })
                .setNegativeButton("Cancel", (di, i) -> {
                    di.cancel();
                }).create());
    }
}
