/*
 * Callbacks that receive calibration progress with its type, and failure or success signals.
 */
package com.caltalor.SpinnerApp.observer

interface DealingObserver {
    fun changed(progress: Int, calibType: Short)
    fun error()
    fun ok()
}
