/*
 * Shows a non-cancelable dialog with three radio choices that stand for sensitivity values 300,
 * 200 and 100, and reports the picked value through Callback at once. The current value pre-checks
 * the matching button and is carried across recreation in the saved bundle. Only the return button
 * closes the dialog.
 */
package com.caltalor.SpinnerApp.dialog

import android.annotation.SuppressLint
import android.app.Dialog
import android.app.DialogFragment
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.RadioButton

import com.caltalor.SpinnerApp.R
import com.caltalor.utilities.utils

class AdjustOfflineDialog() : DialogFragment() {
    var callback: Callback? = null
    /**
     * This default matches none of 300, 200 or 100, so with it no radio button starts checked.
     */
    var sensitive = 150

    /**
     * Only this constructor sets callback. The bundle does not store it, so after a rebuild
     * through the no-argument constructor it is null and the safe calls skip every click.
     */
    @SuppressLint("ValidFragment") constructor(callback: Callback, sensitive: Int) : this() {
        this.callback = callback
        this.sensitive = sensitive
    }

    interface Callback {
        fun onChanged(sensitive: Int)
    }

    private fun inflateDialogLayout(): View {
        return LayoutInflater.from(activity).inflate(R.layout.dialog_adjust_offline, null, false)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("sensitive", sensitive)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Restores the stored value after recreation and keeps the current field if the key is
        // absent.
        if (savedInstanceState != null) sensitive = savedInstanceState.getInt("sensitive", sensitive)
        val customView: View = inflateDialogLayout()

        val low = customView.findViewById(R.id.rb_low) as RadioButton
        low.isChecked = sensitive == 300
        low.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Reports the choice without closing the dialog. The field sensitive is not
                // updated here, so the bundle still saves the value the dialog opened with.
                callback?.onChanged(300)
            }
        })

        val normal = customView.findViewById(R.id.rb_normal) as RadioButton
        normal.isChecked = sensitive == 200
        normal.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                callback?.onChanged(200)
            }
        })

        val high = customView.findViewById(R.id.rb_high) as RadioButton
        high.isChecked = sensitive == 100
        high.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                callback?.onChanged(100)
            }
        })

        val btReturn = customView.findViewById(R.id.bt_return) as Button
        btReturn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Any Throwable from dismiss is swallowed, so this click never propagates an
                // error.
                try {
                    dismiss()
                } catch (e: Throwable) {
                    //Ignore
                }
            }
        })

        val dialog = AlertDialog.Builder(activity)
                .setView(customView)
                .setIcon(R.drawable.ic_launcher_dark)
                .setCancelable(false)
                .create()

        // Passes the built dialog through the shared divider helper and returns whatever that
        // helper returns.
        return utils.customizeDialogDivider(dialog)
    }
}
