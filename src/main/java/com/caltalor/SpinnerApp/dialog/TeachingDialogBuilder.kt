/*
 * Variant of CustomDialogBuilder whose create and show both put the teaching launcher icon on the
 * resulting AlertDialog, so either entry point shows the same icon.
 */
package com.caltalor.SpinnerApp.dialog

import android.content.Context
import android.support.v7.app.AlertDialog

import com.caltalor.SpinnerApp.R

class TeachingDialogBuilder(context: Context) : CustomDialogBuilder(context) {
    override fun create(): AlertDialog {
        val dialog = super.create()
        dialog.setIcon(R.drawable.ic_launcher_dark_teach)
        return dialog
    }

    override fun show(): AlertDialog {
        val dialog = super.show()
        dialog.setIcon(R.drawable.ic_launcher_dark_teach)
        return dialog
    }
}
