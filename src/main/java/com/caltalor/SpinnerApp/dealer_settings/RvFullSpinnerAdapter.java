/*
 * Binds full SpinnerInfo rows: a title, a preferred badge, up to two detail lines and a menu
 * button. Each line's visibility follows the spinner's connection and firmware state.
 * isStaticInformation shows static details instead of live ones, hideAllInfo blanks the details
 * and hides the menu, and row clicks reach the listener unless the firmware is updating.
 */
package com.caltalor.SpinnerApp.dealer_settings;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.view.View;

import com.caltalor.SpinnerApp.SpinnerInfo;

import java.util.List;

public class RvFullSpinnerAdapter extends RvDealerConnectionAdapterBase<SpinnerInfo> {
    private View.OnClickListener clickListener;
    private final boolean isStaticInformation;
    /**
     * Set only through the second constructor, which also leaves the menu click listener null.
     */
    private boolean hideAllInfo;
    /**
     * The title padding from the first bound row. It restores the normal padding after a row has
     * used the compact padding.
     */
    private int[] titlePadding;

    public RvFullSpinnerAdapter(List<SpinnerInfo> list, RvAdapterListener<SpinnerInfo> listener,
                                boolean isStaticInformation, View.OnClickListener clickListener) {
        super(list, listener);
        this.isStaticInformation = isStaticInformation;
        this.clickListener = clickListener;
    }

    public RvFullSpinnerAdapter(List<SpinnerInfo> list, RvAdapterListener<SpinnerInfo> listener,
                                boolean isStaticInformation, boolean hideAllInfo) {
        this(list, listener, isStaticInformation, null);
        this.hideAllInfo = hideAllInfo;
    }

    @SuppressLint("ResourceAsColor")
    @Override
    public void onBindViewHolder(RvDealerConnectionAdapterBase.MyViewHolder viewHolder, int position) {
        SpinnerInfo spinner = data.get(position);
        // Available means connected, in range and not updating firmware. Both the preferred badge
        // and the menu button need it.
        final boolean isAvailable = spinner.IsConnected() && !spinner.IsOutOfRange() && !spinner.IsUpdatingFirmware();
        viewHolder.tvTitle.setText(spinner.GetName());
        int visibility = isAvailable && spinner.isPreferred() ? View.VISIBLE : View.GONE;
        viewHolder.tvPreferred.setVisibility(visibility);

        // Reset to white on every bind, because a recycled holder may still carry the red set
        // further down.
        viewHolder.tvDescription1.setTextColor(Color.WHITE);
        if (hideAllInfo) {
            viewHolder.tvDescription1.setText("");
            viewHolder.tvDescription2.setText("");
            viewHolder.btDealerMenu.setVisibility(View.GONE);
        } else {
            viewHolder.tvDescription1.setText(isStaticInformation ? spinner.GetStaticDetails() : spinner.GetDetails1());
            viewHolder.tvDescription2.setText(isStaticInformation ? "" : spinner.GetDetails2());
            // The first line turns red only when the spinner is both low on battery and updating
            // firmware.
            if (spinner.isLowBattery() && spinner.IsUpdatingFirmware()) {
                viewHolder.tvDescription1.setTextColor(Color.RED);
            }
            viewHolder.btDealerMenu.setVisibility(isAvailable ? View.VISIBLE : View.GONE);
            viewHolder.btDealerMenu.setOnClickListener(clickListener);
        }

        // Visibility follows the text just set. For example, in static mode the second line is ""
        // and is hidden.
        viewHolder.tvDescription2.setVisibility(viewHolder.tvDescription2.getText().toString().isEmpty() ?
                View.GONE : View.VISIBLE);
        viewHolder.tvDescription1.setVisibility(viewHolder.tvDescription1.getText().toString().isEmpty() ?
                View.GONE : View.VISIBLE);
        if (titlePadding == null) {
            titlePadding = new int[]{viewHolder.tvTitle.getPaddingLeft(), viewHolder.tvTitle.getPaddingTop(),
                    viewHolder.tvTitle.getPaddingRight(), viewHolder.tvTitle.getPaddingBottom()};
        }
        // When both detail lines are hidden, the title gets compact 0,5,0,5 padding. Otherwise the
        // saved padding is restored, because a recycled holder keeps whatever padding it had last.
        if (viewHolder.tvDescription1.getVisibility() == View.GONE &&
                viewHolder.tvDescription2.getVisibility() == View.GONE) {
            viewHolder.tvTitle.setPadding(0, 5, 0, 5);
        } else {
            viewHolder.tvTitle.setPadding(titlePadding[0], titlePadding[1], titlePadding[2], titlePadding[3]);
        }

        // The firmware state is checked when the click happens, not when the row is bound.
        viewHolder.itemView.setOnClickListener((view) -> {
            if (!spinner.IsUpdatingFirmware()) {
                listener.onClick(spinner);
            }
        });
    }
}
