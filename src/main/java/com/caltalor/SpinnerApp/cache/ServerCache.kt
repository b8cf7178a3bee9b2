/*
 * Wraps one cache location under a game folder: either a single JSON file or a directory of entry
 * files. The constructor creates that location on disk. The get, put, update, setNew and add
 * methods read or rewrite whole files as JSON text or raw bytes. In the History cache, every entry
 * name is replaced by its MD5 hex before touching disk, so callers always pass plain names. mIndex
 * is a cursor over directory entries, moved by next and cleared by the reset methods.
 */
package com.caltalor.SpinnerApp.cache

import com.caltalor.utilities.FileUtils
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.FileReader
import java.io.FileWriter
import java.io.IOException
import java.io.Reader
import java.io.Writer
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class ServerCache(root: String, code: CacheCodes) {
	/**
	 * Either the JSON file itself or the directory of entry files, depending on mCode.isFile; once
	 * reset sets it to null, most operations do nothing or return empty.
	 */
	var mPath: File? = null
	/**
	 * Cursor used by next(); it counts positions in the directory listing, not names.
	 */
	private var mIndex = 0

	//this is the cache code, that are stored CacheCodes
	var mCode: CacheCodes? = null

	/**
	 * A null or missing file, an empty file, or any read or parse error yields an empty JSONObject
	 * rather than null.
	 */
	private fun get(file: File?): JSONObject {
		if (file == null) {
			return JSONObject()
		}
		if (!file.exists()) {
			return JSONObject()
		}

		var json = JSONObject()

		try {
			val reader = FileReader(file) as Reader
			val br = BufferedReader(reader)
			var jsonString = ""
			var line: String?
			// the final null line is appended as well, so an empty file reads as "null"
			do {
				line = br.readLine()
				jsonString += line
			} while (line != null)

			br.close()

			if (jsonString.isNotEmpty())
				if (jsonString != "null")
					json = JSONObject(jsonString)
		} catch (e: IOException) {
			e.printStackTrace()
		} catch (e: JSONException) {
			e.printStackTrace()
		}

		return json
	}

	private fun getBinary(file: File?): ByteArray {
		if (file == null) {
			return ByteArray(0)
		}
		if (!file.exists()) {
			return ByteArray(0)
		}

		var bytes = ByteArray(0)

		try {
			val reader = FileInputStream(file)
			bytes = reader.use { it.readBytes() }
		} catch (e: IOException) {
			e.printStackTrace()
		} catch (e: JSONException) {
			e.printStackTrace()
		}

		return bytes
	}

	init {
		setPath(root, code)
	}

	fun getPath(): File? {
		return mPath
	}

	/**
	 * Parent directories are made first. A missing location then becomes an empty file or a
	 * directory, depending on the code, and an IOException while doing so is ignored.
	 */
	fun setPath(root: String, code: CacheCodes) {
		mPath = File(root + "/" + code.value)
		mCode = code

		if (!mPath!!.exists()) {
			try {
				val dir = mPath!!.parentFile.absolutePath
				//creates parent directory
				File(dir).mkdirs()
				if (code.isFile) {
					mPath!!.createNewFile()
				} else {
					mPath!!.mkdirs()
				}
			} catch (e: IOException) {
			}
		}
	}

	fun get(): JSONObject {
		return get(mPath)
	}

	fun getBinary(): ByteArray {
		return getBinary(mPath)
	}

	fun getBinary(name: String): ByteArray {
		var n = name
		if (mCode == CacheCodes.History) {
			n = name.encodeMD5()
		}
		return getBinary(File(mPath!!.absolutePath + "/" + n))
	}

	/**
	 * The index is a position in listFiles, whose order Java does not guarantee; out of range, or
	 * an unlistable directory, gives null.
	 */
	operator fun get(index: Int): JSONObject? {
		if (mPath == null) {
			return null
		}
		val files = mPath!!.listFiles() ?: return null
		return if (index >= files.size) {
			null
		} else get(files[index])
	}

	operator fun get(name: String): JSONObject? {
		if (mPath == null) return null
		if (mCode == null) return null

		// File caches have no named entries, so lookups by name on them always return null.
		if (mCode!!.isFile) return null

		var n = name
		if (mCode == CacheCodes.History) {
			n = name.encodeMD5()
		}

		val file = File(mPath!!.absolutePath + "/" + n)
		return if (file.exists()) {
			get(file)
		} else null
	}

	/**
	 * Entry count of a directory cache; file caches and unlistable directories count as 0.
	 */
	fun count(): Int {
		return if (mCode == null || mCode!!.isFile || mPath == null) {
			0
		} else if (mPath!!.listFiles() == null) {
			0
		} else {
			mPath!!.listFiles().size
		}
	}

	/**
	 * Puts a byte array into a file called name
	 */
	fun putBinary(index: Int, data: ByteArray) {
		putBinary(index.toString(), data)
	}

	fun putBinary(name: String, data: ByteArray) {
		if (mPath == null) return
		// Empty data is not written, so the file keeps its previous bytes.
		if (data.isEmpty()) return

		//uses a stringified version of the hashcode (MD5)
		var n = name
		if (mCode == CacheCodes.History) {
			n = name.encodeMD5()
		}

		val file = File(mPath!!.absolutePath + "/" + n)
		if (!file.exists()) {
			try {
				file.createNewFile()
			} catch (e: IOException) {
				e.printStackTrace()
			}

		}

		setNew(file, data)
	}

	fun put(index: Int, json: JSONObject?, isQueue: Boolean, isNotUpdate: Boolean) {
		put(index.toString(), json, isQueue, isNotUpdate)
	}

	/**
	 * With isQueue, json is appended to the entry's Queue array. Otherwise, isNotUpdate overwrites
	 * the entry with json. With neither flag set, json's top-level keys are merged into the stored
	 * object.
	 */
	fun put(name: String, json: JSONObject?, isQueue: Boolean, isNotUpdate: Boolean) {
		if (mPath == null) return
		if (json == null) return

		//uses a stringified version of the hashcode (MD5)
		var n = name
		if (mCode == CacheCodes.History) {
			n = name.encodeMD5()
		}

		val file = File(mPath!!.absolutePath + "/" + n)
		if (!file.exists()) {
			try {
				file.createNewFile()
			} catch (e: IOException) {
				e.printStackTrace()
			}

		}

		if (isQueue) {
			val jsonCache = get(file)

			var array = jsonCache.optJSONArray("Queue")
			if (array == null) array = JSONArray()

			array.put(json)
			try {
				jsonCache.put("Queue", array)
			} catch (e: JSONException) {
				e.printStackTrace()
			}

			update(file, jsonCache)
		} else if (isNotUpdate) {
			setNew(file, json.toString())
		} else {
			update(file, json)
		}
	}

	fun update(json: JSONObject?) {
		update(mPath, json)
	}

	/**
	 * Only the difference is updated
	 */
	fun update(name: String, json: JSONObject?) {
		if (mPath == null) return

		var n = name
		if (mCode == CacheCodes.History) {
			n = name.encodeMD5()
		}

		val file = File(mPath!!.absolutePath + "/" + n)
		update(file, json)
	}

	/**
	 * Merges only top-level keys: {a:1, b:2} updated with {b:3} becomes {a:1, b:3}, and nested
	 * objects are replaced whole.
	 */
	fun update(file: File?, json: JSONObject?) {
		if (file == null) return
		if (json == null) return
		try {
			// The old content must be read first, because opening the FileWriter truncates the
			// file.
			val jsonCache = get(file)

			val writer = FileWriter(file) as Writer
			val buffWriter = BufferedWriter(writer)
			buffWriter.flush()

			val keys = json.keys()
			while (keys.hasNext()) {
				val key = keys.next()
				jsonCache.put(key, json.get(key))
			}

			buffWriter.write(jsonCache.toString())
			buffWriter.close()
		} catch (e: Exception) {
			e.printStackTrace()
		}

	}

	//returns next index object in cache
	operator fun next(): JSONObject? {
		var json: JSONObject? = null
		if (mIndex < count()) {
			json = get(mIndex++)
		}
		return json
	}

	/**
	 * Gets the last object in the cache
	 */
	fun last(): JSONObject? {
		return if (count() == 0) {
			null
		} else get(count() - 1)
	}

	/**
	 * Returns raw file names, so History entries come back as MD5 hashes rather than the names
	 * given to put.
	 */
	fun getList(): Array<String> {
		return if (mPath == null || mCode == null || mCode!!.isFile) {
			arrayOf()
		} else mPath!!.list()
	}

	/**
	 * Resets the index and sets path to null
	 */
	fun reset() {
		mIndex = 0
		mPath = null
	}

	fun resetIndex() {
		mIndex = 0
	}

	fun exists(): Boolean {
		return if (mPath == null) {
			false
		} else mPath!!.exists()
	}

	fun exists(name: String): Boolean {
		if (mPath == null) return false
		var n = name
		if (mCode == CacheCodes.History) {
			n = name.encodeMD5()
		}
		val file = File(mPath!!.absolutePath + "/" + n)
		return file.exists()
	}

	/**
	 * This overwrites old cache with newCache
	 */
	fun setNew(newCache: String?) {
		setNew(mPath, newCache)
	}

	/**
	 * Replaces the file's whole content with the text; a null file or text leaves it untouched.
	 */
	fun setNew(file: File?, newCache: String?) {
		if (file == null) return
		if (newCache == null) return
		try {
			val wFile = FileWriter(file) as Writer
			val buffWriter = BufferedWriter(wFile)
			buffWriter.flush()
			buffWriter.write(newCache)

			buffWriter.close()
		} catch (e: IOException) {
			e.printStackTrace()
		}

	}

	fun setNew(file: File?, newCache: ByteArray) {
		if (file == null) return
		try {
			val wFile = FileOutputStream(file)
			wFile.flush()
			wFile.write(newCache)
			wFile.close()
		} catch (e: IOException) {
			e.printStackTrace()
		}

	}

	/**
	 * This adds to current cache
	 */
	fun add(file: File?, array: JSONArray?) {
		if (file == null) return
		if (array == null) return
		try {
			//this is the current cache content
			val jsonCache = get(file)

			var playersArray = jsonCache.optJSONArray("Players")

			//adds players from the new array to the current array
			if (playersArray == null) {
				playersArray = JSONArray()
			}
			for (i in 0 until array.length()) {
				//the new player to be added
				val playerJson = array.optJSONObject(i)

				//getting the id (should be one per player)
				val playerId = playerJson.keys().next()

				//Check if player is already added.
				//If the player is added, replace current with new json content
				var isFound = false
				for (p in 0 until playersArray.length()) {
					val currentPlayer = playersArray.optJSONObject(p)
					if (currentPlayer != null)
						if (currentPlayer.has(playerId)) {
							isFound = true
							try {
								playersArray.put(p, playerJson)
							} catch (e: JSONException) {
								e.printStackTrace()
							}

						}
				}

				//add player if player is not found in cache
				if (!isFound) {
					playersArray.put(playerJson)
				}
			}

			try {
				jsonCache.put("Players", playersArray)
			} catch (e: JSONException) {
				e.printStackTrace()
			}

			val wFile = FileWriter(file) as Writer
			val buffWriter = BufferedWriter(wFile)
			buffWriter.flush()
			buffWriter.write(jsonCache.toString())

			buffWriter.close()
		} catch (e: Exception) {
			e.printStackTrace()
		}

	}

	fun add(array: JSONArray?) {
		add(mPath, array)
	}

	/**
	 * Remove either a player or file
	 */
	fun remove(name: String?) {
		if (name == null) {
			return
		}
		if (mPath == null) return
		var n = name
		if (mCode == CacheCodes.History) {
			n = name.encodeMD5()
		}

		val file = File(mPath!!.absolutePath + "/" + n)

		if (file.exists()) {
			FileUtils.deleteFileWithAttempts(file, 5)
		}
	}
}
