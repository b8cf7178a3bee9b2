/*
 * Declares a dealer calibration that reports progress, failure and success through three
 * callbacks.
 */
package com.caltalor.usecase.autocalibration

interface CalibrableDealer {
    fun calibrate(listener: (progress: Int) -> Unit, errorCallback: () -> Unit, okCallback: () -> Unit)
}
