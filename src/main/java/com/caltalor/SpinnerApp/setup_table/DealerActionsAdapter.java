/*
 * Renders a tree of dealer actions as nested lists. Each leaf row sends its action id to the
 * shared callback when tapped. Each group row gets its own inner RecyclerView, backed by a new
 * adapter over the group's children and the same callback. Tapping a group row shows or hides that
 * inner list and rotates its arrow. Because groups recurse this way, any depth of nesting works,
 * and each selection reaches the one callback given at the top.
 */
package com.caltalor.SpinnerApp.setup_table;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.caltalor.SpinnerApp.R;

import java.util.List;

public class DealerActionsAdapter extends RecyclerView.Adapter<DealerActionsAdapter.ActionViewHolder>
{
    private List<DealerActionItem> actions;
    private ActionSelectedCallback actionSelectedCallback;

    public DealerActionsAdapter(List<DealerActionItem> actions, ActionSelectedCallback actionSelectedCallback)
    {
        this.actions = actions;
        this.actionSelectedCallback = actionSelectedCallback;
    }

    @NonNull
    @Override
    public ActionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        View view = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.item_dealer_action, parent, false);
        // Every holder gets the adapter's callback, so selections from nested lists also reach the
        // top-level receiver.
        return new ActionViewHolder(view, actionSelectedCallback);
    }

    @Override
    public void onBindViewHolder(@NonNull ActionViewHolder holder, int position)
    {
        holder.bind(actions.get(position));
    }

    @Override
    public int getItemCount()
    {
        return actions.size();
    }

    /**
     * This is a non-static inner class, so each holder keeps a reference to its enclosing adapter.
     */
    class ActionViewHolder extends RecyclerView.ViewHolder
    {
        private TextView tvTitle;
        private RecyclerView rvSubItems;
        private View ivArrow;
        private Context context;
        private ActionSelectedCallback actionSelectedCallback;

        ActionViewHolder(@NonNull View itemView, ActionSelectedCallback actionSelectedCallback)
        {
            super(itemView);
            tvTitle = itemView.findViewById(R.id.tvTitle);
            rvSubItems = itemView.findViewById(R.id.rvSubActions);
            ivArrow = itemView.findViewById(R.id.ivArrow);
            context = itemView.getContext();
            this.actionSelectedCallback = actionSelectedCallback;
        }

        public void bind (DealerActionItem item)
        {
            tvTitle.setText(item.title);
            // An empty child list means a leaf: a group built with an empty list is also drawn as
            // a clickable action with its -1 id.
            if (item.subItems.isEmpty())
            {
                makeSimple (item.actionId);
            }
            else
            {
                makeComplex (item);
            }
        }

        private void makeSimple(int actionID)
        {
            // The id is captured at bind time, so a recycled holder sends the id of the item it
            // last bound.
            itemView.setOnClickListener(v->actionSelectedCallback.actionSelected(actionID));
            ivArrow.setVisibility(View.GONE);
            // Hiding the arrow and sub-list keeps a recycled group row from showing its old
            // controls on a leaf.
            rvSubItems.setVisibility(View.GONE);
        }

        private void makeComplex(DealerActionItem item)
        {
            ivArrow.setVisibility(View.VISIBLE);
            // Each bind creates a new layout manager and child adapter for the inner list.
            rvSubItems.setLayoutManager(new LinearLayoutManager(context));
            rvSubItems.setAdapter(new DealerActionsAdapter(item.subItems, actionSelectedCallback));

            itemView.setOnClickListener(view ->
            {
                // The current visibility is the toggle state: a visible list is collapsed and the
                // arrow turns back to 0°, otherwise the list opens and the arrow turns to 90°,
                // each over 300 ms.
                if (rvSubItems.getVisibility() == View.VISIBLE)
                {
                    rvSubItems.setVisibility(View.GONE);
                    ivArrow.animate().rotation(0f).setDuration(300L).start();
                }
                else
                {
                    rvSubItems.setVisibility(View.VISIBLE);
                    ivArrow.animate().rotation(90f).setDuration(300L).start();
                }
            });
        }
    }

    public interface ActionSelectedCallback
    {
        void actionSelected(int action);
    }
}
