/*
 * Reads one batch of sensor data from the dealer by index and reports it asynchronously through
 * callbacks.
 */
package com.caltalor.usecase.during_game_calibration

import com.caltalor.usecase.during_game_calibration.entities.DealerSensorDataResponse

interface GetDealerSensorDataInteractor {
    fun getBatch(batchNumber:Int,successCallback: SuccessCallback<DealerSensorDataResponse>, errorCallback: ErrorCallback)
}
