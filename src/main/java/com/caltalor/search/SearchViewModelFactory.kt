/*
 * Builds SearchViewModel with the given repository so that ViewModelProviders can create it
 * despite the constructor argument.
 */
package com.caltalor.search

import android.arch.lifecycle.ViewModel
import android.arch.lifecycle.ViewModelProvider

class SearchViewModelFactory(private val repository: UsersRepository) : ViewModelProvider.NewInstanceFactory() {
    override fun <T : ViewModel?> create(modelClass: Class<T>): T {
        // Passes for SearchViewModel or any supertype, such as ViewModel itself; any other class
        // throws.
        if (!modelClass.isAssignableFrom(SearchViewModel::class.java)) {
            throw IllegalArgumentException("Unknown viewmodel")
        }
        @Suppress ("UNCHECKED_CAST")
        return SearchViewModel(repository) as T
    }
}
