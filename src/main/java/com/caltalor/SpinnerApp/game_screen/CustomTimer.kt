/*
 * Wraps java.util.Timer so the repeating schedule overload starts only once, ignoring further
 * calls until cancel clears the running flag.
 */
package com.caltalor.SpinnerApp.game_screen

import java.util.Timer
import java.util.TimerTask

class CustomTimer : Timer() {
    var isRunning = false
        private set

    override fun schedule(task: TimerTask?, delay: Long, period: Long) {
        if (isRunning) {
            return
        }
        super.schedule(task, delay, period)
        isRunning = true
    }

    override fun cancel() {
        super.cancel()
        isRunning = false
    }

}
