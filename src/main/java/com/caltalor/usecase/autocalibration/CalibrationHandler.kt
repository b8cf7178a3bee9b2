/*
 * Declares the notifications a user interface receives as a dealer calibration moves from being
 * requested to completion or failure.
 */
package com.caltalor.usecase.autocalibration

interface CalibrationHandler {

    fun calibrationStarted();

    fun calibrationNeeded();

    fun calibrationError();

    fun calibrationDone();

    fun dealerCalibrated();

    fun calibrationProgressChanged(progress: Int);

}
