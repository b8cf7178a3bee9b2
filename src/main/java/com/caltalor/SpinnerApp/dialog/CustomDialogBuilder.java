/*
 * Extends AlertDialog.Builder so every dialog it creates or shows gets the launcher icon and
 * passes through utils.customizeDialogDivider. An optional show listener, stored by
 * setOnShowListener, is passed along too. The listener is read only inside create and show, so it
 * must be set before either is called.
 */
package com.caltalor.SpinnerApp.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.caltalor.SpinnerApp.R;
import com.caltalor.utilities.utils;

public class CustomDialogBuilder extends AlertDialog.Builder {

    private DialogInterface.OnShowListener listener;

    public CustomDialogBuilder(Context context) {
        super(context);
    }

    @Override
    public AlertDialog create() {
        final AlertDialog alertDialog = super.create();
        alertDialog.setIcon(R.drawable.ic_launcher_dark);
        return (AlertDialog) utils.customizeDialogDivider(alertDialog, listener);
    }

    @Override
    public AlertDialog show() {
        // Here the dialog is already shown before the icon and divider customisation are applied.
        final AlertDialog alertDialog = super.show();
        alertDialog.setIcon(R.drawable.ic_launcher_dark);
        return (AlertDialog) utils.customizeDialogDivider(alertDialog, listener);
    }

    public CustomDialogBuilder setOnShowListener(DialogInterface.OnShowListener listener) {
        this.listener = listener;
        return this;
    }
}
