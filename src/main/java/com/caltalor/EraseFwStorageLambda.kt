/*
 * Empty no-argument callback object whose invoke does nothing.
 */
package com.caltalor

object EraseFwStorageLambda : () -> Unit {
    override fun invoke() {}
}
