/*
 * Carries the user picked in a search dialog to other observers in the same activity.
 */
package com.caltalor.search

import android.arch.lifecycle.LiveData
import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.ViewModel

class SearchRegisteringViewModel : ViewModel() {
    private var foundUser = MutableLiveData<FoundUser>()

    fun setSelectedUser(user: FoundUser) {
        // postValue lets this be called from any thread. clearSelectedUser posts null, so
        // observers must accept null.
        foundUser.postValue(user)
    }

    fun clearSelectedUser() {
        foundUser.postValue(null)
    }


    val selectedUser get() = foundUser as LiveData<FoundUser>

}
