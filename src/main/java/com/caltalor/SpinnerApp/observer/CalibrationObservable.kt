/*
 * Contract for publishing calibration progress, failure and success events to DealingObserver
 * subscribers.
 */
package com.caltalor.SpinnerApp.observer

interface CalibrationObservable {
    fun subscribe(observer: DealingObserver)
    fun unsubscribe(observer: DealingObserver)
    fun notify(dealProgress: Int, calibType: Short)
    fun notifyCalibFail()
    fun notifyCalibOK()
}
