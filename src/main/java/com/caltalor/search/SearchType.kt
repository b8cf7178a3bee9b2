/*
 * Search scopes whose type number is sent with the server's user search.
 */
package com.caltalor.search

enum class SearchType(val type: Int) {
    Club(0),
    Federation(1),
    Global(2)
}
