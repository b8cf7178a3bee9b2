/*
 * Runs a UV sensor check from a dialog backed by a bound SpinnerService. onCreate binds the
 * service and registers an event callback. onResume wires the positive button to start the check,
 * which hides both buttons while it runs. When the service reports UV_SENSORS_CLEAN or
 * UV_SENSORS_DIRTY, the message shows the matching result and the positive button becomes an OK
 * button that removes the fragment. onDestroy unbinds the service.
 */
package com.caltalor.SpinnerApp.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;

import com.caltalor.SpinnerApp.R;
import com.caltalor.SpinnerApp.SpinnerService;
import com.caltalor.SpinnerApp.SpinnerServiceConnection;
import com.caltalor.SpinnerApp.game_screen.Event;

public class CheckUvSensorsDialog extends DialogFragment {

    SpinnerServiceConnection m_SpinnerServiceCon = new SpinnerServiceConnection();
    private AlertDialog checkUvSensorsDialog;
    private boolean resultShown;

    /**
     * Setting resultShown stops onResume from restoring the start-check listener, so after a
     * result the button keeps closing the fragment.
     */
    private void prepareResults(int message) {
        resultShown = true;
        checkUvSensorsDialog.setMessage(getString(message));
        Button btn = checkUvSensorsDialog.getButton(Dialog.BUTTON_POSITIVE);
        btn.setVisibility(View.VISIBLE);
        btn.setOnClickListener(this::closeTheFragment);
        btn.setText(getString(android.R.string.ok));
        hideButton(Dialog.BUTTON_NEGATIVE);
    }

    /**
     * Removes the fragment with its own transaction instead of calling dismiss.
     */
    private void closeTheFragment(View button) {
        FragmentManager fm = getActivity().getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.remove(this);
        ft.commit();
    }

    private void hideButton(int positive) {
        Button btn = checkUvSensorsDialog.getButton(positive);
        btn.setVisibility(View.GONE);
    }

    /**
     * Other events are ignored, so the dialog keeps the checking message until one of these two
     * arrives.
     */
    private SpinnerService.EventCallback evCallback = event -> {
        switch (event) {
            case UV_SENSORS_CLEAN:
                prepareResults(R.string.msg_check_uv_success);
                break;
            case UV_SENSORS_DIRTY:
                prepareResults(R.string.msg_check_uv_failure);
                break;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        m_SpinnerServiceCon.BindService(getActivity());
        m_SpinnerServiceCon.SetEventCallBack(evCallback);
    }

    public CheckUvSensorsDialog() {
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        setCancelable(false);
        // The buttons get null listeners here and onResume replaces the positive one, which also
        // stops that click from closing the dialog; Cancel keeps its default closing behaviour.
        checkUvSensorsDialog = new CustomDialogBuilder(getActivity())
                .setTitle(R.string.title_check_sensors)
                .setMessage(R.string.msg_check_sensors)
                .setPositiveButton(R.string.caption_check_sensors, null)
                .setNegativeButton(android.R.string.cancel, null)
                .setCancelable(false)
                .create();
        return checkUvSensorsDialog;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The callback is set again on every resume, not only in onCreate.
        m_SpinnerServiceCon.SetEventCallBack(evCallback);
        if (resultShown) return;
        Button btn = checkUvSensorsDialog.getButton(Dialog.BUTTON_POSITIVE);
        btn.setOnClickListener(v -> {
            // Once the check starts, Cancel is hidden too, so only a result event leads out of the
            // dialog.
            m_SpinnerServiceCon.GetService().checkSensors();
            checkUvSensorsDialog.setMessage(getString(R.string.msg_checking_uv_sensors));
            hideButton(Dialog.BUTTON_NEGATIVE);
            hideButton(Dialog.BUTTON_POSITIVE);
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the bind in onCreate.
        m_SpinnerServiceCon.UnbindService(getActivity());
    }
}
