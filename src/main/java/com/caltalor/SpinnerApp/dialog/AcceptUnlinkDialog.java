/*
 * Builds a plain confirmation alert each time show() is called, and the object itself serves as
 * the click listener for both buttons. Only the positive button reaches the callback, while Cancel
 * or a back press just closes the alert.
 */
package com.caltalor.SpinnerApp.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.caltalor.SpinnerApp.R;
import com.caltalor.utilities.utils;

public class AcceptUnlinkDialog implements Dialog, DialogInterface.OnClickListener {
    private Context c;
    private Callback callback;

    public AcceptUnlinkDialog(Context c, Callback callback) {
        this.c = c;
        this.callback = callback;
    }

    @Override
    public void show() {
        // Each show() builds and displays a new AlertDialog, which is cancelable by default, so
        // dismissing it that way never calls the callback.
        AlertDialog dialog = new AlertDialog.Builder(c)
                .setIcon(R.drawable.ic_launcher_dark)
                .setTitle(R.string.caption_are_you_sure)
                .setMessage(R.string.unlink_acception_message)
                .setPositiveButton(android.R.string.ok, this)
                .setNegativeButton(android.R.string.cancel, this)
                .create();
        utils.customizeDialogDivider(dialog).show();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The callback is called without a null check, so the constructor must receive a non-null
        // callback for OK to work.
        if (which == DialogInterface.BUTTON_POSITIVE)
            callback.onAccept();
    }

    public interface Callback {
        void onAccept();
    }
}
