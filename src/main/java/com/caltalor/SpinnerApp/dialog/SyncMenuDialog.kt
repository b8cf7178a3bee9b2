/*
 * Shows how many boards for the current server are cached but not yet synchronised, and offers
 * actions on them: adjust offline sensitivity, view results, synchronise now, and, when the
 * service reports played boards, back up or delete them. The service comes from the companion's
 * static mService, which newInstance sets. It must be set before the dialog is built, because
 * onCreateDialog dereferences it with !!. onCreateDialog inflates the layout and fills the info
 * text through showSyncInfo, which also stores the loaded tours for the sync action, then builds
 * the action list for the RecyclerView. Cache work goes through CacheController callbacks, and the
 * UI reactions to those callbacks are posted to the main thread.
 */
package com.caltalor.SpinnerApp.dialog

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView

import com.caltalor.LauncherScope
import com.caltalor.SpinnerApp.R
import com.caltalor.SpinnerApp.SpinnerService
import com.caltalor.SpinnerApp.SpinnerServiceConnection
import com.caltalor.SpinnerApp.SyncMenuActionsAdapter
import com.caltalor.SpinnerApp.SyncMenuItem
import com.caltalor.SpinnerApp.cache.CacheController
import com.caltalor.common_callbacks.SuccessCallback
import com.caltalor.logging.Logger
import com.caltalor.utilities.ToastHelper
import com.caltalor.utilities.utils

import kotlin.collections.ArrayDeque

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import org.json.JSONObject

class SyncMenuDialog : DialogFragment() {

    private var mActivity: Activity? = null
    /**
     * Info label found in onCreateDialog; showSyncInfo writes to it only when it is non-null.
     */
    private var text: TextView?=null
    private var adapter: SyncMenuActionsAdapter? = null
    /**
     * Bound to the service in onCreate, before the dialog view exists.
     */
    private val connection = SpinnerServiceConnection()
    /**
     * Empty until the first showSyncInfo load completes, then replaced by each later load;
     * "Synchronise now" passes whatever it holds at click time.
     */
    var tours = ArrayDeque<JSONObject>()

    // Shortens the string to fit into count characters, ending with "..."
    private fun cutString(string: String, count: Int): String {
        // A string longer than count - 3 keeps its first count - 3 characters plus "...". For
        // example, count 33 and a 40-character name give 30 characters plus "...", 33 in all. A
        // count below 3 would make substring throw.
        var res = string
        if (string.length > count - 3) {
            res = string.substring(0, count - 3) + "..."
        }
        return res
    }

    /**
     * Does nothing when mService is null. Otherwise it loads every cached tour for the service's
     * serverName and rebuilds the label from that list. It runs when the dialog is created and
     * again after a successful sync.
     */
    internal fun showSyncInfo() {
        mService?.run {
            CacheController.loadAll(serverName) {
                var count = 0
                it.run {
                    forEach {
                        try {
                            // A missing "Boards" counts as 0, so tours holding 2, none and 3
                            // boards give count 5.
                            count += it.optInt("Boards", 0)
                        } catch (e: Throwable) {
                        }
                    }
                }
                var last_tour = ""
                try {
                    if (it.isNotEmpty()) {
                        it.last()?.run {
                            // Builds "name, table, last modified" from the last tour in the list,
                            // with the name shortened to 33 characters; a failure here is logged
                            // and the label is shown without this line.
                            last_tour = cutString(optString("Name", ""), 33) + ", "
                            last_tour += optString("Table") + ", "
                            last_tour += optString("LastModified")
                        }
                    }
                } catch (t: Throwable) {
                    Logger.crash(t)
                }

                // A positive count is shown bold in red, with the last-tour line in small text;
                // zero shows the plain message without details.
                if (count > 0) {
                    text?.run {
                        this.text = Html.fromHtml("Please notice this table have <b><font color=#FF0000>$count</font></b> not yet synchronised boards<br><small>$last_tour</small>")
                    }
                } else {
                    text?.run {
                        this.text = Html.fromHtml("Please notice this table does not have any not synchronised boards")
                    }
                }
                // Stored so that "Synchronise now" sends the same tours that the label describes.
                tours = it
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        connection.BindService(context)
        connection.SetChangeCallBack(object : SpinnerServiceConnection.ChangeCallback {
            override fun OnConnectionChange() {
                connection.IsServiceConnected()
            }
        })
        super.onCreate(savedInstanceState)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val rootView = inflateDialogLayout()
        text = rootView.findViewById(R.id.tv_sync_menu_info)
        showSyncInfo()
        val recyclerView = rootView.findViewById<RecyclerView>(R.id.sync_menu_actions)
        val list = arrayListOf<SyncMenuItem>()
        // The menu closes before the adjust dialog opens; that dialog is hosted by this fragment's
        // activity.
        list.add(SyncMenuItem("Adjust offline sensitivity", object : SyncMenuItem.OnClick {
            override fun onClick(item: SyncMenuItem) {
                dismiss()
                mService?.run {
                    showAdjustOfflineDialog(this@SyncMenuDialog.activity)
                }
            }
        }))
        list.add(SyncMenuItem("View results / sync status", object : SyncMenuItem.OnClick {
            override fun onClick(item: SyncMenuItem) {
                mService?.run {
                    try {
                        // Loads results for the service's selected table. The callback may run off
                        // the main thread, so the results dialog is created and shown through
                        // launchOnMain, after this menu is dismissed. An exception thrown while
                        // starting the load is caught, and nothing is shown.
                        CacheController.loadResultsForView(serverName, GetTableSelection()) { table, scoreType, results ->
                            LauncherScope.launchOnMain {
                                val dialog = SyncBoardResultsDialog(this@SyncMenuDialog.activity, false, table, scoreType, results)
                                this@SyncMenuDialog.dismiss()
                                dialog.show()
                            }
                        }
                    } catch (e: Throwable) {
                    }
                }

            }
        }))
        list.add(SyncMenuItem("Synchronise now", object : SyncMenuItem.OnClick {
            override fun onClick(item: SyncMenuItem) {
                this@SyncMenuDialog.dismiss()
                mService?.run {
                    // activity!! throws if the fragment is detached at click time. On success the
                    // label is reloaded and the returned message is shown as a toast through the
                    // service context.
                    syncAllNow(tours, this@SyncMenuDialog.activity!!.fragmentManager, object : SuccessCallback<String> {
                        override fun success(message: String?) {
                            this@SyncMenuDialog.showSyncInfo()
                            ToastHelper.showLong(this@run, message)
                        }
                    })
                }
            }
        }))
        // Throws if newInstance was never called, because mService is only set there.
        val spinnerService = mService!!
        // Backup and delete appear only when the service reports played boards; otherwise the list
        // holds three actions.
        if (spinnerService.hasPlayedBoards()) {
            list.add(SyncMenuItem("Backup list of not synced boards for selected game", object : SyncMenuItem.OnClick {
                override fun onClick(item: SyncMenuItem) {
                    dismiss()
                    mService?.run {
                        try {
                            // The wait dialog stays up until the backup callback dismisses it on
                            // the main thread.
                            val dialog = WaitDialog.newInstance("Creating backup", "Please wait...", false)
                            dialog.show(this@SyncMenuDialog.fragmentManager, null)
                            CacheController.createBakupOfCache(serverName, GetSessionSelection(), GetTableSelection()) { savedFile ->
                                LauncherScope.launchOnMain {
                                    try {
                                        dialog.dismiss()
                                        // A null file is treated as a failed backup; otherwise the
                                        // toast names the saved file.
                                        if (savedFile == null) {
                                            ToastHelper.showLong(this@run, "Failed to create backup")
                                        } else {
                                            ToastHelper.showLong(this@run, "File \"${savedFile.name}\" saved to \"Downloads\" directory")
                                        }
                                    } catch (e: Throwable) {

                                    }
                                }
                            }
                        } catch (e: Throwable) {

                        }
                    }
                }
            }))
            list.add(SyncMenuItem("Delete any not synced boards for the selected game", object : SyncMenuItem.OnClick {
                override fun onClick(item: SyncMenuItem) {
                    mService?.run {
                        // Deletion needs two "Yes" answers. The first names the tournament and its
                        // info string, the second is posted to the main thread and carries an
                        // empty message, and both have cancelling turned off.
                        CustomDialogBuilder(this@SyncMenuDialog.context)
                                .setIcon(R.drawable.ic_launcher_dark)
                                .setTitle("Are you sure?")
                                .setMessage("You will delete all played boards of \"${selectedTournamentName}${GetInfoString()}\"")
                                .setNegativeButton("No", null)
                                .setPositiveButton("Yes", DialogInterface.OnClickListener { _, _ ->
                                    // A second confirmation is asked before the boards are removed
                                    GlobalScope.launch(Dispatchers.Main) {
                                        CustomDialogBuilder(this@SyncMenuDialog.context)
                                                .setIcon(R.drawable.ic_launcher_dark)
                                                .setTitle("Are you sure?")
                                                .setMessage("")
                                                .setNegativeButton("No", null)
                                                .setPositiveButton("Yes", DialogInterface.OnClickListener({ _, _ ->
                                                    dismiss()
                                                    // Removal is limited to the server and the currently
                                                    // selected session and table; the success toast
                                                    // follows this call directly.
                                                    CacheController.removeAllFor(serverName, GetSessionSelection(), GetTableSelection())
                                                    ToastHelper.showLong(this@run, "Boards have been successfully removed")
                                                }))
                                                .setCancelable(false)
                                                .show()
                                    }
                                })
                                .setCancelable(false)
                                .show()
                    }
                }
            }))
        }
        // Each item's own OnClick holds its behaviour.
        adapter = SyncMenuActionsAdapter(list, object : SyncMenuActionsAdapter.ActionSelectedCallback {
            override fun actionSelected(action: Int) {

            }
        })
        recyclerView.layoutManager = LinearLayoutManager(activity)
        recyclerView.adapter = adapter

        // Back press and outside taps do not close the menu; only the go-back button or an action
        // that calls dismiss does.
        isCancelable = false
        rootView.findViewById<View>(R.id.bt_sync_menu_go_back).setOnClickListener {
            dismiss()
        }
        // The AlertDialog wraps the inflated view and is passed through customizeDialogDivider
        // before being returned; activity!! requires the fragment to be attached.
        return utils.customizeDialogDivider(this.activity!!.let { it ->

            AlertDialog.Builder(it)
                    .setView(rootView)
                    .setCancelable(false)
                    .create()
        })
    }

    /**
     * Inflated without a parent because the AlertDialog supplies the container through setView.
     */
    private fun inflateDialogLayout(): View {
        val rootView = LayoutInflater.from(activity)
                .inflate(R.layout.dialog_sync_menu_boards, null, false)
        return rootView
    }

    companion object {

        /**
         * A single static field shared by every instance, exposed as a plain Java field.
         */
        @JvmField
        var mService: SpinnerService? = null

        @JvmStatic
        fun newInstance(service: SpinnerService, activity: Activity): SyncMenuDialog {
            // Assigned statically, so the most recent newInstance call decides the service that
            // every SyncMenuDialog uses.
            mService = service
            val fragment = SyncMenuDialog()
            fragment.mActivity = activity
            return fragment
        }
    }
}
