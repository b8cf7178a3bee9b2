/*
 * Builds a concrete PowerMode from a Mode and hands it the context, views and window captured at
 * construction. The three plain power-save levels share BlackScreenPowerMode and differ only in
 * countdown: 10, 5 and 2 minutes. AlwaysOn and UNDEFINED have no case and get a StubPowerMode.
 */
package com.caltalor.powermode;

import android.content.Context;
import android.view.View;
import android.view.Window;

public class PowerModeCreatorImp implements PowerModeCreator {

    private Context c;
    private int numOfPlayedBoards;
    private View blView;
    private View wView;
    private Window window;
    private View boardTimerView;

    /**
     * boardOverlayView is stored as boardTimerView and passed as each mode's board timer view.
     * numOfPlayedBoards reaches only IntelligentPowerMode.
     */
    public PowerModeCreatorImp(Context c, int numOfPlayedBoards, View blView, View boardOverlayView, View wView, Window window) {
        this.c = c;
        this.numOfPlayedBoards = numOfPlayedBoards;
        this.blView = blView;
        this.wView = wView;
        this.window = window;
        this.boardTimerView = boardOverlayView;
    }

    @Override
    public PowerMode create(PowerMode.Mode mode) {
        // Each call builds a new mode. Every TimeoutPowerMode constructor sets itself as blView's
        // click listener, so the most recently created one receives taps.
        PowerMode powerMode;
        // A null mode throws NullPointerException here.
        switch (mode) {
            case OnNewPlayer:
                powerMode = new NewPlayerMode(c, blView, boardTimerView, wView, window);
                break;
            case MinimalPowerSave:
                powerMode = new BlackScreenPowerMode(c, PowerMode._10m, blView, boardTimerView, wView, window);
                break;
            case LimitedPowerSave:
                powerMode = new BlackScreenPowerMode(c, PowerMode._5m, blView, boardTimerView, wView, window);
                break;
            case MediumPowerSave:
                powerMode = new BlackScreenPowerMode(c, PowerMode._2m, blView, boardTimerView, wView, window);
                break;
            case IntelligentPowerSave:
                powerMode = new IntelligentPowerMode(c, numOfPlayedBoards, blView, boardTimerView, wView, window);
                break;
            case BlackScreenMedium:
                powerMode = new BlackScreenMediumMode(c, blView, boardTimerView, wView, window);
                break;
            case BlackScreenFull:
                powerMode = new BlackScreenFullMode(c, blView, boardTimerView, wView, window);
                break;
            default:
                powerMode = new StubPowerMode();
        }

        return powerMode;
    }
}
