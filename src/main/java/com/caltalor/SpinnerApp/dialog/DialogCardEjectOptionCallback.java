/*
 * Receives the outcome of DialogCardEjectOption: either a chosen option or a plain dismissal.
 */
package com.caltalor.SpinnerApp.dialog;

import com.caltalor.SpinnerApp.CardEjectOption;

public interface DialogCardEjectOptionCallback
{
  void onStart(CardEjectOption onlyForRotation);
  void onDismiss();

}
