/*
 * Shows live Bluetooth RSSI readings on a progress bar while the dialog is visible. A fresh
 * RssiReceiver is registered for a custom broadcast action in onStart and unregistered in onStop,
 * so readings arrive only between those two calls. The fragment is retained across configuration
 * changes and is not cancelable, so only the cancel button dismisses it.
 */
package com.caltalor.SpinnerApp.dialog;

import android.app.DialogFragment;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.caltalor.SpinnerApp.R;
import com.caltalor.bt_scanner.RssiReceiver;
import com.caltalor.utilities.utils;

public class BluetoothSignalTestDialog extends DialogFragment implements RssiReceiver.Listener, View.OnClickListener {
    private RssiReceiver rssiReceiver;
    private ProgressBar progress;

    @Override
    public void onStart() {
        super.onStart();

        // A new receiver is created for each start and must be paired with the unregister call in
        // onStop; without that pairing, the registration made here would stay with the activity.
        rssiReceiver = new RssiReceiver(this);
        getActivity().registerReceiver(rssiReceiver, new IntentFilter("action-rssi-signal-receiving"));
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retaining the instance keeps the fragment through configuration changes; onDestroyView
        // relies on this flag.
        setRetainInstance(true);
        setCancelable(false);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // The view is returned from onCreateView, and the default dialog from super.onCreateDialog
        // uses it as its content.
        View view = inflater.inflate(R.layout.dialog_bluetooth_test, null);
        progress = (ProgressBar) view.findViewById(R.id.progress);
        view.findViewById(R.id.bt_cancel).setOnClickListener(this);
        return view;
    }

    @Override
    public android.app.Dialog onCreateDialog(Bundle savedInstanceState) {
        android.app.Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setTitle("Bluetooth signal strength testing...");
        // Only the title is set here because the body comes from onCreateView.
        return utils.customizeDialogDivider(dialog);
    }

    @Override
    public void onReceivedRssi(int i) {
        // The reading is shifted by 95, so an RSSI of -95 shows as 0 and -40 as 55. ProgressBar
        // clamps lower readings to 0 and values above the layout's maximum to that maximum.
        progress.setProgress(i + 95);
    }

    @Override
    public void onStop() {
        super.onStop();
        getActivity().unregisterReceiver(rssiReceiver);
    }

    @Override
    public void onClick(View view) {
        dismiss();
    }

    @Override
    public void onDestroyView() {
        android.app.Dialog dialog = getDialog();

        // Keep a retained dialog from being dismissed when its view is destroyed
        if ((dialog != null) && getRetainInstance())
            dialog.setDismissMessage(null);

        super.onDestroyView();
    }
}
