/*
 * Calls enterBootLoaderImpl with the timeout and core flag, then hands the status to
 * EnterBootLoaderDoneLambda.
 */
package com.caltalor

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class EnterBootLoaderLambda(val controller: DealerTargetController, val timeout: Int, val isCore: Boolean) {
    suspend fun run() {
        val packetstatus = controller.enterBootLoaderImpl(timeout, isCore)
        // Launched in GlobalScope, so run returns without waiting for the done callback.
        GlobalScope.launch(Dispatchers.Main) { EnterBootLoaderDoneLambda(packetstatus, this@EnterBootLoaderLambda).run() }
    }
}
