/*
 * Adapts ServerInteractor onto SpinnerService. It wraps callback results into CheckIfDealerNew and
 * converts sensor entities into DealerProtocol.SensorData before handing them to the service.
 */
package com.caltalor.usecase.autocalibration

import com.caltalor.SpinnerApp.DealerProtocol
import com.caltalor.SpinnerApp.SpinnerService
import com.caltalor.SpinnerApp.server.DealerCalibrationFactorResponse
import com.caltalor.usecase.during_game_calibration.ErrorCallback
import com.caltalor.usecase.during_game_calibration.SuccessCallback
import com.caltalor.usecase.during_game_calibration.entities.DealerSensorDataResponse

class ServerInteractorImpl(
    private val service: SpinnerService
): ServerInteractor {

    /**
     * Both service flags are packed into one CheckIfDealerNew in the order isNew, then
     * areThereCoeffs.
     */
    override fun checkIfDealerNew(callback: SuccessCallback<CheckIfDealerNew>) {
        service.checkWhetherNew(object: CheckIfNewCallback {
            override fun checked(isNew: Boolean, areThereCoeffs: Boolean) {
                callback.success(CheckIfDealerNew(isNew, areThereCoeffs))
            }
        })
    }

    override fun checkIfCalibrationNeeded(callback: (Boolean) -> Unit) {
        service.checkWhetherCalibrationNeeded(callback)
    }

    /**
     * The factor upload goes through the game controller rather than directly through the service,
     * and the success and error callbacks are passed along as they are.
     */
    override fun sendCalibrationFactor(factor: DealerCalibrationFactorResponse, callback: SuccessCallback<Boolean>, error: ErrorCallback) {
        service.GetGameController().sendSensorsData(factor, callback, error)
    }

    override fun sendBatchOfSensorData(dealerId: String, groupNum: Int, isNew: Boolean, sensorData: List<DealerSensorDataResponse.DealerSensorData>, sendSensorsDataCallback: SendSensorsDataCallback) {
        service.sendSensorsData(
            dealerId,
            groupNum,
            isNew,
            sensorData.map {
                DealerProtocol.SensorData().apply {
                    // Each character's code is written as a Short into the card slot with the same
                    // index, so the card text must not be longer than the card array.
                    it.card.toCharArray().forEachIndexed { index, it ->
                        card[index].set(it.code.toShort())
                    }
                    cardSensMin.set(it.cardSensMin)
                    cardSensMax.set(it.cardSensMax)
                    // Each level is widened to Int and stored at the matching index of levels.
                    it.levels.forEachIndexed { index, level ->
                        levels[index].set(level.toInt())
                    }
                }
            },
            sendSensorsDataCallback,
        )
    }

}
