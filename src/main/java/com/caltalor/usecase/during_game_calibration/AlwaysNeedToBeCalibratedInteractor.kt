package com.caltalor.usecase.during_game_calibration

import com.caltalor.usecase.during_game_calibration.entities.DealerSensorDataRequestBody

class AlwaysNeedToBeCalibratedInteractor : SendSensorDataInteractor {
    override fun sendCoefficientsToServer(
        cardData: DealerSensorDataRequestBody,
        successCallback: SuccessCallback<Boolean>,
        errorCallback: ErrorCallback
    ) {
        // Sends nothing and never calls errorCallback; reports true only for the last batch, group 3.
        val isDataAlreadyInRightFormatAndNeedsRecalculateOnServer = cardData.groupNum == 3
        successCallback.success(isDataAlreadyInRightFormatAndNeedsRecalculateOnServer);
    }
}
