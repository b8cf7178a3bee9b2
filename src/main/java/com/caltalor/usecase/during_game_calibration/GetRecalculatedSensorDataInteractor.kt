/*
 * Fetches recalculated calibration data for one dealer by its id and returns it through callbacks.
 */
package com.caltalor.usecase.during_game_calibration

import com.caltalor.usecase.during_game_calibration.entities.DealerCalibrationData

interface GetRecalculatedSensorDataInteractor {
    fun getData(dealerId: String, successCallback: SuccessCallback<DealerCalibrationData>, errorCallback: ErrorCallback)
}
