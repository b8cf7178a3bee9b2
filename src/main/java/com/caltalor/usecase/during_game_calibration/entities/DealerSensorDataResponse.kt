/*
 * Per-card sensor readings: a list of level values, a card string and the minimum and maximum
 * sensitivity.
 */
package com.caltalor.usecase.during_game_calibration.entities

data class DealerSensorDataResponse(
  val sensorData: List<DealerSensorData>
) {
  data class DealerSensorData(
    val levels: List<Int>,
    val card: String,
    val cardSensMin: Int,
    val cardSensMax: Int,
  )
}
