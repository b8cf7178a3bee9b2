/*
 * Shows a dialog with a StarView and reports the chosen star count, or a cancel, to a
 * caller-supplied Callback. show saves the callback and the star view in fields. The OK and Cancel
 * listeners read those fields when a button is pressed.
 */
package com.caltalor.SpinnerApp.dialog.endofsession;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;

import com.caltalor.SpinnerApp.R;
import com.caltalor.SpinnerApp.dialog.CustomDialogBuilder;
import com.caltalor.custom_views.StarView;

public class SelectStarDialog {
    public interface Callback {
        public void selected(int count);
        public void canceled();
    }

    /**
     * Both fields are replaced on each show call, and the listeners read them at click time, so
     * they report to the callback and star view of the latest show.
     */
    private Callback callback;
    private StarView starView;

    @SuppressLint("InflateParams")
    public void show(Context context, Callback c) {
        callback = c;

        // A null parent is used because the dialog supplies the container for this view; the lint
        // warning about that is suppressed on show.
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_star, null, false);
        starView = (StarView)view.findViewById(R.id.star_view);

        new CustomDialogBuilder(context)
                .setIcon(R.drawable.ic_launcher_dark)
                .setTitle(R.string.title_rank_app_select)
                .setView(view)
                .setPositiveButton(android.R.string.ok, getOkListener())
                .setNegativeButton(android.R.string.cancel, getCancelListener())
                .show();
    }

    private DialogInterface.OnClickListener getOkListener() {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (callback != null) {
                    // The count is read from the StarView only when OK is pressed, not tracked
                    // while the user changes it.
                    callback.selected(starView.getStarCount());
                }
            }
        };
    }

    private DialogInterface.OnClickListener getCancelListener() {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (callback != null) {
                    callback.canceled();
                }
            }
        };
    }
}
