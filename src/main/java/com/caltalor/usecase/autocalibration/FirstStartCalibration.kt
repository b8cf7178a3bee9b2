/*
 * Declares two calibration entry points, doAutoCalibration and calibrate, with no implementation.
 */
package com.caltalor.usecase.autocalibration

interface FirstStartCalibration {
    fun doAutoCalibration();
    fun calibrate();
}
