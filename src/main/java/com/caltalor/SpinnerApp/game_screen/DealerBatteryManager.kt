/*
 * On each dealer status update, if the spinner is connected and the battery reads 1 to 10 while
 * not charging, passes that level to the callback after a 10,000 ms LauncherScope delay.
 */
package com.caltalor.SpinnerApp.game_screen

import com.caltalor.LauncherScope
import com.caltalor.SpinnerApp.SpinnerInfo
import com.caltalor.SpinnerApp.entities.AppStatus

class DealerBatteryManager(
    private val callback: (batteryLevel: Int) -> Unit) {
    fun processDealerInfoChanged(appStatus: AppStatus, spinnerInfo: SpinnerInfo) {
        if (spinnerInfo.IsConnected() && appStatus.BatteryLevel <= 10 && appStatus.BatteryLevel > 0 && !appStatus.BatteryCharging) {
            LauncherScope.delayThenRunOnMain(10 * 1000L) {
                callback(appStatus.BatteryLevel)
            }
        }
    }
}
