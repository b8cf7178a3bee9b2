/*
 * Tracks one game's on-disk cache folder under root, named "<server>_<md5 of session + table>",
 * and hands out a ServerCache for each CacheCodes entry in it. createCache sets currentID and
 * fills the map. get(code) reads from that map, while look builds throwaway ServerCache objects on
 * any folder path. loadAll and createBakupOfCache scan the folders under root on GlobalScope to
 * summarise or export played and skipped boards. loadResultsForView chains loadAll into
 * loadResults to turn stored results into BoardResult lists for SyncBoardResultsDialog.
 */
package com.caltalor.SpinnerApp.cache

import android.app.Activity
import com.google.gson.Gson
import com.caltalor.LauncherScope
import com.caltalor.SpinnerApp.SpinnerService
import com.caltalor.SpinnerApp.batch.ScoreMeasurer
import com.caltalor.SpinnerApp.board_results.BoardResult
import com.caltalor.SpinnerApp.dialog.SyncBoardResultsDialog
import com.caltalor.SpinnerApp.entities.Board
import com.caltalor.SpinnerApp.entities.ScoreType
import com.caltalor.common_callbacks.SuccessCallback
import com.caltalor.logging.Logger
import com.caltalor.utilities.FileUtils
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TreeMap
import kotlin.collections.ArrayDeque
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

/**
 * Hashes the string's UTF-8 bytes with MD5 and returns 32 lowercase hex digits, the form that
 * loadAll's folder regex expects; returns an empty string if MD5 is unavailable.
 */
fun String.encodeMD5(): String {
	val md5: MessageDigest = try {
		MessageDigest.getInstance("MD5")
	} catch (e: NoSuchAlgorithmException) {
		return ""
	}

	return md5.digest(this.encodeToByteArray())
		.fold(StringBuffer()) { buffer, it ->
			buffer.append(Integer.toHexString(0x100 or (it.toInt() and 0xff)).substring(1, 3))
		}.toString()
}

@Throws(IOException::class)
fun ByteArray.toHexString() =
	this.joinToString("") { "%02X".format(it.toInt() and 0xff) }

object CacheController {
    /**
     * Parent directory of all game folders; every path built here starts from it, so it must be
     * set before createCache, get or any scan.
     */
    var root: File = File("")
    private var resetID: Boolean = false
    /**
     * Folder name of the active game inside root; get(code), getCountNotSyncedBoards() and
     * remove() resolve their paths from it.
     */
    var currentID: String = ""
        set(value) {
            field = value
            resetID = true
        }

    /**
     * Null gives an empty string and any other value is replaced by its MD5 hex, so folder names
     * never contain the raw session or table text.
     */
    fun fixID(value: String?): String {
        return if (value != null) {
            value.encodeMD5()
        } else {
            ""
        }
    }
    /**
     * Per-code caches for the current folder; createCache replaces the whole map, and get(path,
     * code) may overwrite an entry with a cache on another path.
     */
    private var array = TreeMap<CacheCodes, ServerCache>()

    /**
     * Returns false and leaves currentID and the map untouched when the session or table is null
     * or empty, or the server name is null. Otherwise it builds the id, e.g. server "s1", session
     * "10" and table "3" give "s1_" + md5("103"). It then creates one ServerCache per code, which
     * also creates that code's file or directory on disk.
     */
    fun createCache(sessionID: String?, tableID: String?, serverName: String?): Boolean {
        if (sessionID === null || tableID === null) {
            Logger.crit("S or T NULL")
            return false
        }
        if (sessionID.isNullOrEmpty() || tableID.isNullOrEmpty()) {
            Logger.crit("S or T empty")
            return false
        }
        if (serverName == null) {
            Logger.crit("Server name NULL")
            return false
        }

        currentID = serverName+"_"+fixID(sessionID+tableID)

        val folderName = root.absolutePath + "/" + currentID
        array = TreeMap<CacheCodes, ServerCache>()
        for (code in CacheCodes.values()) {
            array[code] = ServerCache(folderName, code)
        }
        return true

    }

    operator fun get(code: CacheCodes): ServerCache {
        // When the code has no entry yet, builds, stores and returns a fresh cache under the
        // current folder.
        return array[code] ?: get(root.absolutePath + "/" + currentID, code)
    }

    fun get(path: String, code: CacheCodes): ServerCache {
        // Always builds a new cache for the given folder and stores it under the code, replacing
        // whatever the map held.
        val cache = ServerCache(path, code)
        array[code] = cache
        return cache;
    }

    /**
     * Leaves the map alone, unlike get. Constructing the ServerCache still creates the code's file
     * or directory if it is absent, so even a read-only lookup writes to disk.
     */
    fun look(path: String, code: CacheCodes): ServerCache {
        return ServerCache(path, code)
    }


    /**
     * Deletes every subdirectory of root, covering the caches of all servers; plain files directly
     * inside root are kept.
     */
    fun removeAll() {
        Logger.warn("Removing all game cache")

        val list = root.listFiles()
        if (list != null) {
            for (file in list) {
                if (file.isDirectory) {
                    FileUtils.deleteDirectory(file)
                }
            }
        }
    }

    /**
     * Rebuilds the same folder name as createCache, so the exact game folder is deleted without
     * touching currentID.
     */
    fun removeAllFor(serverName: String, sessionID: String, tableID: String) {
        Logger.warn("Removing game cache")

        val folderName = root.path + "/" + serverName+"_"+fixID(sessionID+tableID)
        FileUtils.deleteDirectory(File(folderName))

    }

    fun removeAllForServer(serverName: String) {
        Logger.warn("Removing all game cache")

        val list = root.listFiles()
        if (list != null) {
            for (file in list) {
                if (!file.isDirectory) continue
                // Only directories whose names start with the server name plus "_" are deleted,
                // matching the naming used in createCache.
                if (!file.name.startsWith(serverName+"_")) continue
                FileUtils.deleteDirectory(file)
            }
        }
    }

    fun hasObjects(): Boolean {
        val list = root.listFiles()
        // True whenever root lists at least one entry, and also when listFiles returns null, which
        // it does when root is not a readable directory.
        return list == null || list.size != 0
    }

    fun getNotSyncedBoards(serverName: String?, sessionID: String, tableID: String): Int {
        val tempCurrentID = currentID
        // getCountNotSyncedBoards reads currentID, so it is swapped in here and restored
        // afterwards.
        currentID = serverName+"_"+fixID(sessionID+tableID)
        val result = getCountNotSyncedBoards()
        currentID = tempCurrentID
        return result
    }

    /**
     * Reads BoardsPlayedOnline from that game's Game file without touching currentID or the map;
     * gives -1 when the key is missing or the file is empty.
     */
    fun getOnlinePlayedBoards(serverName: String?, sessionID: String, tableID: String): Int {
        val currentID = serverName+"_"+fixID(sessionID+tableID)
        return look(root.absolutePath + "/" + currentID, CacheCodes.Game).get()
            .optInt("BoardsPlayedOnline", -1)
    }

    /**
     * Runs on GlobalScope and reports on the main dispatcher with one summary object per game
     * folder of this server that has played boards or any skip entry. When root cannot be listed,
     * the callback is never called.
     */
    fun loadAll(serverName: String?, callback: SuccessCallback<ArrayDeque<JSONObject>>) {
        // cache folders are named "<server>_<md5 of session + table>"
        val regex = serverName+"_[a-fA-F0-9]{32}"
        GlobalScope.launch {
            val list = root.listFiles()
            if (list != null) {
                val results = ArrayDeque<JSONObject>()
                for (file in list) {
                    if (file.isDirectory && file.name.matches(Regex(regex))) {
                        val path = root.absolutePath + "/" + file.name
                        val playedCache = look(path, CacheCodes.PlayedBoards)
                        val playedBoards = playedCache.count()
                        // The played_boards directory's modification time stands in as the game's
                        // last-changed time; a missing path gives 0.
                        val dateTime = playedCache.mPath?.lastModified() ?: 0L

                        val skipCache = look(path, CacheCodes.Skip)
                        val hasSkippedBoards = skipCache.exists("board")
                        val hasSkippedRounds = skipCache.exists("round")
                        val hasSkippedSessions = skipCache.exists("session")
                        // Folders with nothing played and no skipped board, round or session are
                        // left out of the results.
                        if (!hasSkippedSessions && !hasSkippedRounds && !hasSkippedBoards && playedBoards == 0) {
                            continue
                        }

                        // Boards counts everything still to sync; computing it may delete empty
                        // skip queues in this folder.
                        val skippedCount = getCountNotSyncedBoards(path)
                        val info = look(path, CacheCodes.Info).get()
                        val game = look(path, CacheCodes.Game).get()
                        val obj = JSONObject()
                        val time = SimpleDateFormat("yyyy.MM.dd HH:mm:ss").format(Date(dateTime))
                        try {
                            obj.put("ScoreType", game.optInt("ScoreType", 1))
                            obj.put("Name",  game.optString("Name",  "-/-"))
                            obj.put("Table", game.optString("Table", "-/-"))
                            obj.put("TableNum", game.optString("TableNum", ""))
                            obj.put("SessionID", game.optString("SessionID", ""))
                            obj.put("TableID", game.optString("TableID", ""))
                            obj.put("Club",  info.optString("Club",  "-/-"))
                            obj.put("Finished", info.optString("Finished", "-/-"))
                            obj.put("LastModified", time)
                            obj.put("Boards", skippedCount)
                            // Total board slots are rounds times boards per round, e.g. 4 rounds
                            // of 6 boards give 24; a missing key counts as 0.
                            obj.put("TotalBoards", game.optInt("Rounds") * game.optInt("Boards"))
                            obj.put("Checked", true)
                            obj.put("Path", path)
                            // The skip cache's parent is the game folder itself, so Game holds the
                            // same folder as Path.
                            obj.put("Game", skipCache.mPath?.parentFile?.absolutePath)


                        } catch (e: JSONException) {
                            // A JSON error leaves the summary partly filled, and the summary is
                            // still added below.
                            e.printStackTrace()
                        }
                        results.add(obj)

                    }
                }
                // Only the callback moves to the main thread; the folder scan above stays on the
                // background dispatcher.
                GlobalScope.launch(Dispatchers.Main) {
                    callback.success(results)
                }
            }
        }
    }

    fun getCountNotSyncedBoards(): Int {
        return getCountNotSyncedBoards(root.absolutePath + "/" + currentID)
    }

    /**
     * Sums the played board entries, the queued skipped boards, the SkippedCount of each queued
     * skipped round and the session's SkippedCount. For example, 3 played, a board queue of 2,
     * rounds [{SkippedCount: 4}] and a session count of 1 give 10. As a side effect, it deletes
     * the board or round skip file when its Queue is empty or missing.
     */
    private fun getCountNotSyncedBoards(path: String): Int {
        var boardsCount = look(path, CacheCodes.PlayedBoards).count()
        val skippedBoards = look(path, CacheCodes.Skip)

        val board = skippedBoards.get("board")
        if (board !== null) {
            val queue = board.optJSONArray("Queue")
            if (queue != null) {
                boardsCount += queue.length()
                if (queue.length() == 0) {
                    skippedBoards.remove("board")
                }
            } else {
                skippedBoards.remove("board")
            }
        }
        val roundQueue = skippedBoards.get("round")
        if (roundQueue != null) {
            val queue = roundQueue.optJSONArray("Queue")
            if (queue != null) {
                for (i in 0 until queue.length()) {
                    val element = queue.optJSONObject(i)
                    if (element != null) {
                        boardsCount += element.optInt("SkippedCount", 0)
                    }
                }
                if (queue.length() == 0) {
                    skippedBoards.remove("round")
                }
            } else {
                skippedBoards.remove("round")
            }
        }
        val session = skippedBoards.get("session")
        if (session != null) {
            boardsCount += session.optInt("SkippedCount", 0)
        }
        return boardsCount
    }

    /**
     * Deletes the active game folder through FileUtils.deleteFileWithAttempts with 5 attempts; the
     * map keeps its entries.
     */
    fun remove() {
        val dir = File(root.toString() + "/" + currentID)
        if (dir.exists()) {
            FileUtils.deleteFileWithAttempts(dir, 5)
        }
    }

    /**
     * Wipes the history and played boards of the active game. Going through get(code) first adds
     * these caches to the map if absent, so the directories may be created just before they are
     * deleted.
     */
    fun clean() {
        FileUtils.deleteDirectory(get(CacheCodes.History).mPath)
        FileUtils.deleteDirectory(get(CacheCodes.PlayedBoards).mPath)
    }

    /**
     * Strips the listed keys from the object in place and returns the same instance; callers pass
     * objects freshly read from files, so the files are unchanged.
     */
    private fun cleanJson(json: JSONObject): JSONObject {
        json.remove("TeamNS")
        json.remove("TeamEW")
        json.remove("TeamN")
        json.remove("TeamE")
        json.remove("TeamS")
        json.remove("TeamW")
        json.remove("DDGrid")
        json.remove("Wait")
        json.remove("Movement")
        json.remove("Permissions")
        json.remove("Distr")
        json.remove("Dealer")
        json.remove("Vuln")
        return json
    }

    /**
     * Writes a JSON backup of the one game folder matching server, session and table to the
     * downloads folder, then hands the file to callback. With a null server, the callback gets
     * null right away on the caller's thread. Otherwise it runs on the GlobalScope background
     * thread, and gets null when root is empty or unreadable or when writing fails.
     */
    fun createBakupOfCache(
        serverName: String?, sessionID: String, tableID: String, callback: (File?) -> Unit
    ) {
        serverName?.let {
            GlobalScope.launch {

                val list = root.listFiles()
                if (list == null) {
                    callback(null)
                    return@launch
                }
                if (list.isEmpty()) {
                    callback(null)
                    return@launch
                }

                val allGames = JSONArray()
                for (file in list) {
                    if (!file.isDirectory) continue
                    // Only the folder with this exact game id is exported; if none matches, the
                    // backup is still written with an empty Cache array.
                    if (file.name != serverName+"_"+fixID(sessionID+tableID)) continue
                    val path = root.absolutePath + "/" + file.name

                    val playedBoards = look(path, CacheCodes.PlayedBoards).count()
                    val skippedBoards = look(path, CacheCodes.Skip)
                    val hasSkippedBoards = skippedBoards.exists("board")
                    val hasSkippedRounds = skippedBoards.exists("round")
                    val hasSkippedSessions = skippedBoards.exists("session")

                    if (!hasSkippedSessions && !hasSkippedRounds && !hasSkippedBoards && playedBoards == 0) {
                        continue
                    }
                    val info = look(path, CacheCodes.Info).get()
                    val game = look(path, CacheCodes.Game).get()
                    val obj = JSONObject()
                    val playedArray = JSONArray()
                    try {
                        val cache = look(path, CacheCodes.PlayedBoards)
                        // Each played board becomes {History, Done}: its history queue looked up
                        // by BoardID, plus the board itself after cleanJson.
                        for (key in cache.getList()) {
                            val board = cache.get(key) ?: JSONObject()
                            val cleanBoard = cleanJson(board)
                            val container = JSONObject().apply {
                                // History is read from path, not through the map.
                                val historyCache = look(path, CacheCodes.History)
                                val historyContainer =
                                    historyCache.get(cleanBoard.optString("BoardID", "")) ?: JSONObject()
                                // A missing "Queue", including on the empty fallback object, gives
                                // an empty history.
                                put("History", historyContainer.optJSONArray("Queue") ?: JSONArray())
                                put("Done", cleanBoard)
                            }
                            playedArray.put(container)
                        }

                        val jsonGame = JSONObject()
                        jsonGame.put("SessionID", game.optString("SessionID", ""))
                        jsonGame.put("TableID", game.optString("TableID", ""))
                        jsonGame.put("Club", info.optString("Club", ""))
                        obj.put("Game", jsonGame)

                        val stat = look(path, CacheCodes.Statistics)
                        val statArray = JSONArray()
                        // Statistics entries are binary files, exported as {name: uppercase hex of
                        // the bytes}; their names are not hashed, since only History names are.
                        for (key in stat.getList()) {
                            val statObj = JSONObject()
                            statObj.put(key, stat.getBinary(key).toHexString())
                            statArray.put(statObj)
                        }

                        obj.put("Stat", statArray)
                        obj.put("PlayedBoards", playedArray)
                        if (hasSkippedBoards) {
                            val jsArray = JSONArray()
                            val board = skippedBoards.get("board")
                            // getJSONArray throws when Queue is missing, which jumps to the catch
                            // and leaves the keys after this point out of the backup.
                            val queue = board?.getJSONArray("Queue") ?: JSONArray()
                            for (i in 0 until queue.length()) {
                                val element = queue.getJSONObject(i) ?: JSONObject()
                                val cleanBoard = cleanJson(element)
                                jsArray.put(cleanBoard)
                            }
                            obj.put("SkippedBoards", jsArray)
                        }
                        if (hasSkippedRounds) {
                            val roundQueue = skippedBoards.get("round")
                            val queue = roundQueue?.getJSONArray("Queue") ?: JSONArray()
                            obj.put("SkippedRound", queue)
                        }
                        if (hasSkippedSessions) {
                            val session = skippedBoards.get("session")
                            obj.put("SkippedSession", session)
                        }
                    } catch (e: JSONException) {
                        Logger.crash(e)
                    }


                    // An object left empty by an early JSON error is not exported.
                    if (obj.length() != 0) {
                        allGames.put(obj)
                    }
                }

                val server = JSONObject()
                server.put("Server", serverName)
                server.put("Cache", allGames)

                // The millisecond timestamp suffix gives each backup its own file name.
                val fileToSend = File(FileUtils.DOWNLOADS_FOLDER, "BpMDealerBackup_" + System.currentTimeMillis())
                fileToSend.createNewFile()

                try {
                    FileOutputStream(fileToSend).use { outputStream ->
                        outputStream.write(server.toString().toByteArray())
                    }
                } catch (e: IOException) {
                    Logger.exception(e)
                    callback(null)
                    return@launch
                }
                callback(fileToSend)
            }
        } ?: callback(null)
    }

    // loading results
    fun loadResultsForView(serverName: String?, tableID: String?, callback: (String, ScoreType, List<BoardResult>) -> Unit) {
        // Each folder with a matching TableID triggers the callback once, on the main thread via
        // loadAll. With no summaries at all, it gets an empty table name, MP and no results. If
        // summaries exist but none matches, it is never called.
        loadAll(serverName, object : SuccessCallback<ArrayDeque<JSONObject>> {
            override fun success(response: ArrayDeque<JSONObject>) {
                if (response.isEmpty()) {
                    callback("", ScoreType.MP, emptyList())
                    return
                }
                for (jsonObject in response) {
                    if (jsonObject.optString("TableID") != tableID) continue
                    val tableNum = jsonObject.optString("TableNum")
                    val sessionID = jsonObject.optString("SessionID")
                    val path = jsonObject.optString("Path")
                    val totalBoards = jsonObject.optInt("TotalBoards")
                    val scoreType = ScoreType.from(jsonObject.optInt("ScoreType", 1))
                    val results = ArrayList<BoardResult>()
                    // Boards are numbered 1 to TotalBoards; a board with no stored or scorable
                    // result comes back empty and is skipped.
                    for (i in 1 until totalBoards + 1) {
                        val data = loadResults(tableNum, sessionID, JSONObject(), i, path, true, false)
                        if (data.length() != 0) {
                            // Gson maps the result JSON onto BoardResult, and a missing board
                            // number is filled from the loop index.
                            val boardResult = Gson().fromJson(data.toString(), BoardResult::class.java)
                            if (boardResult.boardNumber == null) {
                                boardResult.boardNumber = i.toString()
                            }
                            results.add(boardResult)
                        }
                    }
                    callback(jsonObject.optString("Table"), scoreType, results)
                }
            }
        })
    }

    /**
     * Fills and returns the caller's json, or returns an empty object for board 0. An empty path
     * reads the active game through the map; any other path is read via look. A result holding
     * RealResult is returned as is when past is set, and otherwise becomes the single FreqEntry.
     * Any other result is scored from its State. Without State, json comes back unchanged. With
     * onView set, only the built row is returned; otherwise that row becomes the single FreqEntry.
     */
    fun loadResults(tableNum: String, sessionId: String, json: JSONObject, board: Int, path: String, onView: Boolean, past: Boolean): JSONObject {
        if (board == 0) return JSONObject()
        val current: ServerCache = if (path.isEmpty()) {
            get(CacheCodes.Results)
        } else {
            look(path, CacheCodes.Results)
        }
        val result = current.get(board.toString())

        try {
                if (result != null) {
                    if (result.has("RealResult")) {
                        if (!past) {
                            json.put("DistNum", result.optInt("board_number", 0))
                            json.put("RoundNum", result.optInt("RoundNum", 0))
                            json.put("ExpandFrequencyTables", 0)
                            json.put("CurrentTable", true)

                            val freqEntry = JSONArray()
                            freqEntry.put(result)

                            json.put("FreqEntry", freqEntry)
                        } else {
                            return result
                        }
                    } else {
                        val enterData = result.optJSONObject("State") ?: return json
                        val boardEntity = Board()
                        boardEntity.GetState().FromJSON(enterData)

                        val measurer = ScoreMeasurer()
                        // The measured score is North-South's; East-West get its negation, e.g.
                        // 420 and -420.
                        val points = measurer.getResult(boardEntity)

                        json.put("NumberOfResults", 1)
                        json.put("ExpandFrequencyTables", 0)
                        json.put("DistNum", result.optInt("BoardNum", 0))
                        json.put("RoundNum", result.optInt("RoundNum", 0))
                        json.put("SessionID", sessionId)

                        val rawResult = JSONObject()

                        val state = boardEntity.GetState()

                        rawResult.put("Count", 1)
                        rawResult.put("NSScore", points)
                        rawResult.put("NSPoint", "-/-")
                        rawResult.put("EWScore", -points)
                        rawResult.put("EWPoint", "-/-")
                        var contract = state.GetContract()
                        if (contract != null && contract.isNotEmpty()) {
                            // Moves the first character of the contract to the end, e.g. "ABC"
                            // becomes "BCA".
                            contract = contract.substring(1) + contract[0]
                        }
                        rawResult.put("Contract", contract)
                        rawResult.put("Tricks", state.GetNumberOfTricks())
                        rawResult.put("LeadCard", state.GetOpeningLead())
                        rawResult.put("CombiPercentage", "-/-")


                        rawResult.put("TableNum", tableNum)
                        rawResult.put("NS_Perc", "-/-")
                        rawResult.put("Percentage", "-/-")
                        rawResult.put("CombiPercentage", "-/-")
                        rawResult.put("EW_Perc", "-/-")

                        if (onView) {
                            return rawResult
                        }
                        val freqEntry = JSONArray()
                        freqEntry.put(rawResult)
                        json.put("FreqEntry", freqEntry)
                    }
                }
            } catch (e: JSONException) {
            Logger.exception(e)
        }

        return json
    }

    fun showResultsHistory(service: SpinnerService, activity: Activity) {
        try {
            // Only exceptions thrown while starting the load are swallowed here; the callback runs
            // later, outside this try, and posts the dialog to the main thread.
            loadResultsForView(service.serverName, service.GetTableSelection()) { tableNum, scoreType, results ->
                LauncherScope.launchOnMain(Runnable { SyncBoardResultsDialog(activity, true, tableNum, scoreType, results).show() })
            }
        } catch (ignored: Throwable) { }
    }
}
