package com.caltalor.SpinnerApp.dialog.endofsession

import java.io.Serializable

/**
 * A provisional session result as the server sends it: percentage and rank, both as text. An
 * empty percentage (results not ready) shows as " - ".
 */
class ProvisionalResult(var percentage: String = "", var rank: String = "") : Serializable {

    override fun toString(): String {
        if (percentage.isEmpty()) return " - "
        return "$percentage%, rank $rank"
    }
}
