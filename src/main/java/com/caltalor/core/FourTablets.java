/*
 * GameType for the four-tablet mode: only the dealer tablet sends dealer state, and the linking
 * type is always shown.
 */
package com.caltalor.core;

public class FourTablets implements GameType {
    private boolean mbDealer;

    public FourTablets(boolean dealer) {
        mbDealer = dealer;
    }

    @Override
    public boolean shouldSendDealerState() {
        return mbDealer;
    }

    @Override
    public boolean shouldDisplayLinkingType() {
        return true;
    }
}
