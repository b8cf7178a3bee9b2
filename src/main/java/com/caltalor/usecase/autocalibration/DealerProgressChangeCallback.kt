/*
 * Declares a single callback that receives an integer dealing progress value.
 */
package com.caltalor.usecase.autocalibration

interface DealerProgressChangeCallback {
    fun changed(progress: Int);
}
