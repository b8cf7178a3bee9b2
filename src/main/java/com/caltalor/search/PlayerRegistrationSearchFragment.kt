/*
 * Search dialog that passes a clicked user to the activity-scoped registering ViewModel and then
 * closes.
 */
package com.caltalor.search

import android.arch.lifecycle.ViewModelProviders

class PlayerRegistrationSearchFragment : SearchFragment() {
    override fun handleUserClick(user: FoundUser) {
        ViewModelProviders.of(activity!!).get(SearchRegisteringViewModel::class.java).setSelectedUser(user)
        dismiss()
    }
}
