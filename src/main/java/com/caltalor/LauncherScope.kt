/*
 * Runs Runnables as fire-and-forget coroutines in GlobalScope, either immediately or after a
 * delay, on the default or main dispatcher. No Job is returned, so callers cannot cancel them.
 */
package com.caltalor

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

object LauncherScope {
    fun delay(msec: Long, runnable: Runnable) {
        GlobalScope.launch {
            kotlinx.coroutines.delay(msec)
            runnable.run()
        }
    }

    fun launch(runnable: Runnable) {
        GlobalScope.launch {
            runnable.run()
        }
    }

    fun launchOnMain(runnable: Runnable) {
        GlobalScope.launch(Dispatchers.Main) {
            runnable.run()
        }
    }

    /**
     * The wait happens off the main thread; only the runnable itself is posted to
     * Dispatchers.Main.
     */
    fun delayThenRunOnMain(msec: Long, runnable: Runnable) {
        GlobalScope.launch {
            delay(msec)
            GlobalScope.launch(Dispatchers.Main) {
                runnable.run()
            }
        }
    }
}
