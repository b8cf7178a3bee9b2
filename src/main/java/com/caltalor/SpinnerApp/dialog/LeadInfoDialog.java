/*
 * Shows the given opening-lead text in a scrolling message with a single Accept button.
 * newInstance stores the callback and text in static fields, and onCreateDialog reads them when
 * the dialog is built. Accepting calls the callback and then dismisses the dialog.
 */
package com.caltalor.SpinnerApp.dialog;

import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ScrollView;
import android.widget.TextView;

import com.caltalor.SpinnerApp.R;
import com.caltalor.utilities.utils;

/**
 * Like StrangeLeadDialog, but shows the lead information text it is given, with Accept alone.
 */
public class LeadInfoDialog extends DialogFragment {

    /**
     * Static, so shared by every LeadInfoDialog: a later newInstance replaces the callback and
     * text for any dialog not yet built.
     */
    public static Callback callback;
    private static String leadInfo;

    /**
     * The fragment gets no arguments; everything it shows comes from the static fields set here.
     */
    public static LeadInfoDialog newInstance(Callback cb, String info) {

        LeadInfoDialog fragment = new LeadInfoDialog();

        callback = cb;
        leadInfo = info;

        return fragment;
    }

    @Override
    public android.app.Dialog onCreateDialog(Bundle savedInstanceState) {

        ScrollView scrollView = inflateDialogLayout();
        TextView message = scrollView.findViewById(R.id.message);
        message.setText(leadInfo);

        setCancelable(true);
        // Cancelling with back or outside touch closes the dialog without calling the callback.
        DialogInterface.OnClickListener listener = (dialogInterface, i) -> {
            // The callback receives null, then the dialog closes.
            if (callback != null)
                callback.buttonClicked(null);
            dismiss();
        };

        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setView(scrollView)
                .setIcon(R.drawable.ic_launcher_dark)
                .setTitle("Opening Lead")
                .setCancelable(true)
                .setPositiveButton("Accept", listener)
                .create();

        // Placed and undimmed as the other lead dialogs, so the game stays visible.
        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.y = 170;
        lp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        window.setAttributes(lp);

        return utils.customizeDialogDivider(dialog);
    }

    private ScrollView inflateDialogLayout() {
        Context context = getActivity();
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated without a parent; setView on the AlertDialog attaches it.
        return (ScrollView) inflater.inflate(R.layout.dialog_board_accepted, null, false);
    }
}
