package com.caltalor.SpinnerApp.dialog;

/**
 * Common interface for all showable dialogs
 */
public interface Dialog
{
  /**
   * Prepares, configures and displays the dialog
   *
   */
  void show();
}
