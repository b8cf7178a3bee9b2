/*
 * Process-wide slot for the current FeatureConfig, starting from all-zero defaults until
 * reassigned.
 */
package com.caltalor.SpinnerApp.feature_controller

object FeatureControllerHolder {
    var featureConfig: FeatureConfig = FeatureConfig()
}
