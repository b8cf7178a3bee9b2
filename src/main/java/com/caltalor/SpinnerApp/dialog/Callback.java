/*
 * Reports which dealer action was chosen as a DialogButtons value, for example from
 * ClearDealersListDialog.
 */
package com.caltalor.SpinnerApp.dialog;

public interface Callback {
    void buttonClicked(DialogButtons button);
}
