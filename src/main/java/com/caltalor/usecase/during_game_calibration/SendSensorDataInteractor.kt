/*
 * Contract for sending a group of card sensor readings, with a Boolean result delivered through
 * callbacks.
 */
package com.caltalor.usecase.during_game_calibration

import com.caltalor.usecase.during_game_calibration.entities.DealerSensorDataRequestBody

interface SendSensorDataInteractor {
    fun sendCoefficientsToServer(
        cardData: DealerSensorDataRequestBody,
        successCallback: SuccessCallback<Boolean>,
        errorCallback: ErrorCallback
    )
}
