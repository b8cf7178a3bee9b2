/*
 * Gson-mapped holder of four suit strings, read from the JSON keys C, D, S and H.
 */
package com.caltalor.teaching.screen_controller;

import com.google.gson.annotations.SerializedName;

public class CardSet {
    @SerializedName("C")
    private String clubs;

    @SerializedName("D")
    private String diamonds;

    @SerializedName("S")
    private String spades;

    @SerializedName("H")
    private String hearts;
}
