/*
 * Four named modes, with no data or behaviour attached to any constant.
 */
package com.caltalor.teaching;

public enum TeachingScreenMode {
    EJECT_BUTTON,
    COMMENTS_BEFORE_GAME,
    EJECT_BUTTON_WITH_COMMENTS,
    OPENING_LEAD
}
