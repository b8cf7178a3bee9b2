/*
 * Holds one alert record that Gson maps to and from JSON, with each property's @SerializedName
 * giving the capitalised JSON key it reads and writes. Because every constructor parameter has a
 * default, Kotlin also generates a no-argument constructor, so a key missing from the JSON leaves
 * that field at its default: -1 for numbers and an empty string for text.
 */
package com.caltalor.SpinnerApp.entities

import com.google.gson.annotations.SerializedName

/**
 * Equality, hashCode and copy cover every property; since all are var, changing one after storing
 * the object in a hash-based collection changes its hash.
 */
data class AlertInfo(
    @SerializedName("AlertText")
    var alertText:String="",
    @SerializedName("AlertPredefinedType")
    var alertPredefinedType : Int = -1,
    @SerializedName("SessionID")
    var sessionId: String = "",
    @SerializedName("BoardID")
    var boardId : String = "",
    @SerializedName("BidNum")
    var bidNum : Int = -1,
    @SerializedName("MinHCP")
    var minHcp : Int = -1,
    @SerializedName("MaxHCP")
    var maxHcp: Int = -1,
    @SerializedName("MinSpades")
    var minSpades: Int = -1,
    @SerializedName("MaxSpades")
    var maxSpades:Int = -1,
    @SerializedName("MinHearts")
    var minHearts: Int = -1,
    @SerializedName("MaxHearts")
    var maxHearts: Int = -1,
    @SerializedName("MinDiamonds")
    var minDiamonds: Int = -1,
    @SerializedName("MaxDiamonds")
    var maxDiamonds: Int = -1,
    @SerializedName("MinClubs")
    var minClubs: Int = -1,
    @SerializedName("MaxClubs")
    var maxClubs: Int = -1,
    @SerializedName("SpadeControl")
    var spadeControl: Int = -1,
    @SerializedName("HeartControl")
    var heartControl: Int = -1,
    @SerializedName("DiamondControl")
    var diamondsControl : Int= -1,
    @SerializedName("ClubControl")
    var clubsControl: Int = -1,
    @SerializedName("SpadeStopper")
    var spadeStopper: Int = -1,
    @SerializedName("HeartStopper")
    var heartStopper: Int = -1,
    @SerializedName("DiamondStopper")
    var diamondStopper: Int = -1,
    @SerializedName("ClubStopper")
    var clubStopper: Int = -1,
    @SerializedName("TrumpQueen")
    var trumpQueen: Int = -1,
    @SerializedName("Forcing")
    var forcing: Int = -1,
    @SerializedName("AlertBidSequence")
    var alertBidSequence:String = ""
)
