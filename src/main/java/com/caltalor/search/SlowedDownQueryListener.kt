/*
 * Debounces SearchView typing: each non-blank change restarts a ResetTimerTask, and the stored
 * query reaches the callback only when that timer finishes. Blank text and submitted queries reach
 * the callback at once.
 */
package com.caltalor.search

import android.support.v7.widget.SearchView

import com.caltalor.powermode.ResetTimerTask

class SlowedDownQueryListener (val callback: (String) -> Unit) : SearchView.OnQueryTextListener {

    private val countDownTimer: ResetTimerTask

    private var query = ""

    override fun onQueryTextChange(newQuery: String?): Boolean {
        // Cancelling first means a blank query also drops any pending delayed callback.
        countDownTimer.cancel()
        if (newQuery.isNullOrBlank()) {
            callback("")
            return true
        }
        countDownTimer.start()
        // The query is stored in a field rather than captured, since onFinish reads whatever query
        // is current when the timer finishes.
        query = newQuery
        return true
    }

    override fun onQueryTextSubmit(submittedQuery: String?): Boolean {
        submittedQuery?.let(callback)
        return true
    }

    init {
        // Passes on the latest query only once the timer runs out without being restarted
        countDownTimer = ResetTimerTask (object : ResetTimerTask.Callback {
            override fun onFinish() {
                callback(query)
            }
        }, 2000)
    }
}
