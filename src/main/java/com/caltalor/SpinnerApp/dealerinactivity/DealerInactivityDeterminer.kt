/*
 * Turns state callbacks from the observed Spinner into idle edges: start registers this object,
 * stop removes it, and the listener fires only when the idle flag flips; state 257 means busy, any
 * other state means idle.
 */
package com.caltalor.SpinnerApp.dealerinactivity

import com.caltalor.SpinnerApp.Spinner

class DealerInactivityDeterminer(private val dealer: Spinner, private val listener: (Boolean) -> Unit) : DealerStateObserver {
    private var idle: Boolean = false

    override fun stateChanged(oldState: Int, newState: Int) {
        val isIdle: Boolean = isIdle(newState)

        if (this.idle != isIdle) {
            this.idle = isIdle
            listener.invoke(this.idle)
        }
    }

    fun start() {
        dealer.observeDealerState(this)
    }

    fun stop() {
        dealer.unObserveDealerState(this)
    }

    private fun isIdle(newState: Int): Boolean {
        return newState != 257
    }
}
