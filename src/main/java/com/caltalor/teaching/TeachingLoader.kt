/*
 * Fetches teaching data for a game's current board from the game server and attaches it to that
 * game. load stores the game, callback and board id in this singleton's fields, then the shared
 * response handler parses the JSON, tags the result with that board id and calls loaded.
 * setGameServer must run before load, or reading the lateinit server throws.
 */
package com.caltalor.teaching

import com.caltalor.SpinnerApp.GameServer
import com.caltalor.SpinnerApp.SpinnerServer
import com.caltalor.SpinnerApp.entities.Game
import com.caltalor.teaching.screen_controller.TeachingDataResponse
import com.caltalor.utilities.GameUtils
import org.json.JSONObject

/**
 * Loads the teaching data for the game's current board and stores it in the game object.
 */
object TeachingLoader {
    // variables
    private lateinit var boardId : String
    private lateinit var successClb : Callback
    private lateinit var game : Game
    private lateinit var server : GameServer

    fun setGameServer(server: GameServer) {
        this.server = server
    }

    /**
     * Checks whether teaching is presented on the game's current board
     */
    fun isTeachingPresented(game: Game) : Boolean {
        val board = game.GetCurrentBoard()
        val teaching = game.teachingData()
        val boardId = board.GetBoardID()
        // True only when teaching data exists and was stored for the board that is current now, so
        // data left from an earlier board counts as absent.
        return (teaching != null && boardId == teaching.boardId)
    }

    /**
     * All calls share these fields, so a second load before the first response arrives makes that
     * response use the second game, board id and callback.
     */
    fun load(game: Game, clb: Callback) {
        this.game = game
        successClb = clb
        boardId = game.GetCurrentBoard().GetBoardID()
        server.teachData(boardId,
            callback)
    }

    private val callback = object : SpinnerServer.CommandCallback {
        override fun Succeeded(data : ByteArray?, command : Int) {
            val responseStr = SpinnerServer.ByteArray2String(data)
            var teachResp : TeachingDataResponse
            try {
                val resp = JSONObject(responseStr)
                teachResp = TeachingDataResponse.fromJson(resp)

                if (game.GetCurrentBoard().GetPermissions().GetContractEntryType() == 1) {
                    teachResp.run {
                        bidStr = ""
                    }
                }

                teachResp.finalBid = GameUtils.parseWronglyFormattedTeachFinalFid(teachResp.finalBid)
            } catch (e : Throwable) {
                teachResp = TeachingDataResponse()
            }

            // This tag is what isTeachingPresented compares against the current board id.
            teachResp.boardId = boardId
            game.setTeachingData(teachResp)
            successClb.loaded()
        }

        // On failure nothing is stored and loaded is not called, so the game keeps whatever
        // teaching data it already had.
        override fun Failed(method: String?, msg: String?): Boolean {
            // failed. We don't care; teaching data will stay empty.
            return false
        }
    }

    interface Callback {
        fun loaded()
    }
}
