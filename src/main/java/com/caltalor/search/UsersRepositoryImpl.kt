/*
 * Forwards searches to the ControlServer for one fixed club and sends the scope's type number.
 */
package com.caltalor.search

import com.caltalor.SpinnerApp.ControlServer
import com.caltalor.common_callbacks.ErrorCallback
import com.caltalor.common_callbacks.SuccessCallback

class UsersRepositoryImpl(private val server: ControlServer, private val clubId: String) : UsersRepository {
    override fun search(query: String, searchType: SearchType, callback: (List<FoundUser>) -> Unit) {
        server.searchUser(query, clubId, searchType.type,
            SuccessCallback { callback(it as List<FoundUser>) },
            ErrorCallback { callback(listOf()) }
        )
    }
}
