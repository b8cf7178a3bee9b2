/*
 * Runs calibration on the dealer taken from the spinner service and relays the dealing observer's
 * events to the caller's callbacks.
 */
package com.caltalor.usecase.autocalibration

import com.caltalor.SpinnerApp.Spinner
import com.caltalor.SpinnerApp.SpinnerServiceConnection
import com.caltalor.SpinnerApp.observer.DealingObserver

class CalibrableDealerImpl constructor(
        spConnection: SpinnerServiceConnection
) : CalibrableDealer {

    /**
     * The service and dealer are looked up once, at construction; if either is null, calibrate
     * neither subscribes nor starts, and no callback ever fires.
     */
    private var service = spConnection.GetService()
    private var spinner : Spinner? = service?.GetGameController()?.dealer

    override fun calibrate(listener: (progress: Int) -> Unit, errorCallback: () -> Unit, okCallback: () -> Unit) {
        spinner?.subscribeOnDealingProgressChanges(object : DealingObserver {
            override fun error() {
                errorCallback()
                spinner?.unsubscribeFromDealingProgressChanges(this)
            }

            override fun ok() {
                okCallback()
            }

            override fun changed(progress: Int, calibType: Short) {
                listener(progress)

                // Stop listening once the last expected step for this calibration type is reported
                if (progress == if(calibType == 3.toShort()) 4 else 52) {
                    // For example, with calibType 3 listening ends when progress reaches 4, and
                    // with any other type it ends at 52.
                    spinner?.unsubscribeFromDealingProgressChanges(this)
                }
            }
        })

        // The observer is registered before Calib is called, so reports emitted once calibration
        // starts already reach it.
        spinner?.Calib(1.toByte())
    }
}
