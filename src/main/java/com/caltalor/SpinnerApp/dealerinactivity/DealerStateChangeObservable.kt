/*
 * Contract for broadcasting dealer state transitions, as old and new integer states, to registered
 * observers.
 */
package com.caltalor.SpinnerApp.dealerinactivity

interface DealerStateChangeObservable {
    fun subscribe(observer: DealerStateObserver)
    fun unsubscribe(observer: DealerStateObserver)
    fun notify(oldState: Int, newState: Int)
}
