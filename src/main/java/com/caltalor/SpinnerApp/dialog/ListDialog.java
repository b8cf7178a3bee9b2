package com.caltalor.SpinnerApp.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.caltalor.utilities.utils;

/**
 * A list to pick one entry from; the callback gets the position of the entry. As in
 * ConfirmationDialog, title, items, texts and callback are plain fields, not arguments, so after
 * the system recreates the fragment they are all null.
 */
public class ListDialog extends DialogFragment implements DialogInterface.OnClickListener {

    private String title;
    private String[] items;
    private String negative;
    private Callback callback;

    public static ListDialog newInstance() {
        Bundle args = new Bundle();
        ListDialog fragment = new ListDialog();
        fragment.setArguments(args);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return utils.customizeDialogDivider(new CustomDialogBuilder(getActivity())
                .setTitle(title)
                .setItems(items, this)
                .setNegativeButton(negative, null)
                .create());
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // A list click closes the dialog by itself; which is the position of the entry.
        if (callback != null)
            callback.onItemClicked(which);
    }

    private void setTitle(String title) {
        this.title = title;
    }

    private void setItems(String[] items) {
        this.items = items;
    }

    private void setNegative(String negative) {
        this.negative = negative;
    }

    private void setCallback(Callback callback) {
        this.callback = callback;
    }

    public interface Callback {
        void onItemClicked(int position);
    }

    public static class Builder extends BaseDialogBuilder<ListDialog.Builder> {

        private String[] items;
        private Callback callback;

        public Builder(Context ctx) {
            super(ctx);
        }

        public Builder withItems(String[] items) {
            this.items = items;
            return this;
        }

        public Builder withCallback(Callback cb) {
            callback = cb;
            return this;
        }

        /**
         * Null or empty builder values leave the matching field unset.
         */
        public ListDialog build() {
            ListDialog dlg = ListDialog.newInstance();
            if (!TextUtils.isEmpty(title))
                dlg.setTitle(title);
            if (items != null)
                dlg.setItems(items);
            if (!TextUtils.isEmpty(textNegative))
                dlg.setNegative(textNegative);
            if (callback != null)
                dlg.setCallback(callback);
            return dlg;
        }
    }
}
