package com.caltalor

/**
 * Callback object with no arguments and an empty invoke.
 */
object StorageCrcNoopLambda : () -> Unit {
    override fun invoke() {}

}
