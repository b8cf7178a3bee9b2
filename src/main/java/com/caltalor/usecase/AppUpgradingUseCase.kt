/*
 * Runs a user-started check for an app update and the install flow on top of the bound service
 * connection. checkForUpdates stops early when there is no bound service, no server connection, or
 * no update, and when an update is flagged but not ready it asks the service to fetch it and shows
 * a spinner. In init the class registers as the service's event callback. An APPUPDATE_CHANGE
 * event then hides the spinner and reruns checkForUpdates, which now reaches the install dialog.
 */
package com.caltalor.usecase

import android.app.Activity
import android.app.ProgressDialog
import android.support.v7.app.AlertDialog
import com.caltalor.SpinnerApp.R
import com.caltalor.SpinnerApp.SpinnerService
import com.caltalor.SpinnerApp.SpinnerServiceConnection
import com.caltalor.SpinnerApp.dialog.CustomDialogBuilder
import com.caltalor.SpinnerApp.game_screen.Event
import com.caltalor.core.AppConstants
import com.caltalor.logging.Logger
import com.caltalor.utilities.PreferencesHelper
import com.caltalor.utilities.ToastHelper
import java.util.Calendar

class AppUpgradingUseCase(private val activity: Activity,
                          private val service: SpinnerServiceConnection,
                          private val preferencesHelper: PreferencesHelper): SpinnerService.EventCallback {
    /**
     * Built on the first ready update and then kept, so repeated checks reuse one dialog instead
     * of stacking new ones.
     */
    private var dialogInstallNewVersion: AlertDialog? = null
    private var progressDialog: ProgressDialog? = null

    init {
        service.SetEventCallBack(this)
    }

    fun checkForUpdates() {
        if (!service.IsServiceConnected()) {
            return
        }
        if (service.GetService().getControlServer().GetConnectionInfo() == "NO_CONNECTION") {
            ToastHelper.showLong(activity, "No connection to server")
            return
        }
        // Reports the latest version only when the config has no update flag and nothing is ready;
        // if either is set, the flow goes on.
        if (!service.GetService().getAppConfig().isAppUpdate && !service.GetService().AppUpdateReady()) {
            ToastHelper.showLong(activity, "You use the latest version of the app")
            return
        }
        // An update that is flagged but not yet ready starts a fetch; the spinner stays until
        // OnNewEvent runs this method again.
        if (!service.GetService().AppUpdateReady()) {
            service.GetService().checkIfThereIsNewVersion()
            showProgress()
            return
        }
        if (dialogInstallNewVersion == null) {
            val builder = CustomDialogBuilder(activity).setPositiveButton(R.string.caption_install) {
                _, _ -> prepareInstallingIntent()
            }
            builder.setTitle(R.string.title_new_version_available)
            // With postponing turned off, the dialog has only the install button and a message in
            // place of the wait option.
            if (AppConstants.POSTPONE_INSTALLING_ENABLED) {
                builder.setNegativeButton(R.string.caption_wait_few_hours) {
                    _, _ -> delayInstalling()
                }
            } else {
                builder.setMessage(R.string.title_delay_isnt_available)
            }
            dialogInstallNewVersion = builder.create()
        }
        // Comparing the nullable Boolean to false skips show when the dialog is null or already on
        // screen.
        if (dialogInstallNewVersion?.isShowing == false) {
            dialogInstallNewVersion?.show()
        }
    }

    private fun prepareInstallingIntent() {
        // Returns quietly when the service gives no intent; a failed startActivity is only printed
        // and never reported to the user.
        val intent = service.GetService().GetAppUpdateIntent(activity) ?: return
        try {
            Logger.info("Manual updating from Settings is started")
            activity.startActivity(intent)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun delayInstalling() {
        // Stores the current time plus eight hours through setUpgradingDate; nothing in this class
        // reads it back.
        val calendar = Calendar.getInstance()
        calendar.add(Calendar.HOUR, 8)
        preferencesHelper.setUpgradingDate(calendar.time)
    }

    override fun OnNewEvent(event: Event?) {
        when(event) {
            Event.APPUPDATE_CHANGE -> {
                hideProgress()
                checkForUpdates()
            }
            else -> {}
        }
    }

    private fun showProgress() {
        if (progressDialog == null) {
            progressDialog = ProgressDialog(activity).apply {
                setMessage(activity.getString(R.string.msg_version_is_downloading))
                isIndeterminate = true
            }
        }
        progressDialog?.show()
    }

    private fun hideProgress() {
        progressDialog?.dismiss()
    }
}
