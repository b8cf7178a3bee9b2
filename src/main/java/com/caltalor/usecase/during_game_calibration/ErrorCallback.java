/*
 * Callback that receives the Throwable raised when an operation fails.
 */
package com.caltalor.usecase.during_game_calibration;

public interface ErrorCallback { void error (Throwable e);}
