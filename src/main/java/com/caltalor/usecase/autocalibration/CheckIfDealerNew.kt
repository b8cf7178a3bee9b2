/*
 * Carries two flags, isDealerNew and areThereCoeffs, as an immutable value with data-class
 * equality.
 */
package com.caltalor.usecase.autocalibration

data class CheckIfDealerNew(
    val isDealerNew: Boolean,
    val areThereCoeffs: Boolean
)
