/*
 * Gson request body holding a dealer ID, a group number and per-card sensor data, reusing the
 * response's card type.
 */
package com.caltalor.usecase.during_game_calibration.entities

import com.google.gson.annotations.SerializedName

data class DealerSensorDataRequestBody(
    @SerializedName("DealerID") val dealerId: String,
    @SerializedName("GroupNumber") val groupNum: Int,
    @SerializedName("CardData") val cardData: List<DealerSensorDataResponse.DealerSensorData>
)
