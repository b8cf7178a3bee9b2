/*
 * Contract for asynchronous user search, with results returned through the callback.
 */
package com.caltalor.search

interface UsersRepository {
    fun search(query: String, searchType: SearchType = SearchType.Global, callback: (List<FoundUser>) -> Unit)
}
