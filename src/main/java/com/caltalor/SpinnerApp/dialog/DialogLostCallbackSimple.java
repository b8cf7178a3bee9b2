/*
 * Implemented by the activity hosting DialogLostConnectionSimple to receive its button and
 * creation events.
 */
package com.caltalor.SpinnerApp.dialog;

public interface DialogLostCallbackSimple
{
  void onOKClicked();
  void onStopTournamentClicked();
  void onDisappearClicked();
}
