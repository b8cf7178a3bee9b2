/*
 * Binds saved SpinnerInfoSimplified entries as rows with a name and details, shown grey and
 * disabled when isEnabled is false. Clicks reach the listener only when a SpinnerInfo was supplied
 * and it is not updating firmware.
 */
package com.caltalor.SpinnerApp.dealer_settings;

import android.graphics.Color;
import android.view.View;

import com.caltalor.SpinnerApp.SpinnerInfo;

import java.util.List;

public class RvSimplifiedAdapter extends RvDealerConnectionAdapterBase<SpinnerInfoSimplified> {
    private final boolean isEnabled;
    private SpinnerInfo spinnerInfo;

    public RvSimplifiedAdapter(List<SpinnerInfoSimplified> data, RvAdapterListener<SpinnerInfoSimplified> listener,
                               boolean isEnabled, SpinnerInfo spinnerInfo) {
        super(data, listener);
        this.isEnabled = isEnabled;
        // With a null argument the field stays null, and every row click is ignored.
        if (spinnerInfo != null) {
            this.spinnerInfo = spinnerInfo;
        }
    }

    @Override
    public void onBindViewHolder(RvDealerConnectionAdapterBase.MyViewHolder viewHolder, int position) {
        SpinnerInfoSimplified connectInfo = data.get(position);

        viewHolder.tvTitle.setText(connectInfo.name);
        viewHolder.tvDescription1.setText(connectInfo.details);

        viewHolder.itemView.setOnClickListener(view -> {
            if (spinnerInfo != null && !spinnerInfo.IsUpdatingFirmware()) {
                listener.onClick(connectInfo);
            }
        });
        // Disabled rows also show grey text, so the enabled state and the colour always match.
        viewHolder.itemView.setEnabled(isEnabled);
        final int color = isEnabled ? Color.WHITE : Color.GRAY;
        viewHolder.tvTitle.setTextColor(color);
        viewHolder.tvDescription1.setText(connectInfo.details);
        viewHolder.tvDescription1.setTextColor(color);
        // The second detail line is always hidden in this simplified row.
        viewHolder.tvDescription2.setVisibility(View.GONE);
    }

}
