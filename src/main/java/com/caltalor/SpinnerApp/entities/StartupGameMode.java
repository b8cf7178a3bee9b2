/*
 * Lists the four modes the app can start in.
 */
package com.caltalor.SpinnerApp.entities;

public enum StartupGameMode {
    Online,
    OnOffline,
    TrialOnline,
    TrialOnOffline
}
