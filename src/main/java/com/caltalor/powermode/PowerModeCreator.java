/*
 * Factory interface that builds the PowerMode for a selected Mode.
 */
package com.caltalor.powermode;

public interface PowerModeCreator {

    PowerMode create(PowerMode.Mode mode);
}
