/*
 * Callback that receives the item whose list row was clicked.
 */
package com.caltalor.SpinnerApp.dealer_settings;

public interface RvAdapterListener<T> {
    void onClick(T connectInfo);
}
