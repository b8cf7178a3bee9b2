/*
 * Shows an info dialog with a title, a message and an OK button that has no listener; the
 * resource-id overload looks up both strings and then delegates.
 */
package com.caltalor.utilities

import android.content.Context
import android.support.annotation.StringRes
import com.caltalor.SpinnerApp.dialog.CustomDialogBuilder

object DialogUtils {

    fun showInfo(context: Context, title: String, msg: String) {
        CustomDialogBuilder(context)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, null)
                .show()
    }

    fun showInfo(c: Context, @StringRes title: Int, @StringRes msg: Int) {
        showInfo(c, c.getString(title), c.getString(msg))
    }
}
