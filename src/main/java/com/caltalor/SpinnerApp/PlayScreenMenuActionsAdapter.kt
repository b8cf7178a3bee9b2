/*
 * Shows play-screen menu items in a RecyclerView, where an item with sub-items becomes an
 * expandable row that nests another instance of this adapter for its children. Tapping a leaf with
 * a callback runs its own OnClick and then reports actionSelected(0) to the shared callback. The
 * same callback object is passed down to every nested adapter, so a leaf at any depth reaches it.
 * Each bind also writes the row position back into the item.
 */
package com.caltalor.SpinnerApp

import android.content.Context
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

class PlayScreenMenuActionsAdapter constructor(
    private val actions: List<PlayScreenMenuItem>,
    private val actionSelectedCallback: ActionSelectedCallback
) :
    RecyclerView.Adapter<PlayScreenMenuActionsAdapter.ActionViewHolder>() {

    interface ActionSelectedCallback {
        fun actionSelected(actionId: Int)
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ActionViewHolder {

        val view =
            LayoutInflater.from(viewGroup.context)
                .inflate(R.layout.item_dealer_action, viewGroup, false)
        return ActionViewHolder(view, actionSelectedCallback)
    }

    override fun onBindViewHolder(actionViewHolder: ActionViewHolder, position: Int) =
        actionViewHolder.bind(actions[position],position)

    override fun getItemCount(): Int = actions.size



    inner class ActionViewHolder(itemView: View, private val actionSelectedCallback: ActionSelectedCallback) : RecyclerView.ViewHolder(itemView) {

        private val context = itemView.context
        private val tvTitle: TextView = itemView.findViewById(R.id.tvTitle)
        val rvSubItems: RecyclerView = itemView.findViewById(R.id.rvSubActions)
        private val ivArrow: View = itemView.findViewById(R.id.ivArrow)

        fun bind(item: PlayScreenMenuItem,position: Int) {
            // This is written on every bind, so item.position holds the row this item was last
            // bound to.
            item.position=position
            tvTitle.text = item.title

            // An empty subItems list makes the row a plain clickable action, and a non-empty one
            // makes it an expander.
            if (item.subItems.isEmpty()) {
                makeSimple(item)
            } else {
                makeComplex(item)
            }
        }

        private fun makeSimple(action: PlayScreenMenuItem) {
            itemView.setOnClickListener {
                // A leaf without a callback does nothing when tapped, and the shared callback is
                // not told either.
                if (action.callback != null) {
                    action.callback?.onClick(action)
                    actionSelectedCallback.actionSelected(0)
                }
            }

            // Needed because a recycled holder may have shown the arrow and the nested list for
            // an item with sub-items.
            ivArrow.visibility = View.GONE
            rvSubItems.visibility = View.GONE
        }

        private fun makeComplex(action: PlayScreenMenuItem) {
            ivArrow.visibility = View.VISIBLE
            // A new layout manager and nested adapter are created on each bind, so the sub-list
            // always shows the current subItems.
            rvSubItems.layoutManager = LinearLayoutManager(context)
            rvSubItems.adapter =
                PlayScreenMenuActionsAdapter(action.subItems, actionSelectedCallback)

            // Toggle the sub-item list and rotate the arrow accordingly
            itemView.setOnClickListener {
                // The visibility of rvSubItems is the only expanded or collapsed state; an arrow
                // angle of 0 means collapsed and 90 means expanded, animated over 300 ms.
                if (rvSubItems.visibility == View.VISIBLE) {
                    rvSubItems.visibility = View.GONE
                    ivArrow.animate().rotation(0f).setDuration(300).start()
                } else {
                    rvSubItems.visibility = View.VISIBLE
                    ivArrow.animate().rotation(90f).setDuration(300).start()

                }
            }
        }
    }
    // Items with sub-items rebind their row, which rebuilds the nested adapter
    fun notifyItemChanged(position: Int,subPosition: Int) {
        // Both branches read actions[position] first, so an out-of-range position throws before
        // any notification is sent.
        if(actions[position].subItems.isEmpty()) {
            super.notifyItemChanged(position)
        } else {
            // The payload lets the row keep its current holder, so its expanded state stays.
            super.notifyItemChanged(position, subPosition)
        }
    }
}
