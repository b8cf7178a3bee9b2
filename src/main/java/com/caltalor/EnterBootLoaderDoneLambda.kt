/*
 * Runs on the Main dispatcher: passes the boot-loader entry status to mCallback, if set, then
 * calls BusyDone(true).
 */
package com.caltalor

class EnterBootLoaderDoneLambda(val packetStatus: DealerTargetController.packetstatus, val outer: EnterBootLoaderLambda) {
    fun run() {
        outer.controller.mCallback?.onEnterBootloaderDone(packetStatus)
        outer.controller.BusyDone(true)
    }
}
