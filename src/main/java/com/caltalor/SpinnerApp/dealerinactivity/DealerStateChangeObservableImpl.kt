/*
 * Keeps observers in an insertion-ordered list and forwards each notify call to them in that
 * order; duplicates are notified twice, and unsubscribe removes only the first match.
 */
package com.caltalor.SpinnerApp.dealerinactivity

class DealerStateChangeObservableImpl : DealerStateChangeObservable {
    private val subscribers: MutableList<DealerStateObserver> = arrayListOf()

    override fun subscribe(observer: DealerStateObserver) {
        subscribers.add(observer)
    }

    override fun unsubscribe(observer: DealerStateObserver) {
        subscribers.remove(observer)
    }

    override fun notify(oldState: Int, newState: Int) {
        subscribers.forEach { it.stateChanged(oldState, newState) }
    }
}
