/*
 * Holds an in-memory list of observers and sends each calibration event to all of them, in
 * subscription order, on the caller's thread.
 */
package com.caltalor.SpinnerApp.observer

class DealerCalibrationObservable : CalibrationObservable {

    /**
     * Duplicates are allowed: subscribing twice delivers every event twice, and unsubscribe
     * removes only the first match.
     */
    private val subscribers: MutableList<DealingObserver> = mutableListOf()

    override fun subscribe(observer: DealingObserver) {
        subscribers.add(observer)
    }

    override fun unsubscribe(observer: DealingObserver) {
        subscribers.remove(observer)
    }

    override fun notify(dealProgress: Int, calibType: Short) {
        subscribers.forEach { it.changed(dealProgress, calibType) }
    }

    override fun notifyCalibFail() {
        subscribers.forEach { it.error() }
    }

    override fun notifyCalibOK() {
        subscribers.forEach { it.ok() }
    }
}
