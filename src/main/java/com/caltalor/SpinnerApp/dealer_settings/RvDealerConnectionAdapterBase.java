/*
 * Base RecyclerView adapter for the dealer lists. It inflates rv_item rows, caches their views in
 * MyViewHolder, and reports the item count from the supplied list. onBindViewHolder is left to
 * subclasses, which read data and call listener on clicks.
 */
package com.caltalor.SpinnerApp.dealer_settings;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.caltalor.SpinnerApp.R;

import java.util.List;

public abstract class RvDealerConnectionAdapterBase<T> extends RecyclerView.Adapter<RvDealerConnectionAdapterBase.MyViewHolder> {
    protected boolean current = false;
    /**
     * Kept by reference, so changes the caller makes to this list show up in getItemCount.
     */
    protected final List<T> data;
    protected final RvAdapterListener<T> listener;

    public RvDealerConnectionAdapterBase(List<T> data, RvAdapterListener<T> listener) {
        super();
        this.data = data;
        this.listener = listener;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with no parent, so the layout_ attributes on rv_item's root view are not
        // applied to the row.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.rv_item, null, false);
        return new MyViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    /**
     * Looks up each row's views once, so binding does not repeat findViewById.
     */
    class MyViewHolder extends RecyclerView.ViewHolder {
        TextView tvTitle, tvPreferred, tvDescription1, tvDescription2;
        View btDealerMenu;

        MyViewHolder(View itemView) {
            super(itemView);
            tvTitle = itemView.findViewById(R.id.tv_title);
            tvPreferred = itemView.findViewById(R.id.tv_preferred);
            tvDescription1 = itemView.findViewById(R.id.tv_first_colm);
            tvDescription2 = itemView.findViewById(R.id.tv_second_colm);
            btDealerMenu = itemView.findViewById(R.id.btDealerMenu);
        }
    }

}
