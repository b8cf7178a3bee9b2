package com.caltalor.SpinnerApp.entities

/**
 * Maps integer codes to app types; fromInt returns Dealer for unknown codes.
 */
enum class AppType(val value: Int) {
    Dealer(0),
    Tray(1);

    companion object {
        private val map = AppType.values().associateBy(AppType::value)
        fun fromInt(value: Int) = map[value] ?: Dealer // Dealer is default
    }

}
