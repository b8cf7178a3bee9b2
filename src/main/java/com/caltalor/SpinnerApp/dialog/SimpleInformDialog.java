/*
 * Shows a non-cancelable message dialog with a single OK button, built in show from the title and
 * message given to the constructor. OK forwards to the optional View.OnClickListener with a null
 * view, and dismiss and getWindow act on the AlertDialog that show created.
 */
package com.caltalor.SpinnerApp.dialog;

import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ContextThemeWrapper;
import android.view.View;
import android.view.Window;

import com.caltalor.SpinnerApp.R;
import com.caltalor.utilities.utils;

public class SimpleInformDialog implements Dialog {

    private final View.OnClickListener mOnClickListener;
    private final Context mContext;
    private final String mTitle;
    private final String mMessage;

    private AlertDialog dialog;

    public SimpleInformDialog(View.OnClickListener onClickListener, Context context, String title, String msg) {
        mOnClickListener = onClickListener;
        mContext = context;
        mTitle = title;
        mMessage = msg;
    }

    @Override
    public void show() {

        // The context is wrapped with R.style.AppTheme, so that theme styles the dialog whatever
        // context the caller passed.
        dialog = new AlertDialog.Builder(new ContextThemeWrapper ( mContext, R.style.AppTheme))
                .setIcon(R.drawable.ic_launcher_dark)
                .setTitle(mTitle)
                .setCancelable(false)
                .setMessage(mMessage)
                .setPositiveButton(android.R.string.ok, (dialogInterface, i) -> {
                    if(mOnClickListener != null)
                        mOnClickListener.onClick(null);
                }).create();

        utils.customizeDialogDivider(dialog).show();
    }

    public void dismiss() {
        if(dialog != null)
            dialog.dismiss();
    }

    /**
     * Valid only after show; before that, dialog is null.
     */
    public Window getWindow() {
        return dialog.getWindow();
    }
}
