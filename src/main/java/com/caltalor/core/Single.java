/*
 * GameType that never sends dealer state and never displays the linking type.
 */
package com.caltalor.core;

public class Single implements GameType {
    @Override
    public boolean shouldSendDealerState() {
        return false;
    }

    @Override
    public boolean shouldDisplayLinkingType() {
        return false;
    }
}
