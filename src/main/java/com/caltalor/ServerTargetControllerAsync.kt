/*
 * Runs a target command on a background coroutine and hands its reply to a callback on the main
 * thread. isBusy allows only one command in flight at a time. After onReceiveReply, done() clears
 * the busy flag and then calls ready(), so a new command can be sent from inside ready().
 */
package com.caltalor

import android.os.Handler
import com.caltalor.logging.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class ServerTargetControllerAsync(com: TargetCom, callback: ResultCallback) :
    ServerTargetController(com) {
    private var mCallback: ResultCallback = callback
    private val mHandler = Handler()
    // Posted while a command is in flight and removed once its reply arrives
    private val mRunnable = Runnable { }
    private var wasTimeout = false
    var isBusy = false
    var cancel = false
    private var mWarningJob: Job? = null

    fun sendCommand(
        payload: ByteArray,
        commandPayload: ByteArray,
        timeout: Int,
        command: Int
    ): TargetCommandReply {
        // A call made while busy is refused at once with an OTHER status and an empty payload, and
        // nothing is sent.
        if (isBusy) {
            Logger.warn("TargetController is busy")
            return TargetCommandReply(packetstatus.OTHER, ByteArray(0), 0)
        }

        wasTimeout = false
            isBusy = true

            GlobalScope.launch {

                mHandler.postDelayed(mRunnable, 10000)

            super.TargetCommand(payload, timeout).also {
                // Deliver the reply on the main thread
                GlobalScope.launch(Dispatchers.Main) {
                    mHandler.removeCallbacks(mRunnable)
                    mCallback.onReceiveReply(it, command, false)
                    done()
                }
            }
        }
        // This returns before the command finishes, so the actual reply reaches the caller only
        // through onReceiveReply.
        return TargetCommandReply(packetstatus.OK, ByteArray(0), 0)
    }

    fun done() {
        cancel = false
        isBusy = false
        mCallback.ready()
    }

    interface ResultCallback {
        fun onReceiveReply(reply: TargetCommandReply, command: Int, wasTimeout: Boolean)
        fun ready()
    }

    companion object {
        var warningCallback: WarningCallback? = null
    }
}
