package com.caltalor.SpinnerApp.dialog;

import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.FileProvider;

import com.caltalor.SpinnerApp.R;
import com.caltalor.core.AppConstants;
import com.caltalor.logging.Logger;
import com.caltalor.utilities.FileUtils;
import com.caltalor.utilities.utils;

import java.io.File;

/**
 * Shown when DownloadAPK has finished: Install hands the downloaded APK to the system installer,
 * the same way SpinnerService.GetAppUpdateIntent does for the server's update.
 */
public class InstallDialog extends DialogFragment {

    @Override
    public android.app.Dialog onCreateDialog(Bundle savedInstanceState) {
        return utils.customizeDialogDivider(new CustomDialogBuilder(getActivity())
                .setTitle(R.string.title_new_version_available)
                .setPositiveButton(R.string.caption_install, (dialogInterface, i) -> install())
                .setNegativeButton(android.R.string.cancel, null)
                .create());
    }

    private void install() {
        Context context = getActivity();
        File apk = new File(FileUtils.DOWNLOADS_FOLDER, AppConstants.NewApkFileName);
        Intent intent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // From N a file:// uri may not leave the app, so the installer reads it through the
            // app's FileProvider.
            Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", apk);
            intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
            intent.setData(uri);
            intent.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        Logger.info("Installing " + apk);
        startActivity(intent);
    }
}
