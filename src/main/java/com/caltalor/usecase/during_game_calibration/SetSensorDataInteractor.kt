package com.caltalor.usecase.during_game_calibration

import com.caltalor.usecase.during_game_calibration.entities.DealerCalibrationData

/**
 * Contract for applying dealer calibration data to the spinner, reporting the outcome through
 * callbacks.
 */
interface SetSensorDataInteractor {
    fun setSensorsData(
        calibrationData: DealerCalibrationData,
        successCallback: SuccessCallback<Boolean>,
        errorCallback: ErrorCallback
    )
}
