/*
 * Holds end-of-session wizard state: the four seat players, the N-S and E-W provisional results, a
 * game-over option, the tournament type, missing-results text and table, round and board state,
 * all of it Serializable. Players are filed by the side they carry through addPlayer and read back
 * by side through getPlayer. sessionResults turns this state into display text, and its layout
 * depends on the tournament type set beforehand.
 */
package com.caltalor.SpinnerApp.dialog.endofsession

import com.caltalor.SpinnerApp.entities.TournamentType
import com.caltalor.enums.GameOverOption
import java.io.Serializable

class WizardData : Serializable {
    private var nPlayer: WizardPlayerInfo? = null
    private var sPlayer: WizardPlayerInfo? = null
    private var ePlayer: WizardPlayerInfo? = null
    private var wPlayer: WizardPlayerInfo? = null
    var gameOverOption: GameOverOption? = null
    /**
     * Starts at 0 and is only compared with TournamentType.INDIVIDUAL.value, so any other value
     * gives the pair layout.
     */
    private var tournamentType = 0
    var nsResult = ProvisionalResult()
    var ewResult = ProvisionalResult()
    var missingResults = ""
    var shouldShowResults = true
    var gamePlayState = GamePlayState()

    data class GamePlayState(
        var tableState: String = "",
        var roundState: String = "",
        var boardState: String = ""
    ) : Serializable

    /**
     * Returns null for a side that has not been added yet.
     */
    fun getPlayer(side: Side): WizardPlayerInfo? {
        when (side) {
            Side.N -> return nPlayer
            Side.S -> return sPlayer
            Side.E -> return ePlayer
            Side.W -> return wPlayer
        }
        return null
    }

    /**
     * A second player with the same side replaces the first.
     */
    fun addPlayer(playerInfo: WizardPlayerInfo) {
        when (playerInfo.side) {
            Side.N -> {
                nPlayer = playerInfo
            }
            Side.S -> {
                sPlayer = playerInfo
            }
            Side.E -> {
                ePlayer = playerInfo
            }
            Side.W -> {
                wPlayer = playerInfo
            }
        }
    }

    val sessionResults: String
        get() {
            // In individual mode every one of the four players must be set first, otherwise the !!
            // reads throw.
            val isIndividual = tournamentType == TournamentType.INDIVIDUAL.value
            var s = ""
            if (!isIndividual) {
                s += "N - S: $nsResult"
                s += "\n"
                s += "\n"
                s += "E - W: $ewResult"
                s += "\n"
                s += "\n"
            } else {
                s += "N: ${nPlayer!!.result}"
                s += "\n"
                s += "\n"
                s += "S: ${sPlayer!!.result}"
                s += "\n"
                s += "\n"
                s += "E: ${ePlayer!!.result}"
                s += "\n"
                s += "\n"
                s += "W: ${wPlayer!!.result}"
                s += "\n"
                s += "\n"
            }
            // missingResults always comes last, after the pair or seat lines, each entry followed
            // by a blank line.
            s += missingResults
            s += "\n"
            s += "\n"
            return s
        }

    fun setTournamentType(tournamentType: Int) {
        this.tournamentType = tournamentType
    }
}
