package com.caltalor.db

import android.content.Context

import com.orm.SugarContext

/**
 * Starts and stops Sugar ORM's context, around a schema rebuild in DbSchemeChecker.
 */
object SugarContextWrapper {

    @JvmStatic
    fun init(context: Context) {
        SugarContext.init(context)
    }

    @JvmStatic
    fun terminate() {
        SugarContext.terminate()
    }
}
