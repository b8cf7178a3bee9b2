/*
 * Holds the teaching-session options read from and written back to JSON, with each property bound
 * to its JSON key through Gson's SerializedName. Since every constructor parameter has a default,
 * keys absent from the input keep those defaults. An explicit JSON null can still set the nullable
 * String and Boolean properties to null. The companion converts between org.json objects and the
 * class via Gson's string form.
 */
package com.caltalor.teaching

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import org.json.JSONException
import org.json.JSONObject

data class TeachingConfig(

    @SerializedName("Version") var version: Int = 6,

    @SerializedName("ShowCommentsBeforeEachBoard") var showBeforeEachBoard: Boolean = false,
    @SerializedName("ShowCommentsToTeachersOpeningLead") var showTeachLeadComments: Boolean = false,
    @SerializedName("ShowCommentsAfterEachBoard") var showAfterEachBoard: Boolean = false,
    @SerializedName("ShowTopMenuOnTablet") var showTopMenu: Boolean = true,
    @SerializedName("ShowGameCommentsBeforeGame") var showCommentsBeforeGame: Boolean = false,
    @SerializedName("ShowGameCommentsAfterGame") var showCommentsAfterGame: Boolean = false,
    @SerializedName("ShowBoardCommentsToPlayers") var showCommentsToPlayer: Boolean = false,
    @SerializedName("OverruleFinalBid") var overruleFinalBid: Boolean = false,
    @SerializedName("OverruleDealerVul") var overruleVulnerability: Boolean = false,
    @SerializedName("OverruleOpeningLead") var overruleOpeningLead: Boolean = false,
    @SerializedName("ShowCommentsToTeachersBid") var showTeacherBidComments: Boolean = false,
    @SerializedName("EnterOpeningLead") var enterOpeningLead: Boolean = false,

    @SerializedName("BoardNumber") val boardNumber: String? = "",
    @SerializedName("BoardID") var boardID: String? = "",

    @SerializedName("RegisterAndShowPlayers") val regAndShowPlayers: Boolean? = true,
    @SerializedName("ShowSkipButton") val showSkipButton: Boolean? = true
) {
    /**
     * Maps the raw numeric version onto a TeachingServerOption.
     */
    fun version(): TeachingServerOption = TeachingServerOption.from(version)

    companion object {
        // Falls back to the default configuration when the JSON is empty or cannot be parsed
        fun fromJson(teachingJson: JSONObject): TeachingConfig {
            return try {
                // Throwing here routes an empty object into the same catch as a parse error, so
                // both yield the all-default config; catching Throwable means no failure escapes
                // to the caller.
                if (teachingJson.length() == 0) throw Throwable("No teaching data")
                Gson().fromJson(teachingJson.toString(), TeachingConfig::class.java)
            } catch (t: Throwable) {
                TeachingConfig()
            }
        }

        // Gson serialises through the SerializedName keys. JSONObject parsing of Gson's output is
        // the only step that can raise the declared JSONException.
        @Throws(JSONException::class)
        fun toJson(config: TeachingConfig) =
            JSONObject(Gson().toJson(config, TeachingConfig::class.java))
    }
}
