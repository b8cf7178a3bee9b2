/*
 * Warns about an opening-leader problem after a board is entered. newInstance stores the callback
 * and the stage in static fields, so all instances share them. Stage 0 asks the user to check the
 * lead and adds a Check button, while any other stage shows an informational message with Accept
 * only. Accept calls the callback with null and then dismisses.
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

public class StrangeLeadDialog extends DialogFragment {

    public static Callback callback;
    public final static String BUNDLE_PLAYED_BOARDS = "bundle-played";
    private static int currentStage;

    public static StrangeLeadDialog newInstance(Callback cb, int updatedBoards) {

        StrangeLeadDialog fragment = new StrangeLeadDialog();

        callback = cb;
        currentStage = updatedBoards;

        return fragment;
    }

    @Override
    public android.app.Dialog onCreateDialog(Bundle savedInstanceState) {


        ScrollView scrollView = inflateDialogLayout();
        TextView message = scrollView.findViewById(R.id.message);

        if (currentStage == 0)
            message.setText("Please check lead as Correct Opening leader is not entered");
        else
            message.setText("For information only");

        setCancelable(true);
        // Only BUTTON_POSITIVE is handled, because this listener is attached only to the positive
        // button.
        DialogInterface.OnClickListener listener = (dialogInterface, i) -> {
            switch (i) {
                case DialogInterface.BUTTON_POSITIVE:
                    if (callback != null)
                        callback.buttonClicked(null);
                    dismiss();
                    break;
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setView(scrollView)
                .setIcon(R.drawable.ic_launcher_dark)
                .setTitle("Notice Opening Leader Error")
                .setCancelable(true).setPositiveButton("Accept", listener);

        if (currentStage == 0) {
            // Check only closes the dialog and never calls the callback.
            builder.setNegativeButton("Check", (dialogInterface, i) -> {
                if (i == DialogInterface.BUTTON_NEGATIVE) {
                    dismiss();
                }
            });
        }

        AlertDialog dialog = builder.create();

        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        // The window gets a vertical offset of 170 pixels and loses FLAG_DIM_BEHIND, so the screen
        // behind stays undimmed while the dialog shows.
        lp.y = 170;   //Y position
        lp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND; // Dim gone
        window.setAttributes(lp); // New LayoutParam added

        return utils.customizeDialogDivider(dialog);
    }

    private ScrollView inflateDialogLayout() {
        Context context = getActivity();
        LayoutInflater inflater = LayoutInflater.from(context);
        return (ScrollView) inflater.inflate(R.layout.dialog_board_accepted, null, false);
    }


}
