/*
 * Holds one player's registration details, which Gson reads and writes under the capitalised JSON
 * keys and which can be passed as a Serializable.
 */
package com.caltalor.playerregistration

import com.google.gson.annotations.SerializedName

import java.io.Serializable

/**
 * playerIndex is transient, so both Gson and Java serialization skip it; regType is serialized
 * under its own field name, separately from registrationTypeValue, whose default of -1 resolves to
 * UNDEFINED through RegistrationType.from.
 */
data class PlayerRegistrationInfo(
    @Transient var playerIndex: Int = 0,
    @SerializedName("Title")            var title: String = "",
    @SerializedName("Email")            var email: String = "",
    @SerializedName("FirstName")        var fName: String = "",
    @SerializedName("LastName")         var lName: String = "",
    @SerializedName("Password")         var password: String = "",
    @SerializedName("NumberLogin")      var numberLogin: String = "",
    @SerializedName("Pos")              var playerPos: Int = -1,
    @SerializedName("BoardID")          var boardId: String = "",
    @SerializedName("SessionID")        var sessionId: String = "",
    var regType: RegistrationType = RegistrationType.UNDEFINED,
    @SerializedName("RegistrationType")
    var registrationTypeValue: Int = -1): Serializable
