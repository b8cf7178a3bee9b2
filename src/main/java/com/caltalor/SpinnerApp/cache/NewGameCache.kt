package com.caltalor.SpinnerApp.cache

/**
 * Names the new-game entry (CacheCodes.Game) where MasterGameServer asks CacheController for it.
 * The entry itself is a ServerCache; this type only tags the call.
 */
class NewGameCache
