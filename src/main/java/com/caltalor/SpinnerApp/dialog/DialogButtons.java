package com.caltalor.SpinnerApp.dialog;

/**
 * Different combinations for enabling/disabling the dialog buttons
 * The Enum has 5 different combinations
 */
public enum DialogButtons
{
  Clear, ClearAndSearch, ResetBt, ClearAll, None
}
