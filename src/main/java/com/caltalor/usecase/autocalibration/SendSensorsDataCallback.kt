/*
 * Receives the result of one sensor-batch upload, including the server's flag for whether
 * coefficients should be set.
 */
package com.caltalor.usecase.autocalibration

interface SendSensorsDataCallback {
    fun onSent(shouldCoeffsBeSet: Boolean)
}
