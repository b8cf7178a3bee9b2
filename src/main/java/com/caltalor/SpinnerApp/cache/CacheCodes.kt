package com.caltalor.SpinnerApp.cache

/**
 * Cache locations; [isFile] tells whether the cache is a single file or a directory of files
 */
enum class CacheCodes(val value: String, isFileCache: Boolean) {
	Game("game", true),

	Info("info", true),

	/**
	 * The player registration
	 */
	Players("player_reg", true),

	/**
	 * A teacher's cache
	 */
	Teacher("teacher", true),

	/**
	 * A player's history, stored under MD5 encoded names
	 */
	History("history", false),

	PlayedBoards("played_boards", false),

	Results("results", false),

	Statistics("statistics", false),

	Skip("skip", false);

	/**
	 * value is the path segment under the cache root; isFile chooses createNewFile instead of
	 * mkdirs.
	 */
	val isFile = isFileCache
}
