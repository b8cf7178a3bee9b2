/*
 * Per-mode switches that decide whether dealer state is sent and whether the linking type is
 * shown.
 */
package com.caltalor.core;

public interface GameType {
    boolean shouldSendDealerState();
    boolean shouldDisplayLinkingType();
}
