/*
 * Does nothing for calibration during a game: every method returns at once, so no dealer data is
 * read, nothing is sent, no callbacks fire and no dialog is shown, whatever the call order.
 */
package com.caltalor.usecase.during_game_calibration

import android.content.Context
import com.caltalor.usecase.during_game_calibration.entities.DealerCalibrationData
import com.caltalor.usecase.during_game_calibration.entities.DealerSensorDataResponse

class DuringGameCalibrationUseCaseStub : DuringGameCalibration {
    override fun bindContext(c: Context) {
    }

    override fun getRecalculatedSensorsData() {
    }

    override fun reset() {
    }

    override fun sendCoefficientsToServer(cardData: DealerSensorDataResponse) {
    }

    override fun setRecalculatedSensorData(calibrationData: DealerCalibrationData) {
    }

    override fun sendNextPartOfCalibData() {
    }
}
