/*
 * GameType in which only the master device sends dealer state, while the linking type is always
 * displayed.
 */
package com.caltalor.core;

public class ActivePassive implements GameType {
    private boolean mbIsMaster;

    public ActivePassive(boolean isMaster) {
        mbIsMaster = isMaster;
    }

    @Override
    public boolean shouldSendDealerState() {
        return mbIsMaster;
    }

    @Override
    public boolean shouldDisplayLinkingType() {
        return true;
    }
}
