/*
 * Server reply mapped by Gson; the JSON key time fills the threshold property, and each other key
 * fills the property beside it.
 */
package com.caltalor.SpinnerApp.server

import com.google.gson.annotations.SerializedName

data class DealerCalibrationFactorResponse(
    @SerializedName("DealerID") val dealerId: String,
    @SerializedName("time") val threshold: Int,
    @SerializedName("SensorAdjust") val sensorAdjust: List<Int>,
    @SerializedName("Better") val better: Int,
    @SerializedName("IsApprove") val isApprove: Boolean,
    @SerializedName("Success") val success: Boolean
)
