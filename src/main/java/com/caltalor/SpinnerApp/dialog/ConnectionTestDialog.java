/*
 * Runs a WifiTest against the server URL given to newInstance and shows its progress and result in
 * a dialog. The test starts in onCreate, before the view exists; its callbacks write into the
 * progress bar and text views that onCreateDialog looks up. The fragment is retained, so the test
 * survives activity recreation while the views are rebuilt. onDestroyView clears the retained
 * dialog's dismiss message so tearing down the view does not dismiss the fragment, and onDismiss
 * cancels the test.
 */
package com.caltalor.SpinnerApp.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.caltalor.SpinnerApp.R;
import com.caltalor.utilities.WifiTest;
import com.caltalor.utilities.utils;

public class ConnectionTestDialog extends DialogFragment {

    private static final String BUNDLE_SERVER_URL = "bundle-url";
    private ProgressBar progressBar;
    private TextView tvRes;
    private LinearLayout progressContainer;
    private WifiTest wifiTest;

    public static ConnectionTestDialog newInstance(String url) {
        final Bundle args = new Bundle();
        args.putString(BUNDLE_SERVER_URL, url);
        final ConnectionTestDialog fragment = new ConnectionTestDialog();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCancelable(false);
        // Retention keeps wifiTest running across activity recreation; its callbacks then write
        // into whichever views onCreateDialog assigned last.
        setRetainInstance(true);
        wifiTest = new WifiTest(getArguments().getString(BUNDLE_SERVER_URL));
        // The callbacks use progressContainer, tvRes and progressBar, which are set only in
        // onCreateDialog.
        wifiTest.test(new WifiTest.Callback() {
            @Override
            public void success(String msg) {
                // On success, the progress area is hidden and the message appears both in the
                // dialog and as a toast; the dialog stays open until OK.
                progressContainer.setVisibility(View.GONE);
                tvRes.setText(msg);
                tvRes.setVisibility(View.VISIBLE);
                Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void error(String msg) {
                // On error, the message appears only as a toast and the dialog closes, which also
                // runs onDismiss.
                Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
                dismiss();
            }

            @Override
            public void progress(long more) {
                // The long progress value is narrowed to int for the bar.
                progressBar.setProgress((int) more);
            }
        });
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_test, null, false);
        progressBar = view.findViewById(R.id.progress);
        tvRes = view.findViewById(R.id.tv);
        progressContainer = view.findViewById(R.id.progress_container);
        final Dialog dlg = prepareDialog(view);
        return dlg;
    }

    private Dialog prepareDialog(View view) {
        // OK has no listener, so it just dismisses; back presses are governed by
        // setCancelable(false) in onCreate.
        AlertDialog dlg = new AlertDialog.Builder(getActivity())
                .setIcon(R.drawable.ic_launcher_dark)
                .setTitle("Connection testing...")
                .setView(view)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, null)
                .create();
        return utils.customizeDialogDivider(dlg);
    }


    @Override
    public void show(FragmentManager manager, String tag) {
        super.show(manager, tag);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        Dialog dialog = getDialog();

        if (dialog != null && getRetainInstance())
            dialog.setDismissMessage(null);
        super.onDestroyView();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Every dismissal cancels the test, whether it comes from the error path or the OK button.
        if (wifiTest != null)
            wifiTest.cancel();
    }
}
