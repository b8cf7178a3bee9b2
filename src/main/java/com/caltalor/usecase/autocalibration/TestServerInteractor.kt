/*
 * Answers every server call at once with fixed values. Used with FirstStartCalibrationUseCase, it
 * makes doAutoCalibration take the new-dealer branch, calibration always counts as needed, and
 * factor uploads always succeed.
 */
package com.caltalor.usecase.autocalibration

import com.caltalor.SpinnerApp.server.DealerCalibrationFactorResponse
import com.caltalor.usecase.during_game_calibration.ErrorCallback
import com.caltalor.usecase.during_game_calibration.SuccessCallback
import com.caltalor.usecase.during_game_calibration.entities.DealerSensorDataResponse

class TestServerInteractor: ServerInteractor {
    override fun checkIfDealerNew(callback: SuccessCallback<CheckIfDealerNew>) {
        // The values are isNew = true and areThereCoeffs = false, so the caller resets the spinner
        // instead of uploading coefficients.
        callback.success(CheckIfDealerNew(true, false))
    }

    override fun checkIfCalibrationNeeded(callback: (Boolean) -> Unit) {
        callback(true)
    }

    override fun sendCalibrationFactor(
        factor: DealerCalibrationFactorResponse,
        callback: SuccessCallback<Boolean>,
        error: ErrorCallback
    ) {
        // The error callback is never invoked, so failure paths cannot be exercised with this
        // class.
        callback.success(true)
    }

    override fun sendBatchOfSensorData(
        dealerId: String,
        groupNum: Int,
        isNew: Boolean,
        sensorData: List<DealerSensorDataResponse.DealerSensorData>,
        sendSensorsDataCallback: SendSensorsDataCallback
    ) {
        // onSent is called synchronously, so the use case's next batch request runs inside this
        // call until all four batches are done.
        sendSensorsDataCallback.onSent(false)
    }


}
