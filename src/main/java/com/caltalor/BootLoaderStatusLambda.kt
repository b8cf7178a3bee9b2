/*
 * Empty no-argument callback object; invoking it does nothing.
 */
package com.caltalor

object BootLoaderStatusLambda : () -> Unit {
    override fun invoke() {}
}
