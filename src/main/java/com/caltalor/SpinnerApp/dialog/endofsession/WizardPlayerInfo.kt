package com.caltalor.SpinnerApp.dialog.endofsession

import com.caltalor.SpinnerApp.entities.PlayerType
import java.io.Serializable

/**
 * The player in one seat, as the end-of-session pages show it. Name, e-mail and type come from
 * the registered player and may be null.
 */
class WizardPlayerInfo(val side: Side) : Serializable {
    var name: String? = null
    var email: String? = null
    var playerType: PlayerType? = null
    var result = ProvisionalResult()
}
