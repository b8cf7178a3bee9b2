/*
 * Callback contract that receives a dealer's new state together with an error code.
 */
package com.caltalor.SpinnerApp.dealerinactivity;

public interface DealerStateObserver {
    void stateChanged(int state, int error);
}
