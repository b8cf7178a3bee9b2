package com.caltalor.SpinnerApp.cache

import java.io.IOException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

fun String.encodeMD5(): String {
	val md5: MessageDigest = try {
		MessageDigest.getInstance("MD5")
	} catch (e: NoSuchAlgorithmException) {
		return ""
	}

	// OR-ing 0x100 forces three hex digits and substring keeps the last two, e.g. byte 0x0A ->
	// "10a" -> "0a"; output is 32 lowercase chars.
	return md5.digest(this.encodeToByteArray())
		.fold(StringBuffer()) { buffer, it ->
			buffer.append(Integer.toHexString(0x100 or (it.toInt() and 0xff)).substring(1, 3))
		}.toString()
}

/**
 * Uppercase, two digits per byte, e.g. -1 -> "FF".
 */
@Throws(IOException::class)
fun ByteArray.toHexString() =
	this.joinToString("") { "%02X".format(it.toInt() and 0xff) }
