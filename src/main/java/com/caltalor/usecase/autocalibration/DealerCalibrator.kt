/*
 * Starts a calibration on a CalibrableDealer and forwards its start, progress, error and done
 * events to an optional state listener.
 */
package com.caltalor.usecase.autocalibration

class DealerCalibrator constructor(
        private val calibrableDealer: CalibrableDealer
) {

    fun calibrateDealer() {
        calibrationStateChangeListener?.onCalibrationStarted()

        // The listener is read when each event arrives rather than captured here, so replacing it
        // during a calibration redirects the events that follow.
        calibrableDealer.calibrate(
                { progress ->
                    calibrationStateChangeListener
                            ?.onCalibrationProgressChanged(progress.toShort()) },
                {
                    calibrationStateChangeListener
                            ?.onCalibrationError() },
                {
                    calibrationStateChangeListener
                            ?.onCalibrationDone() }
        )
    }

    /**
     * While this is null, every event is dropped; set it before calling calibrateDealer or the
     * start event is lost.
     */
    var calibrationStateChangeListener : CalibrationStateChangeListener? = null;

    interface CalibrationStateChangeListener {
        fun onCalibrationStarted()
        fun onCalibrationProgressChanged(progress: Short)
        fun onCalibrationDone()
        fun onCalibrationError()
    }
}
