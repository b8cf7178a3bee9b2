/*
 * Shows a non-cancelable YES/NO alert and reports the pressed button to a callback. The message,
 * title and callback are static fields filled in by newInstance. Each factory call therefore
 * overwrites them for every instance, and the two-argument factory keeps whatever caption an
 * earlier three-argument call set. An empty message hides the message view, leaving only the title
 * and buttons.
 */
package com.caltalor.SpinnerApp.dialog;

import android.app.DialogFragment;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.caltalor.SpinnerApp.R;
import com.caltalor.utilities.utils;

public class AcceptDialog extends DialogFragment {
    public interface Callback {
        void onAccept();

        void onCancel();
    }

    /**
     * Shared by all instances and replaced on every newInstance call; when null, both buttons just
     * close the dialog without notifying anyone.
     */
    private static Callback mCallback;
    private static String mMessage = "";
    /**
     * Stays "Information" until a three-argument newInstance changes it; it is never reset
     * afterwards.
     */
    private static String mCaption = "Information";

    public static AcceptDialog newInstance(Callback cb, String message) {
        AcceptDialog dialog = new AcceptDialog();
        mCallback = cb;
        mMessage = message;
        return dialog;
    }

    public static AcceptDialog newInstance(Callback cb, String caption, String message) {
        AcceptDialog dialog = new AcceptDialog();
        mCallback = cb;
        mMessage = message;
        mCaption = caption;
        return dialog;
    }

    private View inflateDialogLayout() {
        return LayoutInflater.from(getActivity()).inflate(R.layout.dialog_accept, null, false);
    }

    @Override
    public android.app.Dialog onCreateDialog(Bundle savedInstanceState) {
        // The message and caption are read from the static fields only here, at dialog creation,
        // so they must be set through newInstance before the dialog is shown.
        android.view.View dialogLayout = inflateDialogLayout();

        TextView infoMessage = (TextView) dialogLayout.findViewById(R.id.info_message);
        infoMessage.setText(mMessage);
        if (mMessage.isEmpty())
            infoMessage.setVisibility(android.view.View.GONE);

        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setView(dialogLayout)
                .setIcon(R.drawable.ic_launcher_dark)
                .setTitle(mCaption)
                .setCancelable(false)
                .setPositiveButton("YES", (dialog1, which) -> {
                    if (mCallback != null)
                        mCallback.onAccept();
                })
                .setNegativeButton("NO", (dialog1, which) -> {
                    if (mCallback != null)
                        mCallback.onCancel();
                })
                .create();
        return utils.customizeDialogDivider(dialog);
    }
}
