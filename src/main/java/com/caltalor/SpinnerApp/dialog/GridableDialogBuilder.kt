/*
 * Extends CustomDialogBuilder so a dialog can show a grid of titled items, each marked available
 * or not and colored green or red. setGrid must run before create: it stores the caller's click
 * listener and builds the GridView. create wraps the grid in a padded container and keeps the
 * built dialog. A click on an enabled cell goes to that listener first, then dismisses the kept
 * dialog.
 */
package com.caltalor.SpinnerApp.dialog

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.GridView
import android.widget.LinearLayout
import android.widget.TextView
import java.util.Locale

import com.caltalor.SpinnerApp.R

class GridableDialogBuilder(c: Context) : CustomDialogBuilder(c), AdapterView.OnItemClickListener {

    @Suppress("CanBeParameter")
    data class GridItem(val title: String, val available: Boolean = false, val isHeader: Boolean) {
        constructor(title: String, available: Boolean) : this(title, available, false)
    }

    private var gridView: GridView? = null
    private lateinit var listener: AdapterView.OnItemClickListener
    private lateinit var dialog: AlertDialog

    /**
     * Both lateinit fields must already be set by setGrid and create; otherwise this throws
     * UninitializedPropertyAccessException.
     */
    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        listener.onItemClick(parent, view, position, id)

        dialog.dismiss()
    }

    fun setGrid(cols: Int, items: List<GridItem>, listener: AdapterView.OnItemClickListener): GridableDialogBuilder {
        this.listener = listener
        // Each call builds a fresh GridView and replaces any earlier one.
        gridView = GridView(context)
        gridView?.numColumns = cols
        gridView?.setVerticalSpacing(context.resources.getDimensionPixelSize(R.dimen.activity_margin))
        gridView?.setHorizontalSpacing(context.resources.getDimensionPixelSize(R.dimen.grid_horizontal_spacing))

        gridView?.adapter = GridStatusAdapter(context, items)

        gridView?.onItemClickListener = this
        return this
    }

    @SuppressLint("InflateParams")
    override fun create(): AlertDialog {
        // Without setGrid, create keeps the plain builder behavior and adds no grid.
        if (gridView != null) {
            val padding = context.resources.getDimensionPixelSize(R.dimen.activity_margin)
            val params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            params.setMargins(padding, padding, padding, padding)

            val viewContainer = LayoutInflater.from(context).inflate(R.layout.container_with_padding, null, false) as LinearLayout
            viewContainer.addView(gridView, params)

            setView(viewContainer)
        }

        // Stored so onItemClick can dismiss this exact dialog after forwarding the click.
        dialog = super.create()
        dialog.setIcon(R.drawable.ic_launcher_dark_teach)
        return dialog
    }

    override fun show(): AlertDialog {
        val dialog = super.show()
        dialog.setIcon(R.drawable.ic_launcher_dark_teach)

        return dialog
    }

    class GridStatusAdapter(context: Context, itemsList: List<GridItem>) : ArrayAdapter<GridItem>(context, R.layout.dialog_grid_item, itemsList) {
        /**
         * Returning false makes the GridView consult isEnabled per position, so unavailable cells
         * ignore clicks.
         */
        override fun areAllItemsEnabled(): Boolean = false

        override fun isEnabled(position: Int): Boolean = getItem(position).available
        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val item = getItem(position)
            val color = if (item.available) {
                ContextCompat.getColor(context, R.color.green_800)
            } else {
                ContextCompat.getColor(context, R.color.red_500)
            }
            val v = super.getView(position, convertView, parent)
            val textView = v.findViewById(android.R.id.text1) as TextView

            // Headers always draw in white. Every other item uses the green or red chosen above.
            textView.setTextColor(if (item.isHeader) ContextCompat.getColor(context, R.color.white) else color)

            // Non-empty, non-header titles get the button background and a single-line marquee.
            // Unavailable ones are also drawn disabled in red.
            if (!item.isHeader && item.title.isNotEmpty()) {
                textView.background = ContextCompat.getDrawable(context, R.drawable.button)

                textView.ellipsize = TextUtils.TruncateAt.MARQUEE
                textView.isSingleLine = true

                if (!item.available) {
                    textView.setTextColor(color)
                    textView.isEnabled = false
                }
            } else if (item.title.isEmpty()) {
                val colorTransparent = ContextCompat.getColor(context, android.R.color.transparent)
                textView.background = ColorDrawable(colorTransparent)
            }

            // Titles are upper-cased with the device locale. Enablement is set again for every
            // item, so a view recycled through convertView does not keep the previous item's
            // state.
            textView.text = item?.title?.uppercase(Locale.getDefault())
            textView.isEnabled = item.available

            return v
        }
    }
}
