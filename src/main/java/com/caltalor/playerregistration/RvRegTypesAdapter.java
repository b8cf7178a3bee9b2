/*
 * Feeds a RecyclerView a list of RegistrationType items built once in the constructor, mixing
 * non-clickable section titles with clickable entries. getItemViewType marks the two splitter
 * values as titles. onCreateViewHolder inflates a title or normal row layout to match.
 * onBindViewHolder fills each row's text from the type's string resource and connects normal rows
 * to the Callback.
 */
package com.caltalor.playerregistration;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.caltalor.SpinnerApp.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Simple RecyclerView adapter for registration types. Used by RegistrationTypesDialog.
 */
public class RvRegTypesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View-type codes returned by getItemViewType and checked in onCreateViewHolder.
     */
    private static final int TITLE = 0, NORMAL = 1;

    private List<RegistrationType> al = new ArrayList<>();
    private final Callback callback;
    private final String federation;

    /**
     * Example: with the incompatible-federation flag false, fromSelectDialogs false,
     * allowNewFederation true and hasTournamentSettings false, the list is SPLITTER_NO_REG_METHOD,
     * SELECT_FEDERATION, SPLITTER_OTHER_METHOD, NEW_USER, BPM, SEARCH. With fromSelectDialogs
     * true, only the first two items are added.
     */
    RvRegTypesAdapter(boolean invokedFromIncompatibleFederation, boolean fromSelectDialogs, String currentTourFederation, boolean allowNewFederation, boolean hasTournamentSettings, Callback callback) {
        this.federation = currentTourFederation;
        this.callback = callback;
        al.add(RegistrationType.SPLITTER_NO_REG_METHOD);
        if (invokedFromIncompatibleFederation) {
            al.add(RegistrationType.SELECT_FROM_OTHER_FEDERATION);
        } else {
            al.add(RegistrationType.SELECT_FEDERATION);
        }
        if (!fromSelectDialogs) {
            al.add(RegistrationType.SPLITTER_OTHER_METHOD);
            if(allowNewFederation) al.add(RegistrationType.NEW_USER);
            if(hasTournamentSettings) al.add(RegistrationType.LOGIN);
            al.add(RegistrationType.BPM);
            al.add(RegistrationType.SEARCH);
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        boolean title = viewType == TITLE;
        // Inflating with a null parent means the row layout's own root layout params are not
        // applied.
        View view = LayoutInflater.from(parent.getContext()).inflate(title ? R.layout.dialog_reg_types_title : R.layout.dialog_reg_types_normal, null, false);
        return title ? new TitleViewHolder(view) : new NormalViewHolder(view);
    }

    @Override
    public int getItemViewType(int pos) {
        RegistrationType item = al.get(pos);
        return (item == RegistrationType.SPLITTER_NO_REG_METHOD || item == RegistrationType.SPLITTER_OTHER_METHOD) ? TITLE : NORMAL;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int pos) {
        RegistrationType item = al.get(pos);
        String text = holder.itemView.getContext().getString(item.stringResource());
        // For REG_IN_CURRENT_FEDERATION, the federation name is inserted into the string resource
        // as its format argument.
        if(item == RegistrationType.REG_IN_CURRENT_FEDERATION) text = String.format(holder.itemView.getContext().getString(item.stringResource(), federation));
        if (getItemViewType(pos) == TITLE) {
            ((TitleViewHolder)holder).setText(text);
        } else {
            NormalViewHolder nvh = (NormalViewHolder)holder;
            nvh.setText(text);
            // The listener is set on the inner TextView, so only taps on the text reach the
            // callback. It reports the item captured at bind time.
            nvh.tv.setOnClickListener(v -> callback.onClick(item));
        }
    }

    @Override
    public int getItemCount() {
        return al.size();
    }

    public interface Callback {
        void onClick(RegistrationType type);
    }

    public class NormalViewHolder extends RecyclerView.ViewHolder {
        private final TextView tv;

        NormalViewHolder(View itemView) {
            super(itemView);
            tv = itemView.findViewById(R.id.tv);
        }

        public void setText(String text) {
            tv.setText(text);
        }
    }

    public class TitleViewHolder extends RecyclerView.ViewHolder {
        private final TextView tv;

        TitleViewHolder(View itemView) {
            super(itemView);
            tv = itemView.findViewById(R.id.tv);
        }
        public void setText(String text) {
            tv.setText(text);
        }
    }
}
