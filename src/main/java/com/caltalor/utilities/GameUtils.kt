/*
 * Turns card and bid codes into display text with suit symbols, and wraps text in spans that
 * double its size or draw a suit image. A card code is a rank followed by a suit letter; a bid
 * code has one leading character that gets moved to the end.
 */
package com.caltalor.utilities

import android.content.Context
import android.text.SpannableString
import android.text.Spanned
import android.text.style.RelativeSizeSpan
import com.caltalor.SpinnerApp.R

object GameUtils {

    fun leadToSuit(card: String?): String? {
        return if (card == null || card.isEmpty()) "" else card.first().toString() + when(card[1]) {
            'C' -> "\u2663"
            'D' -> "\u2666"
            'H' -> "\u2665"
            'S' -> "\u2660"
            else -> card[1].toString()
        }
    }

    /**
     * Example: "N4HX" becomes "4♥" + "X" + "N" = "4♥XN"; strings shorter than three characters
     * come back unchanged.
     */
    fun finalBidToSuit(finalBid: String?): String? {
        if (finalBid == null || finalBid.isEmpty()) return "-"
        return if (finalBid.length < 3) finalBid else
            leadToSuit(finalBid.substring(1, 3)) + finalBid.substring(3) + finalBid[0]
    }

    /**
     * Moves the last character to the front, e.g. "4HN" becomes "N4H", which is the layout
     * finalBidToSuit expects.
     */
    fun parseWronglyFormattedTeachFinalFid(teacherFinalBid: String): String {
        return if (teacherFinalBid.isEmpty()) "" else teacherFinalBid.last().toString() + teacherFinalBid.substring(0, teacherFinalBid.lastIndex)
    }

    fun getDoubleSizedSpan(str: CharSequence?): SpannableString {
        val s = SpannableString(str)
        s.setSpan(RelativeSizeSpan(2f), 0, s.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

        return s
    }

    fun replaceSuitToImageSpan(c: Context, strWithSuit: CharSequence): SpannableString {
        if (strWithSuit.isEmpty()) {
            return SpannableString(strWithSuit)
        }

        val s = SpannableString(strWithSuit)

        // No trump: "3N" becomes "3NT" through a regex made of the first character followed by N.
        when (s[1]) {
            'N' -> return SpannableString(("""${s[0]}N""").toRegex().replace(s, "${s[0]}NT"))
        }


        // Any second character other than a spade, diamond or club falls back to the heart image.
        val resId = when(s[1]) {
            '\u2660' -> R.drawable.bn_spade_brd
            '\u2666' -> R.drawable.bn_diamond_brd
            '\u2663' -> R.drawable.bn_club_brd
            else -> R.drawable.bn_heart_brd
        }

        // Only the suit symbol at index 1 is replaced by the image; the rest stays as text.
        s.setSpan(CustomImageSpan(c, resId), 1, 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

        return s
    }
}
