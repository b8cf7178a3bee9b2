/*
 * Implements FirstStartCalibration with two empty methods, so neither call has any effect.
 */
package com.caltalor.usecase.autocalibration

class FirstStartCalibrationUseCaseStub: FirstStartCalibration {
    override fun calibrate() {
    }

    override fun doAutoCalibration() {
    }
}
