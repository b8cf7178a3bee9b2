package com.caltalor.usecase.during_game_calibration

import com.caltalor.usecase.during_game_calibration.entities.DealerSensorDataRequestBody

class AlwaysNeedToBeCalibratedInteractor : SendSensorDataInteractor {
    override fun sendCoefficientsToServer(
        cardData: DealerSensorDataRequestBody,
        successCallback: SuccessCallback<Boolean>,
        errorCallback: ErrorCallback
    ) {
        // Sends nothing and never calls errorCallback; reports true only when groupNum equals 4.
        val isDataAlreadyInRightFormatAndNeedsRecalculateOnServer = cardData.groupNum == 4
        successCallback.success(isDataAlreadyInRightFormatAndNeedsRecalculateOnServer);
    }
}
