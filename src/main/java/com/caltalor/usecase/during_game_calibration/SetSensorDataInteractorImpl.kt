/*
 * Applies dealer calibration data through the Spinner. It wraps the use-case callbacks in the
 * common_callbacks types that Spinner.setCalibrationData takes.
 */
package com.caltalor.usecase.during_game_calibration

import com.caltalor.SpinnerApp.Spinner
import com.caltalor.usecase.during_game_calibration.entities.DealerCalibrationData

class SetSensorDataInteractorImpl(
    val spinner: Spinner
) : SetSensorDataInteractor {
    override fun setSensorsData(
        calibrationData: DealerCalibrationData,
        successCallback: SuccessCallback<Boolean>,
        errorCallback: ErrorCallback
    ) {

        spinner.setCalibrationData(
            calibrationData,
            com.caltalor.common_callbacks.SuccessCallback<Boolean> {
                successCallback.success(it)
            },
            object : com.caltalor.common_callbacks.ErrorCallback {
                // The incoming throwable is discarded, so callers only ever receive this
                // fixed-message Throwable.
                override fun error(e: Throwable?) {
                    errorCallback.error(Throwable("Couldn't set calibration data"))
                }
            }
        )
    }
}
