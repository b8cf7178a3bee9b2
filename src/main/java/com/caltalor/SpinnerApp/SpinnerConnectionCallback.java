package com.caltalor.SpinnerApp;

import com.caltalor.TargetCom;

/**
 * The connection callback used to receive information when connections succeed or fail
 * and when data is received.
 */
class SpinnerConnectionCallback implements TargetCom.ConnectionCallback {

    final Spinner spinner;

    SpinnerConnectionCallback(Spinner spinner) {
        this.spinner = spinner;
    }

    @Override
    public void onConnected(Boolean aBoolean) {
        // A null result counts as failure and triggers LostConnection.
        if (aBoolean == null || !aBoolean) {
            spinner.LostConnection();
        } else {
            spinner.onStartConnection();
        }
    }

    @Override
    public void onDataReceived(byte[] data) {
        // Received bytes are forwarded unchanged to the spinner's m_TargetCtrl.
        spinner.m_TargetCtrl.onDataReceived(data);
    }
}
