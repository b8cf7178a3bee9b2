/*
 * Contract for calibration during a game: step through sensor batches, send them to the server,
 * fetch recalculated data, apply it to the dealer, and reset to start over.
 */
package com.caltalor.usecase.during_game_calibration

import android.content.Context
import com.caltalor.usecase.during_game_calibration.entities.DealerCalibrationData
import com.caltalor.usecase.during_game_calibration.entities.DealerSensorDataResponse

interface DuringGameCalibration {

    fun sendNextPartOfCalibData();

    fun sendCoefficientsToServer(cardData: DealerSensorDataResponse)

    fun getRecalculatedSensorsData()

    fun setRecalculatedSensorData(calibrationData: DealerCalibrationData)

    fun bindContext(c: Context)

    fun reset()
}
