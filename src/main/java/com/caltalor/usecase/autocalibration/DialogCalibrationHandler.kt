/*
 * Shows calibration state in a non-cancelable alert dialog with a progress bar and reuses the
 * dialog's buttons as calibration moves on. calibrationNeeded must run first because it builds and
 * shows the dialog; until then every other handler call does nothing through the null dialog.
 * Button clicks go to the ButtonClickListener or launch an ACTION_VIEW intent for the instructions
 * page.
 */
package com.caltalor.usecase.autocalibration

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.support.v7.app.AlertDialog
import android.view.View
import android.widget.Button
import android.widget.ProgressBar

import com.caltalor.SpinnerApp.R
import com.caltalor.SpinnerApp.dialog.CustomDialogBuilder

class DialogCalibrationHandler(private val c: Context, private val buttonClickListener: ButtonClickListener) : CalibrationHandler {

    /**
     * Found only after the dialog is shown, so any progress toggle before that does nothing.
     */
    var progressBar : ProgressBar? = null;
    private var dialog : AlertDialog? = null;

    interface ButtonClickListener {
        fun positiveClicked();
    }

    override fun calibrationStarted() {
        progress(true);
        dialog?.setMessage("Calibration has been started")
        // Hiding all three buttons leaves no clickable action until an error or done event shows
        // one again.
        hideButton(DialogInterface.BUTTON_POSITIVE)
        hideButton(DialogInterface.BUTTON_NEGATIVE)
        hideButton(DialogInterface.BUTTON_NEUTRAL)
    }

    override fun calibrationError() {
        progress(false);
        dialog?.setMessage("Calibration error has been occurred");
        setButton(DialogInterface.BUTTON_NEGATIVE, R.string.caption_try_again) { buttonClickListener.positiveClicked() };
    }

    override fun calibrationDone() {
        dialog?.setMessage("Calibration has been done")
        progress(false)
        // Because the button's own click listener has been replaced, the dialog closes only
        // through this explicit dismiss.
        setButton(DialogInterface.BUTTON_NEGATIVE, android.R.string.ok) { dialog?.dismiss() }
    }

    override fun calibrationProgressChanged(progress: Int) {
        dialog?.setMessage("Calibration progress: " + progress)
    }

    override fun calibrationNeeded() {
        dialog = CustomDialogBuilder(c)
                .setOnShowListener {
                    val b : AlertDialog? = dialog
                    progressBar = b?.findViewById(R.id.progress_bar)
                    // Setting the button view's own click listener replaces the dialog's default
                    // handler, so clicks no longer close the dialog automatically.
                    setButton(DialogInterface.BUTTON_POSITIVE, R.string.caption_start_calibration) { buttonClickListener.positiveClicked() }
                    setButton(DialogInterface.BUTTON_NEGATIVE, R.string.show_instructions) { showCalibrationInstructions() }
                }
                .setTitle(R.string.title_autocalibration)
                .setView(R.layout.dialog_with_progress)
                .setCancelable(false)
                .setPositiveButton(R.string.caption_start_calibration, null)
                .setNegativeButton(R.string.show_instructions, null)
                .setMessage("Calibration is needed. Please follow the instructions to sort cards, clicks OK and insert these cards")
                .show()
    }

    internal fun showCalibrationInstructions() {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://cardmaker.example/how-to-calibrate/"))
        c.startActivity(intent)
    }

    override fun dealerCalibrated() {
        dialog?.setMessage("Finishing calibrating the dealer...\nPlease wait")
    }

    private fun progress(progress : Boolean) {
        progressBar?.visibility = if (progress) View.VISIBLE else View.GONE
    }

    internal fun setButton(button: Int,
                           caption: Int,
                           callback : () -> Unit
    ) {
        // Also makes the button visible again, undoing an earlier hideButton; a missing button is
        // ignored.
        val b : Button? = dialog?.getButton(button);
        b?.show();
        b?.setText(caption)
        b?.setOnClickListener { callback() }
    }

    private fun hideButton(button: Int) {
        dialog?.getButton(button).hide();
    }
}

/**
 * The nullable receiver lets callers apply this directly to a getButton result without a null
 * check.
 */
private fun View?.show() {
    this?.visibility = View.VISIBLE
}

private fun View?.hide() {
    this?.visibility = View.GONE
}
