/*
 * Converts each card's sensor data into a DealerProtocol.SensorData and sends the list through the
 * service, tagged with the spinner ID and group number. The service's shouldCoeffsBeSet flag is
 * then passed to the success callback.
 */
package com.caltalor.usecase.during_game_calibration

import com.caltalor.SpinnerApp.DealerProtocol
import com.caltalor.SpinnerApp.SpinnerService
import com.caltalor.usecase.autocalibration.SendSensorsDataCallback
import com.caltalor.usecase.during_game_calibration.entities.DealerSensorDataRequestBody

class SendSensorDataInteractorImpl(
    val service: SpinnerService,
) : SendSensorDataInteractor {
    override fun sendCoefficientsToServer(
        cardData: DealerSensorDataRequestBody,
        successCallback: SuccessCallback<Boolean>,
        errorCallback: ErrorCallback
    ) {
        // The spinner ID is read from the game controller on every call, not cached.
        val spinnerId = service.GetGameController().spinner.GetInfo().GetSpinnerID()
        val data = cardData.cardData.map {
            val sd = DealerProtocol.SensorData()
            // Levels are copied slot by slot, so the input list must be no longer than sd.levels.
            for (i in it.levels.indices) {
                sd.levels[i].set(it.levels[i])
            }

            // Each character is stored as its UTF-16 code, so "A" becomes 65.
            for ((i, s) in it.card.toCharArray().withIndex()) {
                sd.card[i].set(s.toShort())
            }

            sd.cardSensMax.set(it.cardSensMax)
            sd.cardSensMin.set(it.cardSensMin)

            return@map sd

        }

        service.sendSensorsData(
            spinnerId,
            cardData.groupNum,
            false,
            data,
            object : SendSensorsDataCallback {
                override fun onSent(shouldCoeffsBeSet: Boolean) {
                    successCallback.success(shouldCoeffsBeSet)
                }
            }
        )
    }
}
