/*
 * Names the two pair directions, NS and EW.
 */
package com.caltalor.SpinnerApp.entities;

public enum TournamentPair {
    NS, EW;
}
