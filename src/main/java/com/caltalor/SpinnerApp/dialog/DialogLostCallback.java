/*
 * Implemented by the activity hosting DialogLostConnection to handle its three action buttons.
 */
package com.caltalor.SpinnerApp.dialog;

public interface DialogLostCallback
{
  void onCallTournamentDirectorClicked();
  void onGetInstructionsClicked();
  void onReconnectClicked();
}
