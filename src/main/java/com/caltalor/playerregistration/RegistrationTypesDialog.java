/*
 * Shows the available registration types as a list in an AlertDialog that has only a Cancel
 * button. The constructor inflates the layout, attaches a RvRegTypesAdapter built from its flags
 * and registers itself as that adapter's callback. A tap on a row dismisses the dialog and
 * forwards the chosen type to the callback supplied by the caller.
 */
package com.caltalor.playerregistration;

import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;

import com.caltalor.SpinnerApp.R;

/**
 * Dialog for selecting the registration type (like NEW USER, LOGIN, BPM, player number...)
 */
public class RegistrationTypesDialog extends AlertDialog implements RvRegTypesAdapter.Callback {

    private final RvRegTypesAdapter.Callback callback;

    public RegistrationTypesDialog(@NonNull Context context, boolean fromSelectDialogs, boolean invokedFromIncompatibleFederation,
                                   String title, String federation,
                                   boolean allowNewFederation, boolean hasTournamentSettings, RvRegTypesAdapter.Callback callback) {
        super(context, R.style.alertdialog_theme);
        this.callback = callback;
// Create the view and add to the dialog
        View rootView = LayoutInflater.from(context).inflate(
            R.layout.dialog_reg_types, null, false);
        setView(rootView);
        setTitle(title);
        // With a null listener, Cancel only dismisses the dialog.
        setButton(BUTTON_NEGATIVE, context.getString(R.string.cancel), (DialogInterface.OnClickListener) null);
// Set up the recycler view of the dialog view and add the adapter
        RecyclerView rvRegTypes = rootView.findViewById(R.id.rv);
        rvRegTypes.setHasFixedSize(true);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(context);
        rvRegTypes.setLayoutManager(mLayoutManager);
        // The adapter takes the incompatible-federation flag before fromSelectDialogs, the reverse
        // of this constructor's order, so swapping them would change which items appear.
        RvRegTypesAdapter ra = new RvRegTypesAdapter(invokedFromIncompatibleFederation, fromSelectDialogs, federation, allowNewFederation, hasTournamentSettings, this);
        rvRegTypes.setAdapter(ra);
    }

    @Override
    public void onClick(RegistrationType type) {
        // The list is closed before the chosen type is handed on to the caller.
        dismiss();
        callback.onClick(type);
    }
}
