/*
 * Holds one teaching deal read from JSON: hands, bidding, final bid, suggested lead, per-phase and
 * per-seat comments, and a nested Distribution. The companion fromJson is the way in: it
 * serialises an org.json JSONObject and has Gson bind each key to the property named in
 * @SerializedName. The only method, areContractSideTheSame, then compares a contract with the
 * stored final bid.
 */
package com.caltalor.teaching.screen_controller

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import org.json.JSONObject

data class
TeachingDataResponse(
        @SerializedName("DistributionPlayStr")
        var distributionPlayerStr: String = "",

        @SerializedName("ID")
        var id: String = "",

        @SerializedName("BidStr")
        var bidStr: String = "",

        @SerializedName("FinalBid")
        var finalBid: String = "",

        @SerializedName("SuggestedLeadCard")
        var suggestedLeadCard: String = "",

        @SerializedName("DealerNum")
        var dealNum: String = "",

        @SerializedName("CommentBidding")
        var commentBidding: String = "",

        @SerializedName("CommentBoard")
        var commentBoard: String = "",

        @SerializedName("CommentLead")
        var commentLead: String = "",

        @SerializedName("CommentPlay")
        var commentPlay: String = "",

        @SerializedName("CommentPostMortem")
        var commentPostMortem: String = "",

        @SerializedName("CommentNorth")
        var commentNorth: String = "",

        @SerializedName("CommentEast")
        var commentEast: String = "",

        @SerializedName("CommentSouth")
        var commentSouth: String = "",

        @SerializedName("CommentWest")
        var commentWest: String = "",

        @SerializedName("BoardName")
        var boardName: String = "",

        @SerializedName("TeacherTags")
        var teacherTags: String = "",

        @SerializedName("DealCategory")
        var dealCategory: String = "",

        @SerializedName("UserID")
        var userId: String = "",

        @SerializedName("ClubID")
        var clubId: String = "",

        @SerializedName("DistListID")
        var distListId: String = "",

        @SerializedName("LeaderToEachTrick")
        var leaderToEachTrick: String = "",

        @SerializedName("WinnerOfTrick")
        var winnerOfTrick: String = "",

        @SerializedName("BoardID")
        var boardId: String = "",

        @SerializedName("PreText")
        val commentBeforeGame: String = "",

        @SerializedName("PostText")
        val commentAfterGame: String = "",

        @SerializedName("Distr")
        val distribution: Distribution = Distribution(),
) {
    // True when the contract's first character (the declaring side) matches the final bid's.
    fun areContractSideTheSame(contract: String?): Boolean {
        // An empty finalBid returns false before indexing, so finalBid[0] can never go out of
        // bounds; for example, finalBid "" with contract "S4H" gives false.
        return if (this.finalBid.isNotEmpty()) {
            // A null or empty contract gives a null first character, which never equals a Char, so
            // the result is false. Example: contract "N3NT" against finalBid "N4S" compares 'N'
            // with 'N' and gives true.
            contract?.firstOrNull() == this.finalBid[0]
        } else false
    }

    companion object {
        fun fromJson(jsonObject: JSONObject): TeachingDataResponse {
            // Gson reads the JSON text, so a value whose type does not fit its property makes Gson
            // throw instead of returning a partly filled object.
            return Gson().fromJson(jsonObject.toString(), TeachingDataResponse::class.java)
        }
    }
}
