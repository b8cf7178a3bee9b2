/*
 * Names the four seats at a table: N, S, E and W.
 */
package com.caltalor.SpinnerApp.entities;

public enum Side {
    N, S, E, W;
}
