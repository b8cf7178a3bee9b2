/*
 * Asks the SpinnerService for a dealer's recalculated calibration values and copies the service
 * result into a DealerCalibrationData for the success callback. Service errors reach the caller's
 * error callback unchanged.
 */
package com.caltalor.usecase.during_game_calibration

import com.caltalor.SpinnerApp.SpinnerService
import com.caltalor.usecase.during_game_calibration.entities.DealerCalibrationData

class GetRecalculatedSensorDataInteractorImpl(
    private val service: SpinnerService
) : GetRecalculatedSensorDataInteractor {
    override fun getData(
        dealerId: String,
        successCallback: SuccessCallback<DealerCalibrationData>,
        errorCallback: ErrorCallback
    ) {
        // Adapts the use-case ErrorCallback to the common_callbacks type the service expects and
        // passes the throwable through.
        val errorClb = com.caltalor.common_callbacks.ErrorCallback { errorCallback.error(it) }
        service.getRecalculatedValues(
            dealerId,
            com.caltalor.common_callbacks.SuccessCallback {
               // Arguments are positional: better fills betterCoefficientsPercent and isApprove
               // fills isApproveNeeded.
               val data = DealerCalibrationData(
                   it.dealerId,
                   it.threshold,
                   it.sensorAdjust,
                   it.better,
                   it.isApprove
               )
                successCallback.success(data)
            },
            errorClb
        )
    }
}
