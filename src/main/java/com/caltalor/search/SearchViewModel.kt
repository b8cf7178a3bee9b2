/*
 * Runs user searches through a UsersRepository and publishes the results, errors and a progress
 * flag as LiveData. Each search takes a new request number. A response is applied only if no later
 * search or clear has started since.
 */
package com.caltalor.search

import android.arch.lifecycle.LiveData
import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.ViewModel
import android.text.TextUtils

class SearchViewModel(private val repo: UsersRepository) : ViewModel() {


    private val results = MutableLiveData<List<FoundUser>>()
    private val errors = MutableLiveData<Throwable>()
    private val progress = MutableLiveData<Boolean>()
    private var latestRequest = 0

    fun doSearch(query: CharSequence, type: SearchType) {
        if (TextUtils.isEmpty(query)) {
            // Raising the counter on clear makes any pending response stale, so that response
            // can't overwrite the emptied list.
            latestRequest++
            results.setValue(emptyList())
            progress.value = false
            return
        }
        // A search already running is superseded; only the latest response is handled
        val request = ++latestRequest
        progress.value = true
        repo.search(query.toString(), type) { if (request == latestRequest) handleResponse(it) }
    }

    private fun handleResponse(foundUsers: List<FoundUser>) {
        progress.value = false
        results.value = foundUsers
        // An empty list is also reported as an error, and this covers repository failures that
        // come back as empty lists.
        if (foundUsers.isEmpty()) {
            errors.value = Throwable("No users found")
        }
    }

    fun searchResults(): LiveData<List<FoundUser>> = results
    fun errors(): LiveData<Throwable> = errors
    fun progress(): LiveData<Boolean> = progress

}
