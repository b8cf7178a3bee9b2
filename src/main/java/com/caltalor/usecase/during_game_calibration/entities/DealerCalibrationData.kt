/*
 * Calibration values for one dealer. Gson reads these from the keys DealerID, time and
 * SensorsAdjust, and the last two fields under their property names.
 */
package com.caltalor.usecase.during_game_calibration.entities

import com.google.gson.annotations.SerializedName

data class DealerCalibrationData(
    @SerializedName("DealerID") val dealerId: String,
    @SerializedName("time") val threshold: Int,
    @SerializedName("SensorsAdjust") val sensorAdjust: List<Int>,
    val betterCoefficientsPercent: Int,
    val isApproveNeeded: Boolean
)
