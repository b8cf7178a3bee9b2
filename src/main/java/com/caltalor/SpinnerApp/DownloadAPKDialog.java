/*
 * Shows download progress while DownloadAPK runs. The fragment is kept across configuration
 * changes and cannot be closed with back or by touching outside it. DownloadAPK drives the
 * ProgressBar through setProgress, and the cancel button only dismisses the dialog.
 */
package com.caltalor.SpinnerApp;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.caltalor.utilities.utils;

public class DownloadAPKDialog extends DialogFragment implements View.OnClickListener {
    
    private ProgressBar progress;
    
    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRetainInstance(true);
        setCancelable(false);
    }

    /**
     * progress stays null until onCreateView runs, so any earlier update is dropped.
     */
    void setProgress(int p) {
        if(progress != null) progress.setProgress(p);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_download_apk, null);

        progress = v.findViewById(R.id.progress);

        v.findViewById(R.id.bt_cancel).setOnClickListener(this);

        return v;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog d = super.onCreateDialog(savedInstanceState);

        d.setTitle("Download APK");

        return utils.customizeDialogDivider(d);
    }

    @Override
    public void onStop() {
        super.onStop();
    }
    
    @Override
    public void onClick(View v) {   
        // This class holds no reference to the download task, so dismissing the dialog does not
        // stop the download.
        dismiss();
    }

    
    @Override
    public void onDestroyView() {
        Dialog dialog = getDialog();
        if (dialog != null && getRetainInstance()) {
            // The dialog is torn down with the view on a configuration change. Clearing its
            // dismiss message stops that from dismissing the retained fragment.
            dialog.setDismissMessage(null);
        }
        super.onDestroyView();
    }
    
}
