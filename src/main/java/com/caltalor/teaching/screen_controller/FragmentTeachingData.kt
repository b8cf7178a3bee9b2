/*
 * Holds a teaching fragment's title, comments and suggested lead card.
 */
package com.caltalor.teaching.screen_controller

import java.io.Serializable

class FragmentTeachingData : Serializable {
    var title: String = ""

    var comments: String = ""
    /**
     * Both derived values split suggestedLeadCard, the last character being the suit and the rest
     * the value; an empty card gives two empty strings.
     */
    val leadSuit: String
        get() = suggestedLeadCard.takeLast(1)

    val leadValue: String
        get() = suggestedLeadCard.dropLast(1)

    var suggestedLeadCard: String = ""

}
