/*
 * Contract and ordering options for registering players one by one.
 */
package com.caltalor.usecase.registration

interface OneByOneRegisteringBase {
    enum class Order {
        BY_PAIR, DEFAULT
    }

    fun start()
    fun registerNextPlayer()
}
