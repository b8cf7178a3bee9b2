/*
 * Callback taking a command number and its payload bytes.
 */
package com.caltalor

interface WarningCallback {
    fun run(command: Int, payload:ByteArray)
}
