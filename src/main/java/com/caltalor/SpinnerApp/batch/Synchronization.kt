/*
 * Runs a board synchronization for the service's current game through a newly built offline game
 * server, either quietly or behind a wait dialog. The two shorter entry points fill in defaults
 * and then fall through to the progress variant. That variant saves the previous board's state as
 * JSON, adds any cached manual offline flag, and passes both to the server. On completion, the
 * shared callbackIsIn listener is notified before the caller's callback. Progress updates reach
 * the dialog only outside quiet mode.
 */
package com.caltalor.SpinnerApp.batch

import android.app.FragmentManager
import android.content.Context
import com.caltalor.SpinnerApp.SpinnerService
import com.caltalor.SpinnerApp.cache.CacheCodes
import com.caltalor.SpinnerApp.cache.CacheController
import com.caltalor.SpinnerApp.dialog.GameDialogs
import com.caltalor.common_callbacks.SuccessCallback
import org.json.JSONException
import org.json.JSONObject

object Synchronization {
    // Additional listener notified when a synchronization finishes
    var callbackIsIn: SuccessCallback<Boolean>? = null

    fun synchronizeBoards(fragment: FragmentManager?, service: SpinnerService?,
                          callback: SuccessCallback<Boolean>?, ignoreQuiet: Boolean, onlySetData: Boolean) {

        // With a null service nothing runs and neither callback is ever invoked.
        service?.let {
            val session = it.GetSessionSelection()
            val table = it.GetTableSelection()
            synchronizeBoards(fragment, service, session, table, callback, ignoreQuiet, onlySetData)
        }
    }

    fun synchronizeBoards(fragment: FragmentManager?, service: SpinnerService?,
                          session: String, table: String,
                          callback: SuccessCallback<Boolean>?, ignoreQuiet: Boolean, onlySetData: Boolean) {
        synchronizeBoardsWithProgress(fragment, service, session, table, callback, ignoreQuiet, onlySetData, null)
    }

    fun synchronizeBoardsWithProgress(fragment: FragmentManager?, service: SpinnerService?,
                                      session: String, table: String,
                                      callback: SuccessCallback<Boolean>?, ignoreQuiet: Boolean, onlySetData: Boolean,
                                      progress: SuccessCallback<OfflineGameServer.SyncInfo>?
    ) {

        service?.let {
            val gControl = it.GetGameController()

            val game = gControl.getCurrentGame()
            val prevBoard = game.getPreviousBoardStruct()
            var preInfo = JSONObject()
            // preInfo is replaced by the returned object, which also carries the table ID, so the
            // OfflineManual flag below lands in this new object.
            preInfo = game.TableIDToJSON(prevBoard.GetBoardStateJSON(preInfo, false, false))

            // The service must also be a Context, and the controller's game server must be
            // non-null, or this line throws.
            val gameServer = OfflineGameServer(service as Context, gControl.getGameServer()!!.getServerUrl())
            gameServer.newGame(game)
            gameServer.setName(gControl.getGameServer()!!.getName())
            gameServer.createCache(0, session, table, null, onlySetData)

            val dig = GameDialogs.WaitDialogSync.newInstance()

            // Carry over the manual offline flag of the cached board
            try {
                // Cached boards are keyed by the board number as a string; a JSONException here
                // just leaves preInfo without the flag.
                val cachedBoard = CacheController.get(CacheCodes.PlayedBoards).get(prevBoard.GetBoardNum().toString())
                if (cachedBoard != null && cachedBoard.has("OfflineManual")) {
                    preInfo.put("OfflineManual", cachedBoard.getBoolean("OfflineManual"))
                }
            } catch (e: JSONException) {
                /* Ignored */
            }

            // Quiet mode needs both the service setting and no override; with useQuiet true and
            // ignoreQuiet true, the dialog is shown.
            val usingQuiet = it.useQuiet() && !ignoreQuiet
            // Using quiet, start checking the sync state
            if (usingQuiet) {
                it.startCheckSync()
            }
            // We are not using quiet mode, then show loading
            else if (fragment != null) {
                dig.show(fragment, "wait")
            }

            // The first argument is false only in quiet mode with a game not fully played, for
            // example quiet sync of a partly played game.
            gameServer.synchronize(!usingQuiet || gameServer.isGameFullyPlayed(), preInfo, { b: Boolean? ->
                if (usingQuiet) {
                    // Switching online off happens only when the controller's server is an offline
                    // server.
                    if (gControl.gameServer is OfflineGameServer) {
                        it.useOnline(false)
                    }
                }
                // Quiet is not used, then just dismiss old loading
                else {
                    // Failures while dismissing the dialog are swallowed so both callbacks below
                    // still run.
                    try {
                        if (fragment != null) {
                            dig.dismiss()
                        }
                    }
                    // Just ignore issues
                    catch (t: Throwable) { }
                }
                callbackIsIn?.success(b)
                // Invoke callback
                callback?.success(b)

            }, { syncInfo: OfflineGameServer.SyncInfo? ->
                // Only update loading info if we are not in quiet mode
                if (!usingQuiet) {
                    val tName = game.GetName()
                    val tNum = game.getTableNum()
                    // Outside quiet mode syncInfo must be non-null; in quiet mode it goes to
                    // progress unchecked.
                    dig.setProgress("Tournament: $tName<br>Table: T$tNum<br>${game.getTableName()}",
                        syncInfo!!.progress, syncInfo.total, syncInfo.board)
                }
                // Invoke callback
                progress?.success(syncInfo)
            })
        }
    }
}
