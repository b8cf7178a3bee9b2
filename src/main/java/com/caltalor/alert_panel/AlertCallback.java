/*
 * Receives the AlertInfo that the alert dialog builds once the user confirms it.
 */
package com.caltalor.alert_panel;

import com.caltalor.SpinnerApp.entities.AlertInfo;

public interface AlertCallback {
    void onSelected(AlertInfo alertInfo);
}
