/*
 * Base for power modes that keeps the Android context for subclasses.
 */
package com.caltalor.powermode;

import android.content.Context;

abstract class AbstractPowerMode implements PowerMode {
    protected Context context;

    AbstractPowerMode(Context context) {
        this.context = context;
    }
}
