/*
 * Queues the four seated players of the current board and passes them one at a time to the
 * activity's registration-type screen. The constructor fixes the queue order from the chosen
 * Order. Each start or registerNextPlayer call takes the head, turns it into JSON and passes it
 * with its seat index. Once the queue is empty, further calls do nothing.
 */
package com.caltalor.usecase.registration

import com.caltalor.SpinnerApp.SpinnerService
import com.caltalor.SpinnerApp.entities.Player
import com.caltalor.SpinnerApp.ui.GameActivity
import org.json.JSONObject

class OneByOneRegistering(order: OneByOneRegisteringBase.Order, private val activity: GameActivity,
                          service: SpinnerService
) : OneByOneRegisteringBase {
    private val usersToBeRegistered: MutableList<Pair<Int, Player>> = arrayListOf()

    init {
        val gc = service.GetGameController()
        val game = gc.getCurrentGame()
        val NE = game.GetCurrentBoard().GetTeamNS().GetPlayerNE()
        val SW = game.GetCurrentBoard().GetTeamNS().GetPlayerSW()
        val NW = game.GetCurrentBoard().GetTeamEW().GetPlayerNE()
        val SE = game.GetCurrentBoard().GetTeamEW().GetPlayerSW()

        // Seat indices follow this array: 0 and 1 are the NS team's players, 2 and 3 are the EW
        // team's.
        val players = arrayOf(NE, SW, NW, SE)
        with (usersToBeRegistered) {
            // DEFAULT alternates teams (0, 2, 1, 3); BY_PAIR keeps each team's pair together (0,
            // 1, 2, 3).
            if (order == OneByOneRegisteringBase.Order.DEFAULT)
                    with(players) {
                        add(Pair(0, get(0)))
                        add(Pair(2, get(2)))
                        add(Pair(1, get(1)))
                        add(Pair(3, get(3)))
                }
            else with(players) {
                        add(Pair(0, get(0)))
                        add(Pair(1, get(1)))
                        add(Pair(2, get(2)))
                        add(Pair(3, get(3)))
                }
        }
    }

    override fun start() {
        registerNextPlayer()
    }

    override fun registerNextPlayer() {
        if (usersToBeRegistered.isEmpty()) {
            return
        }
        val nextPlayerInfo = usersToBeRegistered[0]
        val obj = JSONObject()
        val nextPlayer = nextPlayerInfo.second
        nextPlayer.ToJSON(obj)
        activity.StartPlayerRegistrationTypeSelect(obj, false, nextPlayerInfo.first, 0)
        usersToBeRegistered.remove(nextPlayerInfo)
    }
}
