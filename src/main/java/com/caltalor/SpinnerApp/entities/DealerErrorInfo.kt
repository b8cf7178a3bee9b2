/*
 * Carries one dealer error report. Gson reads and writes each field under the capitalized name in
 * its annotation, and every field defaults to zero or empty.
 */
package com.caltalor.SpinnerApp.entities

import com.google.gson.annotations.SerializedName

data class DealerErrorInfo (
    @SerializedName("BatteryLevel")
    var batteryLevel : Int = 0,
    @SerializedName("ErrorCode")
    var code : Int = 0,
    @SerializedName("DealerID")
    var dealerId : String = "",
    @SerializedName("BoardID")
    var boardId : String = "",
    @SerializedName("Club")
    var club : String = "",
    @SerializedName("Time")
    var time : String = ""
)
