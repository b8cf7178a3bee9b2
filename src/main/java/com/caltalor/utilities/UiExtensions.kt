/*
 * Visibility toggles; hide uses GONE, removing the view from layout.
 */
package com.caltalor.utilities

import android.view.View

fun View.show() {
    visibility = View.VISIBLE
}

fun View.hide() {
    visibility = View.GONE
}
