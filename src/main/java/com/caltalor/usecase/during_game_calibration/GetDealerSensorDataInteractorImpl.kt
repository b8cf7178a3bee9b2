/*
 * Fetches a sensor batch from the Spinner and converts each protocol SensorData struct into a
 * plain DealerSensorDataResponse entry.
 */
package com.caltalor.usecase.during_game_calibration

import com.caltalor.SpinnerApp.DealerProtocol
import com.caltalor.SpinnerApp.Spinner
import com.caltalor.usecase.autocalibration.GetSensorDataCallback
import com.caltalor.usecase.during_game_calibration.entities.DealerSensorDataResponse
import javolution.io.Struct

class GetDealerSensorDataInteractorImpl(val spinner: Spinner) : GetDealerSensorDataInteractor {
    /**
     * batchNumber goes to the spinner unchanged, so callers must pass the index the spinner
     * expects; the use case passes a zero-based one.
     */
    override fun getBatch(batchNumber: Int, successCallback: SuccessCallback<DealerSensorDataResponse>, errorCallback: ErrorCallback) {
        spinner.getSensorData(batchNumber, object : GetSensorDataCallback {
            // The returned num is not used; only the list of structs is converted, keeping its
            // order. errorCallback is not passed on, so this method reports only success.
            override fun success(num: Struct.Unsigned32, sensorData: List<DealerProtocol.SensorData>) {
                val map: MutableList<DealerSensorDataResponse.DealerSensorData> = sensorData.map {
                    val levels: List<Int> = it.levels.toList()
                            .map {
                                it.get()
                            }
                    // Each card element's value becomes one Char, and the chars are joined into a
                    // String.
                    val card: List<Char> = it.card.toList()
                            .map {
                                it.get().toChar()
                            }

                    val cardStr = String(card.toCharArray())
                    val cardSensMin: Int = it.cardSensMin.get().toInt()
                    val cardSensMax: Int = it.cardSensMax.get().toInt()
                    DealerSensorDataResponse.DealerSensorData(levels, cardStr, cardSensMin, cardSensMax)
                }.toMutableList()
                successCallback.success(DealerSensorDataResponse(map))
            }
        })
    }
}
