/*
 * An ArrayAdapter that draws items with app layouts for the closed item and its drop-down list;
 * each item's text comes from ArrayAdapter's default binding.
 */
package com.caltalor.SpinnerApp.setup_table;

import android.content.Context;
import android.support.annotation.NonNull;
import android.widget.ArrayAdapter;

import com.caltalor.SpinnerApp.R;

import java.util.List;

/**
 * Custom array adapter class that handles string layout
 */
public class CustomArrayAdapter<T> extends ArrayAdapter<T>
{
    public CustomArrayAdapter(@NonNull Context context, List<T> entities)
    {
        super(context, R.layout.spinner_item_layout, entities);
        // The drop-down layout is set separately; without it the closed-item layout is also used
        // for the open list.
        setDropDownViewResource(R.layout.spinner_dropdown_item_layout);
    }
}
