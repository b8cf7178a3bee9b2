/*
 * Holds one deal's board, dealer, vulnerability and the N, E, S and W card sets, with Gson filling
 * each field from the JSON key named in its SerializedName annotation.
 */
package com.caltalor.teaching.screen_controller

import com.google.gson.annotations.SerializedName

data class Distribution(

	@field:SerializedName("Board")
	val board: String? = null,

	@field:SerializedName("Dealer")
	val dealer: String? = null,

	@field:SerializedName("Vuln")
	val vuln: String? = null,

	@field:SerializedName("SectionNum")
	val sectionNum: String? = null,

	@field:SerializedName("DistStr")
	val disStr: String? = null,

	@field:SerializedName("N")
	val n: CardSet? = null,

	@field:SerializedName("E")
	val e: CardSet? = null,

	@field:SerializedName("S")
	val s: CardSet? = null,

	@field:SerializedName("W")
	val w: CardSet? = null,

	@field:SerializedName("SuggestedDistStr")
	val suggestedDistStr: String? = null
) {
	/**
	 * The no-argument constructor gives empty strings and fresh CardSet objects instead of nulls,
	 * so a default instance needs no null checks.
	 */
	constructor() : this("", "", "", "", "", CardSet(), CardSet(), CardSet(), CardSet(), "")
}
