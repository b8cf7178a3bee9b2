/*
 * Holds device settings as integers: log levels and the dealer feature value are returned as
 * stored, while most toggles are read as Booleans that are true only when the stored value is
 * exactly 1. Every field defaults to zero, so a no-argument instance has all toggles off and every
 * log level at 0. After construction only update frequency, manual calibration and the dealer
 * feature value can be changed, through their setters.
 */
package com.caltalor.SpinnerApp.feature_controller

data class FeatureConfig(
    private val TabletLogLevel: Int = 0,
    private val DealerLogLevel: Int = 0,
    private val AndroidLogLevel: Int = 0,
    private val CommunicationLogLevel: Int = 0,
    private val ServerLogLevel: Int = 0,

    // Feature toggles
    private var AutoCalibration: Int = 0,
    private val NewDecoder: Int = 0,
    private var ManualCalibration: Int = 0,
    private val DirtCheck: Int = 0,
    private val FastLog: Int = 0,
    private val CardWearCheck: Int = 0,
    private val CardCount: Int = 0,

    // Other configuration
    private var UpdateFrequency: Float = 0.0f,
    private val ShowTabletButtons: Int = 0,
    private val PowerBatteryWear: Int = 0,
    private val CommunicationQuality: Int = 0,
    private val Teaching: Int = 0,
    private val ReducedDealerCommunication: Int = 0,

    private val IsAutoBrightness: Int = 0,
    private val LogFlush: Int = 0,
    private val TabletAutofillPlayDetails: Int = 0,

    private var FeatureOfDealer: Int = 0,
) {
    fun getTabletLogLevel(): Int {
        return TabletLogLevel
    }

    fun getDealerLogLevel(): Int {
        return DealerLogLevel
    }

    fun getAndroidLogLevel(): Int {
        return AndroidLogLevel
    }

    fun getCommunicationLogLevel(): Int {
        return CommunicationLogLevel
    }

    fun getServerLogLevel(): Int {
        return ServerLogLevel
    }

    /**
     * Manual calibration takes precedence: AutoCalibration 1 with ManualCalibration 1 gives false,
     * and only the pair 1 and 0 gives true.
     */
    fun isAutoCalibrationEnabled(): Boolean {
        return AutoCalibration == 1 && ManualCalibration == 0
    }

    /**
     * Only exactly 1 counts as on, so a stored 2 or -1 reads as disabled; the same rule applies to
     * the other toggle getters below.
     */
    fun isNewDecoderEnabled(): Boolean {
        return NewDecoder == 1
    }



    fun isDirtyCheckEnabled(): Boolean {
        return DirtCheck == 1
    }

    fun isFastLogEnabled(): Boolean {
        return FastLog == 1
    }

    fun isCardWearCheckEnabled(): Boolean {
        return CardWearCheck == 1
    }

    fun isCardCountEnabled(): Boolean {
        return CardCount == 1
    }

    fun getUpdateFrequency(): Float {
        return UpdateFrequency
    }

    fun showTabletButtons(): Boolean {
        return ShowTabletButtons == 1
    }

    fun isPowerBatteryWearEnabled(): Boolean {
        return PowerBatteryWear == 1
    }

    fun isCommunicationQualityEnabled(): Boolean {
        return CommunicationQuality == 1
    }

    fun isTeachingEnabled(): Boolean {
        return Teaching == 1
    }

    fun isReducedDealerCommunicationEnabled(): Boolean {
        return ReducedDealerCommunication == 1
    }

    fun isTabletAutoFillEnabled(): Boolean {
        return TabletAutofillPlayDetails == 1
    }

    /**
     * Returned as the raw integer rather than as a Boolean, since it is not a simple on or off
     * flag here.
     */
    fun getFeatureOfDealer(): Int {
        return FeatureOfDealer
    }

    fun setUpdateFrequency(frequency: Float) {
        UpdateFrequency = frequency
    }

    /**
     * Feeds isAutoCalibrationEnabled: any non-zero value set here makes it return false, even when
     * AutoCalibration is 1.
     */
    fun setManualCalibration(calibration: Int) {
        ManualCalibration = calibration
    }

    fun setFeatureOfDealer(value: Int) {
        FeatureOfDealer = value
    }
    /**
     * Reads the same ShowTabletButtons field as showTabletButtons, so the two methods always
     * return the same result.
     */
    fun isShowNavigationPanel(): Boolean {
        return ShowTabletButtons == 1;
    }
}
