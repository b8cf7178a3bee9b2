/*
 * Callback that receives two flags from a check, newData and didOverwrite.
 */
package com.caltalor.usecase.autocalibration;

public interface CheckIfNewCallback {

    void checked(boolean newData, boolean didOverwrite);
}
