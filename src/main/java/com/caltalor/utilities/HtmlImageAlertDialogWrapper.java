/*
 * Shows an AlertDialog whose message is rendered as HTML with images and whose positive button
 * gets the app style.
 */
package com.caltalor.utilities;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.Button;
import android.widget.TextView;

import com.caltalor.SpinnerApp.R;

public class HtmlImageAlertDialogWrapper {

    private AlertDialog alertDialog;
    private String htmlMsg;

    public HtmlImageAlertDialogWrapper(String htmlMsg, AlertDialog alertDialog) {
        this.htmlMsg = htmlMsg;
        this.alertDialog = alertDialog;
    }

    public void show(Activity activity) {
        // The work runs in the show listener because the message view and the buttons exist only
        // once the dialog is shown, so the listener must be set before show().
        alertDialog.setOnShowListener(dialogInterface -> {

            TextView textView = alertDialog.findViewById(android.R.id.message);

            if (textView != null) {
                textView.setText(ExtendedHtml.fromHtml(activity, textView, htmlMsg));
            }

            Button button = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
            utils.setDefaultAppStyle(button);
            button.setBackgroundResource(R.drawable.button);
        });

        alertDialog.show();
    }
}
