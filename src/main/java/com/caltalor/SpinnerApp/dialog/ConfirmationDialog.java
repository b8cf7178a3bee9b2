/*
 * Shows a two-button confirmation dialog from a title, message, button captions and callback kept
 * in plain fields. Builder collects the texts and copies only the non-empty ones into a new
 * instance, along with the callback. onCreateDialog passes these values to CustomDialogBuilder.
 * Only the positive button reaches the callback; the negative button just closes the dialog.
 */
package com.caltalor.SpinnerApp.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.caltalor.utilities.utils;

public class ConfirmationDialog extends DialogFragment implements DialogInterface.OnClickListener {

    private String title;
    private String message;
    private String positive;
    private String negative;
    private Callback callback;

    /**
     * The arguments bundle stays empty; the texts are set as fields after construction.
     */
    public static ConfirmationDialog newInstance() {
        Bundle args = new Bundle();
        ConfirmationDialog fragment = new ConfirmationDialog();
        fragment.setArguments(args);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return utils.customizeDialogDivider(new CustomDialogBuilder(getActivity())
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positive, this)
                .setNegativeButton(negative, this)
                .create());
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setPositive(String positive) {
        this.positive = positive;
    }

    public void setNegative(String negative) {
        this.negative = negative;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Without a callback, both buttons only close the dialog.
        if (callback == null)
            return;
        switch (which) {
            case Dialog.BUTTON_POSITIVE:
                callback.onPositive();
                break;
        }
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    private void setTitle(String title) {
        this.title = title;
    }

    public interface Callback {
        void onPositive();
    }

    /**
     * title, msg, textPositive and textNegative come from BaseDialogBuilder.
     */
    public static class Builder extends BaseDialogBuilder<ConfirmationDialog.Builder> {

        private Callback callback;

        public Builder(Context ctx) {
            super(ctx);
        }

        /**
         * Package-private, so only code in this package can attach a callback through the builder.
         */
        Builder withCallback(Callback cb) {
            callback = cb;
            return this;
        }


        public ConfirmationDialog build() {
            ConfirmationDialog dlg = ConfirmationDialog.newInstance();
            // Null or empty texts are skipped, which leaves that field of the dialog null.
            if (!TextUtils.isEmpty(title))
                dlg.setTitle(title);
            if (!TextUtils.isEmpty(msg))
                dlg.setMessage(msg);
            if (!TextUtils.isEmpty(textPositive))
                dlg.setPositive(textPositive);
            if (!TextUtils.isEmpty(textNegative))
                dlg.setNegative(textNegative);
            if (callback != null)
                dlg.setCallback(callback);
            return dlg;
        }
    }
}
