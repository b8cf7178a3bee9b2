/*
 * Static factory with a private constructor that builds a TeachingScreenControllerImpl from the
 * given teaching data and screen mode.
 */
package com.caltalor.teaching.screen_controller;

import com.caltalor.teaching.TeachingScreenMode;

public class TeachingControllerFactory {
    private TeachingControllerFactory() {}

    public static TeachingScreenController create(FragmentTeachingData data, TeachingScreenMode mode) {
        return new TeachingScreenControllerImpl(data, mode);
    }
}
