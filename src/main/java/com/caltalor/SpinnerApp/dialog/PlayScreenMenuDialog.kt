/*
 * Shows a non-cancellable in-game menu dialog that reports the current table, board,
 * online/offline mode and eject card principle, and offers grouped actions for offline play,
 * connection details, dealer handling and settings. newInstance stores the service and a close
 * callback in the companion object, and it must run before the dialog is created because
 * onCreateDialog dereferences the service with !!. onCreateDialog builds the item groups, hands
 * them to PlayScreenMenuActionsAdapter, fills the mode text and starts two timers: one refreshes
 * the mode text and the other closes the dialog. Closing through dismiss stops both timers and
 * notifies the callback, and onDestroy stops the timers as well.
 */
package com.caltalor.SpinnerApp.dialog

import android.app.Dialog
import android.app.DialogFragment
import android.content.DialogInterface
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView

import com.caltalor.SpinnerApp.PlayScreenMenuActionsAdapter
import com.caltalor.SpinnerApp.PlayScreenMenuItem
import com.caltalor.SpinnerApp.R
import com.caltalor.SpinnerApp.SpinnerService
import com.caltalor.SpinnerApp.batch.OfflineGameServer
import com.caltalor.SpinnerApp.cache.CacheController
import com.caltalor.SpinnerApp.entities.AppConfig
import com.caltalor.SpinnerApp.entities.EjectCardMethod
import com.caltalor.SpinnerApp.ui.GameActivity
import com.caltalor.LauncherScope
import com.caltalor.common_callbacks.SuccessCallback
import com.caltalor.utilities.BluetoothUtils
import com.caltalor.utilities.RepeatableTimer
import com.caltalor.utilities.ToastHelper
import com.caltalor.utilities.utils

import java.util.Arrays

/**
 * Every instance reads the same companion-held service and callback, so the menu always reflects
 * whichever service was passed to the latest newInstance call.
 */
class PlayScreenMenuDialog : DialogFragment() {

    /**
     * Its callback re-reads the service state into the mode text when the timer finishes, which
     * lets the header follow mode changes made from the menu items while the dialog stays open.
     */
    private val twoSecondTimer = RepeatableTimer(2000, 1000,
            object : RepeatableTimer.Callback {
                override fun onFinish() {
                    updateModeInfo()
                }
            })

    /**
     * Closes the menu on its own through dismiss, so the close callback also runs when the user
     * never presses Return.
     */
    private val dismissTimer = RepeatableTimer(30000, 1000,
            object : RepeatableTimer.Callback {
                override fun onFinish() {
                    dismiss()
                }
            })

    /**
     * Stays null until onCreateDialog finds the view, and updateModeInfo writes nothing while it
     * is null.
     */
    private var modeInfo: TextView? = null
    /**
     * Holds the last HTML string that was pushed to the TextView, so repeated timer refreshes with
     * an unchanged state cause no UI update.
     */
    private var modeInfoData = ""

    /**
     * Kept as a field so the adapter built in onCreateDialog stays referenced for the life of the
     * dialog.
     */
    private var adapter: PlayScreenMenuActionsAdapter? = null

    /**
     * Builds the header as an HTML string from the service and game controller, and it does
     * nothing until both the service and the TextView exist.
     */
    private fun updateModeInfo() {
        val service = mService
        if (service != null && modeInfo != null) {
            val gameController = service.gameController
            // A current game is required here, because !! throws when getCurrentGame returns null.
            val game = gameController.getCurrentGame()!!
            // Offline mode and manual batch mode both count as mixed use, and that choice decides
            // which eject code the controller reports.
            val isMixedUse = service.isOfflineMode || service.isBatchModeEnabled
            val ejectCard = gameController.getEjectCode(isMixedUse)
            // There are four status labels: whether only online is used picks online or
            // on/off-line, and trial mode picks the trial wording, each with its own font color.
            val status = if (service.isUseOnlyOnline)
                if (service.isTrialMode) "<font color=#FF7F00>Online trial</font>"
                else "<font color=#FFFFFF>Online</font>"
            else {
                if (service.isTrialMode) "<font color=#FF7F00>On/Off-line trial</font>"
                else "<font color=#00FF00>On/Off-line</font>"
            }
            // The count is only looked up when the service reports played boards, so it stays 0
            // and adds no line otherwise.
            var offlineBoards = 0
            if (service.hasPlayedBoards()) {
                offlineBoards = service.gameServer.offlineBoardsCount
            }
            var bugBoards = ""
            if (offlineBoards > 0) {
                // Picks singular or plural wording, so a count of 1 reads "1 board is not
                // synchronised" and a count of 3 reads "3 boards are not synchronised".
                bugBoards = if (offlineBoards == 1)
                    "<br>$offlineBoards board is not synchronised"
                else
                    "<br>$offlineBoards boards are not synchronised"
            }
            // Lines are split with <br> because Html.fromHtml drops the plain newlines. Table 4 on
            // board 12 would start the text with "Table 4 - Board 12".
            val data = ("\nTable " + game.GetTable() + " - Board " + game.GetCurrentBoard().GetBoardNum() +
                    "<br>\nMode: " + status + "<br>\nRound Eject Card Principle: " + ejectCard + "\n" + bugBoards + "\n")
            // Comparing with the cached string means the UI thread is only posted to when
            // something visible has changed.
            if (data != modeInfoData) {
                modeInfoData = data
                try {
                    // The timer may call this method off the UI thread, so the TextView is written
                    // through runOnUiThread. modeInfo is checked again inside the Runnable because
                    // the post runs later.
                    activity.runOnUiThread(Runnable { if (modeInfo != null) modeInfo!!.text = Html.fromHtml(modeInfoData) })
                } catch (e: NullPointerException) {
                }

            }
        }
    }

    // ===========================================================================
    // Off-line Menu items
    // ===========================================================================
    private fun goToOnline(callback: () -> Unit) = mService?.let { service ->
        if (service.hasPlayedBoards())
            // Boards that were played offline are synchronised first, and offline mode is left
            // only after a successful synchronisation.
            service.showAreYouSureGamePopUp(
                "Synchronisation will be started before go to online",
                object : GameActivity.PopupCallback {
                    override fun onSelected(positive: Boolean) {
                        if (positive)
                            // Passes true and the fragment manager to syncNow, unlike the
                            // "Synchronise now" item, which passes false and no manager.
                            service.syncNow(true, activity!!.fragmentManager, object : SuccessCallback<String> {
                                // The "Starting synchronizing" message is ignored, the
                                // "Synchronization are finished" message ends offline mode and
                                // runs the caller's follow-up, and any other message is shown as a
                                // failure toast.
                                override fun success(error: String) {
                                    // syncNow reports its start and its outcome as messages.
                                    if (error == "Synchronization are finished") {
                                        service.stopOfflineModeNow()
                                        callback()
                                    } else if (error != "Starting synchronizing") {
                                        ToastHelper.showLong(service, "Failed to synchronise boards")
                                    }
                                }
                            })
                    }
                })
        else {
            // Without unsynchronised boards there is nothing to upload, so a single confirmation
            // stops offline mode and runs the callback.
            service.showAreYouSureGamePopUp("", object : GameActivity.PopupCallback {
                override fun onSelected(positive: Boolean) {
                    if (positive) {
                        service.stopOfflineModeNow()
                        callback()
                    }
                }
            })
        }
    }

    /**
     * Builds the six fixed offline actions in order, then adds one more item for changing the
     * eject principle only when the device is offline or in batch mode and offline control is
     * allowed.
     */
    private fun buildOfflineGroup(): ArrayList<PlayScreenMenuItem> {
        val ret = ArrayList(Arrays.asList(

                // Automatic mode ( This will change between On-line and Off-line automatically )
                PlayScreenMenuItem("Select Off-line to change automatically between On- or -Off-line",
                        object : PlayScreenMenuItem.OnClick {
                            // After confirmation, clears the online-only flag and turns off
                            // batch-only activation, which leaves switching between on-line and
                            // off-line to the service.
                            override fun onClick(item: PlayScreenMenuItem) {
                                mService?.also { service ->
                                    service.showAreYouSureGamePopUp("",
                                            object : GameActivity.PopupCallback {
                                                override fun onSelected(positive: Boolean) {
                                                    if (positive) {
                                                        service.apply {
                                                            isUseOnlyOnline = false
                                                            setBatchModeActivatedOnlyPrefes(false)
                                                        }
                                                    }
                                                }
                                            })
                                }
                            }
                        }),

                // Manual mode ( switches Off-line on, or back to On-line when already Off-line )
                PlayScreenMenuItem("Select Off-line manually (unselect when On-line selected)",
                        object : PlayScreenMenuItem.OnClick {
                            // Acts as a toggle. When offline or batch mode is already active it
                            // goes back online through goToOnline; otherwise it asks for
                            // confirmation and starts manual offline mode.
                            override fun onClick(item: PlayScreenMenuItem) {
                                mService?.also { service ->
                                    if (service.isOfflineMode || service.isBatchModeEnabled) {
                                        goToOnline {
                                            service.showGamePopUp("", "Offline is deactivated", 5000, null)
                                        }
                                    } else {
                                        service.showAreYouSureGamePopUp("",
                                                object : GameActivity.PopupCallback {
                                                    override fun onSelected(positive: Boolean) {
                                                        // The online-only flag is cleared and batch
                                                        // activation is saved before startOfflineMode, so
                                                        // the service is already in the offline settings
                                                        // when it starts.
                                                        if (positive) {
                                                            service.apply {
                                                                isUseOnlyOnline = false
                                                                setBatchModeActivatedPrefes(true)
                                                            }
                                                            service.startOfflineMode(object : SpinnerService.StartOfflineModeCallback {
                                                                // Card eject handling is activated only after the
                                                                // service reports that offline mode has started, and
                                                                // the popup confirms the switch after that.
                                                                override fun onStarted() {
                                                                    service.activeCardEjectOption()
                                                                    service.showGamePopUp("", "Offline is activated", 5000, null)
                                                                }
                                                            })
                                                        }
                                                    }
                                                })
                                    }
                                }
                            }
                        }),
                PlayScreenMenuItem("Adjust offline sensitivity",
                        object : PlayScreenMenuItem.OnClick {
                            override fun onClick(item: PlayScreenMenuItem) {
                                // Passes the hosting activity so the service can show its
                                // sensitivity dialog there.
                                mService?.showAdjustOfflineDialog(activity)
                            }
                        }),
                PlayScreenMenuItem("Synchronise status",
                        object : PlayScreenMenuItem.OnClick {
                            override fun onClick(item: PlayScreenMenuItem) {
                                // Uses the item title as the popup heading and shows the status
                                // for 15 seconds, longer than the 5 seconds used by the other
                                // popups.
                                mService?.also { service ->
                                    val status = service.syncStatus()
                                    service.showGamePopUp(item.title, status, 15000, null)
                                }
                            }
                        }),
                PlayScreenMenuItem("Synchronise now",
                        object : PlayScreenMenuItem.OnClick {
                            // Starts a synchronisation and shows each message syncNow reports,
                            // including its start message, in a 5-second popup.
                            override fun onClick(item: PlayScreenMenuItem) {
                                mService?.also { service ->
                                    service.syncNow(false, null,
                                            object : SuccessCallback<String> {
                                                override fun success(message: String?) {
                                                    service.showGamePopUp("",
                                                            message, 5000, null)
                                                }
                                            })
                                }
                            }
                        }),
                PlayScreenMenuItem("Result view",
                        object : PlayScreenMenuItem.OnClick {
                            // Loads the results for the current server and table selection and
                            // shows them in SyncBoardResultsDialog.
                            override fun onClick(item: PlayScreenMenuItem) {
                                mService?.also { service ->
                                    try {
                                        // Any failure while loading results is reported to the
                                        // user and the menu stays open.
                                        CacheController.loadResultsForView(service.serverName, service.GetTableSelection()) { tableNum, scoreType, boards ->
                                            LauncherScope.launchOnMain(Runnable {
                                                // The dialog is built and this menu is dismissed on
                                                // the main thread, before the results dialog is
                                                // shown, so the close callback runs first.
                                                SyncBoardResultsDialog(activity, false, tableNum, scoreType, boards).also {
                                                    dismiss()
                                                    it.show()
                                                }
                                            })
                                        }
                                    } catch (err: Throwable) {
                                        // Only exceptions thrown by the loadResultsForView call
                                        // itself reach this catch, and the menu then stays open.
                                        ToastHelper.showLong(service, "Failed to load results")
                                    }
                                }
                            }
                        })))

        // Both offline mode and batch mode count as offline for this check, the same rule used by
        // updateModeInfo and the manual toggle.
        var isShowOfflineControl = false
        mService?.also { service ->
            if (service.isOfflineMode || service.isBatchModeEnabled)
                isShowOfflineControl = true
        }

        if (isShowOfflineControl) {
            // Round Eject Card Principle
            mService?.also { service ->
                if (service.isAllowedOfflineControl) {
                    // Appended at the end, after the six fixed items, and only when the service
                    // also allows offline control.
                    ret.add(PlayScreenMenuItem("Change Round Eject Card Principle",
                            object : PlayScreenMenuItem.OnClick {
                                override fun onClick(item: PlayScreenMenuItem) {
                                    // Reads the service again at click time instead of using the
                                    // captured value, so the handler uses whatever service the
                                    // companion holds when clicked.
                                    mService?.also { service ->
                                        service.onShowEjectOfflineAgain()
                                    }
                                }
                            }))
                }
            }
        }

        return ret
    }

    // ===========================================================================
    // Connection Details menu items
    // ===========================================================================
    private fun buildConnectionGroup(): ArrayList<PlayScreenMenuItem> {
        // Each of the three items only reads a value from the service and shows it in a 5-second
        // popup, with no confirmation step.
        val ret = ArrayList(Arrays.asList(

                PlayScreenMenuItem("Server speed data",
                        object : PlayScreenMenuItem.OnClick {
                            override fun onClick(item: PlayScreenMenuItem) {
                                mService?.also { service ->
                                    service.showGamePopUp("", "Server speed data: " + service.GetServerConnectionRanking(), 5000, null)
                                }
                            }
                        }),
                PlayScreenMenuItem("Wi-Fi quality",
                        object : PlayScreenMenuItem.OnClick {
                            override fun onClick(item: PlayScreenMenuItem) {
                                mService?.also { service ->
                                    service.showGamePopUp("", "Wi-Fi quality: " + service.appStatus.wifiStrength, 5000, null)
                                }
                            }
                        }),
                PlayScreenMenuItem("Internet speed data",
                        object : PlayScreenMenuItem.OnClick {
                            override fun onClick(item: PlayScreenMenuItem) {
                                mService?.also { service ->
                                    service.showGamePopUp("", "Internet speed data: " + service.appStatus.internetLatency, 5000, null)
                                }
                            }
                        })))

        return ret
    }

    // ===========================================================================
    // Dealer and dealer connection menu items
    // ===========================================================================
    private fun buildDealerGroup(): ArrayList<PlayScreenMenuItem> {
        // Actions that change the dealer or Bluetooth state ask for confirmation first, while "Log
        // size" only reads data and shows it at once.
        val ret = ArrayList(Arrays.asList(

                PlayScreenMenuItem("Restart Bluetooth",
                        object : PlayScreenMenuItem.OnClick {
                            override fun onClick(item: PlayScreenMenuItem) {
                                mService?.also { service ->
                                    service.showAreYouSureGamePopUp("",
                                            object : GameActivity.PopupCallback {
                                                override fun onSelected(positive: Boolean) {
                                                    if (positive) {
                                                        // The confirmation popup appears only after
                                                        // BluetoothUtils reports that the restart is done.
                                                        BluetoothUtils.restart(object : BluetoothUtils.Callback {
                                                            override fun onRestarted() {
                                                                service.showGamePopUp("", "Bluetooth are restarted", 5000, null)
                                                            }
                                                        })
                                                    }
                                                }
                                            })
                                }
                            }
                        }),

                PlayScreenMenuItem("Locate dealer",
                        object : PlayScreenMenuItem.OnClick {
                            override fun onClick(item: PlayScreenMenuItem) {
                                mService?.also { service ->
                                    service.showAreYouSureGamePopUp("",
                                            object : GameActivity.PopupCallback {
                                                override fun onSelected(positive: Boolean) {
                                                    if (positive) {
                                                        // A false result from locateDealer is shown as the
                                                        // dealer being disconnected.
                                                        if (!service.locateDealer()) {
                                                            service.showGamePopUp("", "Dealer is disconnected.", 5000, null)
                                                        }
                                                    }
                                                }
                                            })
                                }
                            }
                        }),
                PlayScreenMenuItem("Reset dealer",
                        object : PlayScreenMenuItem.OnClick {
                            override fun onClick(item: PlayScreenMenuItem) {
                                mService?.also { service ->
                                    service.showAreYouSureGamePopUp("The dealer will be reset - turned Off and after 40 seconds turned On again.<br>Then please wait for the dealer/tablet to reconnect. When reconnected you will see a small grey bar at the the bottom of the screen and the dealer icon in the upper left corner will have a green frame.<br><b>If reconnect does not happen please use Skip button to stop the game and reconnect manually under \"Dealer connection</b>\"",
                                            object : GameActivity.PopupCallback {
                                                override fun onSelected(positive: Boolean) {
                                                    if (positive) {
                                                        service.hardReboot()
                                                    }
                                                }
                                            })
                                }
                            }
                        }),
                PlayScreenMenuItem("Log size",
                        object : PlayScreenMenuItem.OnClick {
                            override fun onClick(item: PlayScreenMenuItem) {
                                mService?.also { service ->
                                    service.showGamePopUp("", "${logDataInfo().replace("\n", "<br>")}", 5000, null)
                                }
                            }
                        }),
                PlayScreenMenuItem("Delete log",
                        object : PlayScreenMenuItem.OnClick {
                            override fun onClick(item: PlayScreenMenuItem) {
                                mService?.also { service ->
                                    service.showAreYouSureGamePopUp("You will delete all logs from dealer",
                                            object : GameActivity.PopupCallback {
                                                override fun onSelected(positive: Boolean) {
                                                    if (positive) {
                                                        // Erasing starts only after the user confirms the
                                                        // warning that all dealer logs will be deleted.
                                                        service.eraseLog()
                                                    }
                                                }
                                            })
                                }
                            }
                        })))

        return ret
    }

    // ===========================================================================
    // Settings menu items
    // ===========================================================================
    private fun buildSettings(): ArrayList<PlayScreenMenuItem> {
        // Each setting opens its own dialog fragment on the activity's fragment manager and writes
        // the chosen value back to the service.
        val ret = ArrayList(Arrays.asList(

                PlayScreenMenuItem("Brightness control",
                        object : PlayScreenMenuItem.OnClick {
                            override fun onClick(item: PlayScreenMenuItem) {
                                mService?.also { service ->
                                    DialogSetBrightness.newInstance(service.isDefBrightness,
                                            object : SuccessCallback<Boolean> {
                                                override fun success(useDefData: Boolean) {
                                                    service.useDefBrightness(useDefData)
                                                }
                                            })
                                            .show(activity!!.fragmentManager, null)
                                }
                            }
                        }),
                PlayScreenMenuItem("Power screen save control",
                        object : PlayScreenMenuItem.OnClick {
                            override fun onClick(item: PlayScreenMenuItem) {
                                mService?.also { service ->
                                    DialogSetPowerMode.newInstance(service.getPowerMode(),
                                            object : SuccessCallback<Int> {
                                                override fun success(mode: Int?) {
                                                    service.setPowerMode(mode!!)
                                                }
                                            })
                                            .show(activity!!.fragmentManager, null)
                                }
                            }
                        })))

        return ret
    }

    /**
     * Builds the menu in a fixed order: the optional eject principle item, the optional
     * switch-to-online item, the offline group, connection details, the optional dealer group and
     * settings.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val playScreenMenuView = inflateDialogLayout()
        val playScreenMenuActions = playScreenMenuView.findViewById<RecyclerView>(R.id.play_screen_menu_actions)
        val list = ArrayList<PlayScreenMenuItem>()

        // modeInfo must be assigned before the first updateModeInfo call, which otherwise returns
        // without writing anything.
        modeInfo = playScreenMenuView.findViewById<TextView>(R.id.tv_mode_info)
        updateModeInfo()

        // The eject principle item and the dealer group are only added in the dealer version of
        // the app.
        if (AppConfig.isDealerVersion) {
            list.add(PlayScreenMenuItem("Round Eject Card Principle",
                    object : PlayScreenMenuItem.OnClick {
                        override fun onClick(item: PlayScreenMenuItem) {
                            mService?.also { service ->
                                service.gameController?.also { gameController ->
                                    gameController.currentGame?.also { game ->
                                        var title = "Round Eject Card Principle"
                                        var infoText = ""
                                        // Only when offline control is allowed and offline or
                                        // batch mode is active is the offline server's eject
                                        // setting reported, and the title then gets " (Offline)".
                                        // For example, a manual eject on an OfflineGameServer
                                        // shows "Round card eject option are set to manually".
                                        if ((service.isAllowedOfflineControl) && (service.isOfflineMode || service.isBatchModeEnabled)) {
                                            // When the game server is not an OfflineGameServer the
                                            // cast gives null, and the game's own eject method is
                                            // shown instead.
                                            val _service = service.gameServer as? OfflineGameServer
                                            if (_service != null) {
                                                infoText = if (_service.isSetEjectOption) {
                                                    if (_service.isManualEject)
                                                        "Round card eject option are set to manually"
                                                    else
                                                        "Round card eject option are set to automatically"
                                                } else
                                                    "Card eject option are not set"
                                            } else {
                                                infoText = EjectCardMethod.toString(game.getEjectCardMethod())
                                            }
                                            title += " (Offline)"
                                        } else {
                                            infoText = EjectCardMethod.toString(game.getEjectCardMethod())
                                        }
                                        // Shown with a duration of 0, while the other popups in
                                        // this menu pass 5000 or 15000.
                                        service.showGamePopUp(title, infoText, 0, null)
                                    }
                                }
                            }
                        }
                    })
            )
        }

        // Switch to On-line
        mService!!.also { service ->
            if (service.isBatchModeEnabled) { // Manually stop batch mode
                // Offered only while manual batch mode is on, and it goes online through
                // goToOnline with an empty follow-up.
                list.add(
                        PlayScreenMenuItem("Switch from manual Off-line to On/Off-line",
                                object : PlayScreenMenuItem.OnClick {
                                    override fun onClick(item: PlayScreenMenuItem) {
                                        goToOnline { }
                                    }
                                }))
            }
        }

        // Swiss rules
        if (!mService!!.gameController.isSwiss) {
            // For Swiss games the whole offline group is left out, so its actions and its
            // conditional eject item are not offered.
            list.add(
                    PlayScreenMenuItem("Off-line Menu items", buildOfflineGroup()))
        }

        // Connection details
        list.add(
                PlayScreenMenuItem("Connection Details", buildConnectionGroup()))

        // Dealer and dealer connection
        if (AppConfig.isDealerVersion) {
            list.add(
                    PlayScreenMenuItem("Dealer and dealer connection menu items", buildDealerGroup()))
        }

        //Settings
        list.add(
                PlayScreenMenuItem("Settings", buildSettings()))

        // The selection callback is empty, so items act only through their own OnClick handlers.
        adapter = PlayScreenMenuActionsAdapter(list,
                object : PlayScreenMenuActionsAdapter.ActionSelectedCallback {
                    override fun actionSelected(actionId: Int) {

                    }
                })
        // The RecyclerView lookup result is asserted non-null here, so the layout must contain the
        // play_screen_menu_actions view.
        playScreenMenuActions!!.layoutManager = LinearLayoutManager(activity)
        playScreenMenuActions.adapter = adapter

        // Lock PlayScreenMenuDialog
        this.setCancelable(false)

        // Start 2s and 30s timers
        twoSecondTimer.start()
        // After 30 seconds dismiss runs on its own.
        dismissTimer.start()

        // Create dialog
        return utils.customizeDialogDivider(AlertDialog.Builder(activity)
                .setView(playScreenMenuView)
                .setCancelable(false)
                .setNeutralButton("Return", object : DialogInterface.OnClickListener {
                    // Return closes through the overridden dismiss so the timers stop and the
                    // callback runs.
                    override fun onClick(dialogInterface: DialogInterface, i: Int) {
                        dismiss()
                    }
                })
                .create())
    }

    /**
     * Inflated with a null parent because AlertDialog.setView attaches the view itself.
     */
    private fun inflateDialogLayout(): View {
        return LayoutInflater.from(activity)
                .inflate(R.layout.dialog_play_screen_menu, null, false)
    }

    /**
     * Returns "Unavailable" when no service is set. With a service present, a null log summary
     * throws at the !! assertion.
     */
    private fun logDataInfo(): String {
        return mService?.let {
            it.logDataInfo!!
        } ?: "Unavailable"
    }

    /**
     * Both timers are cancelled before super.dismiss, so neither can fire against a closed dialog.
     * The callback receives null on every dismiss call, including the one from the timer.
     */
    override fun dismiss() {
        twoSecondTimer.cancel()
        dismissTimer.cancel()

        if (mCallback != null) {
            mCallback!!.success(null)
        }

        super.dismiss()
    }

    /**
     * Cancels the timers again so they also stop when the fragment is destroyed without going
     * through dismiss.
     */
    override fun onDestroy() {
        twoSecondTimer.cancel()
        dismissTimer.cancel()
        super.onDestroy()
    }

    companion object {

        @JvmStatic
        fun newInstance(service: SpinnerService?, callback: SuccessCallback<Void>?): PlayScreenMenuDialog {
            val d = PlayScreenMenuDialog()
            mService = service
            mCallback = callback

            return d
        }

        /**
         * Either value may be null. onCreateDialog asserts the service with !!, while the click
         * handlers check it with ?. before use.
         */
        private var mService: SpinnerService? = null

        /**
         * Called with null from dismiss to tell the caller the menu has closed.
         */
        private var mCallback: SuccessCallback<Void>? = null
    }
}
