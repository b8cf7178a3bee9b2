/*
 * Maps integer codes to the two scoring kinds; from returns MP for any unknown code.
 */
package com.caltalor.SpinnerApp.entities

enum class ScoreType(val value: Int) {
    MP(1), // Match points
    IMPs(2);  // International Match points aka Imps

    val isMP: Boolean
        get() = value == MP.value
    val isIMPs: Boolean
        get() = value == IMPs.value

    companion object {
        private val map = ScoreType.values().associateBy(ScoreType::value)
        fun from(value: Int) = map[value] ?: MP
    }
}
