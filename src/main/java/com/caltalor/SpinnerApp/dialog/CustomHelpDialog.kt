/*
 * Shows an HTML help message in a non-cancelable dialog that an OK button closes. newInstance sets
 * the message. onSaveInstanceState writes it to the bundle and onCreateDialog reads it back, so it
 * survives recreation. Html.fromHtml renders the text, with ImageGetter.FromAssets supplying
 * images and HtmlTagHandler given the tags it does not handle itself.
 */
package com.caltalor.SpinnerApp.dialog

import android.app.Dialog
import android.app.DialogFragment
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView

import com.caltalor.SpinnerApp.R
import com.caltalor.utilities.HtmlTagHandler
import com.caltalor.utilities.ImageGetter
import com.caltalor.utilities.utils

class CustomHelpDialog : DialogFragment() {
    var message: String = ""

    private fun inflateDialogLayout(): View {
        return LayoutInflater.from(activity).inflate(R.layout.dialog_help, null, false)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // A saved message replaces the field. If the bundle or the key is missing, the field keeps
        // its current value.
        savedInstanceState?.getString(KEY_MESSAGE)?.let { message = it }
        val customView: View = inflateDialogLayout()

        val helpMessageTextView = customView.findViewById(R.id.help_message) as TextView
        helpMessageTextView.text = Html.fromHtml(message, ImageGetter.FromAssets(), HtmlTagHandler())

        val dialog = AlertDialog.Builder(activity)
                .setView(customView)
                .setIcon(R.drawable.ic_launcher_dark)
                .setPositiveButton(android.R.string.ok, null)
                .setCancelable(false)
                .create()

        return utils.customizeDialogDivider(dialog)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(KEY_MESSAGE, message)
    }

    companion object {
        private const val KEY_MESSAGE = "message"

        fun newInstance(message: String): CustomHelpDialog {
            val dialogFragment: CustomHelpDialog = CustomHelpDialog()
            dialogFragment.message = message
            return dialogFragment
        }
    }
}
