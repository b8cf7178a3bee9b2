/*
 * Declares the server operations used by the first-start calibration flow. Every result comes back
 * through a callback rather than as a return value, so implementations may answer synchronously or
 * later.
 */
package com.caltalor.usecase.autocalibration

import com.caltalor.SpinnerApp.server.DealerCalibrationFactorResponse
import com.caltalor.usecase.during_game_calibration.ErrorCallback
import com.caltalor.usecase.during_game_calibration.SuccessCallback
import com.caltalor.usecase.during_game_calibration.entities.DealerSensorDataResponse

interface ServerInteractor {
    fun checkIfDealerNew(callback: SuccessCallback<CheckIfDealerNew>)
    fun checkIfCalibrationNeeded(callback: (Boolean) -> Unit)
    /**
     * groupNum is the zero-based batch index, and isNew is passed through unchanged from the
     * caller.
     */
    fun sendBatchOfSensorData(dealerId: String, groupNum: Int, isNew: Boolean, sensorData: List<DealerSensorDataResponse.DealerSensorData>, sendSensorsDataCallback: SendSensorsDataCallback)
    fun sendCalibrationFactor(factor: DealerCalibrationFactorResponse, callback: SuccessCallback<Boolean>, error: ErrorCallback)
}
