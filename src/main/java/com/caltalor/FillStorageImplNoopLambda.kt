/*
 * No-argument callback object with an empty invoke body.
 */
package com.caltalor

object FillStorageImplNoopLambda : () -> Unit {
    override fun invoke() {}

}
