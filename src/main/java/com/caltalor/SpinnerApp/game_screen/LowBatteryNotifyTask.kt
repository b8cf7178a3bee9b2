/*
 * Timer task that, each time it runs, posts the last level given to setBatteryLevel (0 until set)
 * to the callback through a Handler bound to the constructing thread's looper.
 */
package com.caltalor.SpinnerApp.game_screen

import android.os.Handler

import java.util.TimerTask

class LowBatteryNotifyTask(
    private val callback: (batteryLevel: Int) -> Unit) : TimerTask() {

    private val handler = Handler()
    private var batteryLevel = 0

    override fun run() {
        handler.post {
            callback(batteryLevel)
        }
    }

    fun setBatteryLevel(batteryLevel: Int) {
        this.batteryLevel = batteryLevel
    }
}
