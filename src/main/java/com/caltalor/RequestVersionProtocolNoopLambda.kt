package com.caltalor

/**
 * Empty no-argument callback object; its invoke has no effect.
 */
object RequestVersionProtocolNoopLambda : () -> Unit {
    override fun invoke() {}
}
