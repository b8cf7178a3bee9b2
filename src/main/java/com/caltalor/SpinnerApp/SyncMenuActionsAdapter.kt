/*
 * Shows SyncMenuItem titles as RecyclerView rows, one row per list entry, each inflated from the
 * same row layout. Binding stores the row's index in its item and sets the row's click handler. A
 * click runs the item's own OnClick and then reports action 0 to the ActionSelectedCallback shared
 * by every row.
 */
package com.caltalor.SpinnerApp

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

class SyncMenuActionsAdapter(
    private val actions: List<SyncMenuItem>,
    private val actionSelectedCallback: ActionSelectedCallback
) : RecyclerView.Adapter<SyncMenuActionsAdapter.ActionViewHolder>() {

    /**
     * Each onCreateViewHolder call overwrites this, so it refers only to the most recently created
     * holder, not to every row.
     */
    var holder: ActionViewHolder? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ActionViewHolder {
        holder = ActionViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.item_dealer_action,
                parent,
                false
            ), actionSelectedCallback
        )

        return holder!!
    }

    override fun onBindViewHolder(actionViewHolder: ActionViewHolder, position: Int) {
        actionViewHolder.bind(actions[position], position)
    }

    override fun getItemCount(): Int {
        return actions.size
    }

    /**
     * Redraws only the row at position through the base adapter. An index outside actions throws
     * from the list lookup before any notification is sent.
     */
    fun notifyItemChanged(position: Int, subPosition: Int) {
        val item = actions[position]
        super.notifyItemChanged(position)
    }


    interface ActionSelectedCallback {
        fun actionSelected(actionId: Int)
    }

    inner class ActionViewHolder(
        itemView: View,
        internal val actionSelectedCallback: ActionSelectedCallback
    ) : RecyclerView.ViewHolder(itemView) {
        private val tvTitle: TextView = itemView.findViewById(R.id.tvTitle)
        val rvSubItems: RecyclerView = itemView.findViewById(R.id.rvSubActions)
        private val ivArrow: View = itemView.findViewById(R.id.ivArrow)
        private val context: Context = itemView.context

        fun bind(item: SyncMenuItem, position: Int) {
            // Storing the index here lets the item's OnClick read which row it was last bound to;
            // rebinding a recycled holder replaces it.
            item.position = position
            tvTitle.text = item.title

            makeSimple(item)
        }

        private fun makeSimple(item: SyncMenuItem) {
            itemView.setOnClickListener {
                // A row whose item has no callback ignores clicks, so actionSelected is not
                // reported for it.
                if (item.callback != null) {
                    item.callback?.onClick(item)
                    actionSelectedCallback.actionSelected(0)
                }
            }
            ivArrow.visibility = View.GONE
        }
    }
}
