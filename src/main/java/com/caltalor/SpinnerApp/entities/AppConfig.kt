/*
 * Holds a device configuration delivered as JSON text. fromString parses the text, and fromJSON
 * copies each key into a field, using either a literal default or the field's current value when
 * the key is missing. Loading also writes state outside the instance:
 * AppConstants.POSTPONE_INSTALLING_ENABLED, FeatureControllerHolder.featureConfig, and the Spinner
 * polling frequency. Any failure makes the load return false. Fields assigned before the failure
 * keep their new values.
 */
package com.caltalor.SpinnerApp.entities

import com.google.gson.Gson
import com.caltalor.SpinnerApp.GameController
import com.caltalor.SpinnerApp.Spinner
import com.caltalor.SpinnerApp.feature_controller.FeatureConfig
import com.caltalor.SpinnerApp.feature_controller.FeatureControllerHolder
import com.caltalor.core.AppConstants
import com.caltalor.logging.LogLevel
import com.caltalor.logging.Logger
import org.json.JSONException
import org.json.JSONObject
import kotlin.math.roundToInt

class AppConfig {
    var configID = 0
    var dealerPollingFrequency = 0
    /**
     * Only fromJSON sets blocked and blockText; other code reads them through getBlocked and
     * getBlockText.
     */
    private var blocked = false
    private var blockText = ""
    var isSendAppLog : Boolean = false
    var isSendDealerLog : Boolean = false
    var isLogFlush : Boolean = false
    var isFindMe = false
    var deviceAlias = ""
    var message = ""
    var machineStat = false
    var logLevelAndroid = LogLevel.EXCEPTION
    var logLevelDealer = LogLevel.ALL
    var logLevelComm = LogLevel.EXCEPTION
    var isAppUpdate = false
    var testInterval = 0
    var testPayload = 0
    var deviceClub = ""
    /**
     * When StatusInterval is absent, fromJSON stores 0 rather than this initial value.
     */
    var statusInterval = 15000
    var isAllowUnlinkTable : Boolean = true
    var isAllowPublicResults : Boolean = true
    var brightness = DEFAULT_BRIGHTNESS
    var inactiveTimeout = DEFAULT_INACTIVE_TIMEOUT
    var isAutoBrightness = false
    var isDisableInactive = false
    var masterUiState : GameController.UIState? = GameController.UIState.UI_START

    companion object {
        const val DEFAULT_BRIGHTNESS = 200
        const val DEFAULT_INACTIVE_TIMEOUT = 60000

        // The build's player model is fixed to "dealer"
        val isDealerVersion get() = "dealer" == "dealer"
        /**
         * Compares two different literals, so it is always false, while isDealerVersion is always
         * true.
         */
        val isTrayVersion get() = "dealer" == "tray"

        /**
         * Lives in the companion object, so every instance shares this single mutable value.
         */
        var LATENCY = 5000
    }

    // Seconds since 1980-01-01 00:00:00 UTC
    val serverTimestamp: Long
        get() = (System.currentTimeMillis() / 1000) - 315532800

    fun getBlocked(): Boolean {
        return blocked
    }

    fun getBlockText(): String {
        return blockText
    }

    /**
     * Returns false when the text is not a JSON object; otherwise returns whatever fromJSON
     * returns.
     */
    fun fromString(json: String): Boolean {
        return try {
            fromJSON(JSONObject(json))
        } catch (e: JSONException) {
            Logger.crit("JSONException: $e")
            false
        }
    }

    private fun fromJSON(json: JSONObject): Boolean {
        try {
            // The opt getters return a fallback when a key is missing. Keys whose fallback is
            // this.field keep the previous load's value. Keys with a literal fallback, such as
            // FindMe, reset on every load.
            configID = json.optInt("ConfigID", 0)
            statusInterval = json.optInt("StatusInterval", 0)
            isSendAppLog = json.optBoolean("SendAppLog", this.isSendAppLog)
            isSendDealerLog = json.optBoolean("SendDealerLog", this.isSendDealerLog)
            isLogFlush = json.optBoolean("LogFlush", this.isLogFlush)
            isFindMe = json.optBoolean("FindMe", false)
            deviceAlias = json.optString("DeviceAlias", "")
            machineStat = json.optBoolean("MachineStat", false)
            isAppUpdate = json.optBoolean("AppUpdate", this.isAppUpdate)
            isAllowUnlinkTable = json.optBoolean("AllowUnlinkTable", true)
            isAllowPublicResults = json.optBoolean("AllowPublicResults", true)
            deviceClub = json.optString("DeviceClub", "")
            testInterval = json.optInt("TestInterval", 0)
            testPayload = json.optInt("TestPayload", 0)
            brightness = json.optInt("brightness", DEFAULT_BRIGHTNESS)
            inactiveTimeout = json.optInt("inactiveTimeout", DEFAULT_INACTIVE_TIMEOUT)
            isAutoBrightness = json.optBoolean("isAutoBrightness", this.isAutoBrightness)
            // A missing disableInactive key gives true, although the field starts out false.
            isDisableInactive = json.optBoolean("disableInactive", true)
            blocked = json.optBoolean("Blocked", false)
            blockText = json.optString("BlockText", "")
            // Writes a global flag; with no fallback given, a missing key yields false.
            AppConstants.POSTPONE_INSTALLING_ENABLED = json.optBoolean("Wait8Hours")
            // A missing theMessage key yields an empty string, so an old message never survives a
            // reload.
            message = json.optString("theMessage")
            masterUiState = GameController.UIState.parse(json.optString("UIState"))
            // Runs only when LogParams is present; otherwise the feature config, polling frequency
            // and log levels keep their earlier values.
            json.optJSONObject("LogParams")?.also {
                FeatureControllerHolder.featureConfig = Gson().fromJson(it.toString(), FeatureConfig::class.java)
                // Scales the update frequency by 1000 and rounds, so 2.5 becomes 2500.
                dealerPollingFrequency = (FeatureControllerHolder.featureConfig.getUpdateFrequency() * 1000).roundToInt()
                Spinner.setDealerPollingFrequency(dealerPollingFrequency)
                logLevelAndroid = LogLevel.from(FeatureControllerHolder.featureConfig.getTabletLogLevel())
                logLevelDealer = LogLevel.from(FeatureControllerHolder.featureConfig.getDealerLogLevel())
                logLevelComm = LogLevel.from(FeatureControllerHolder.featureConfig.getCommunicationLogLevel())
            }
        } catch (e: Exception) {
            // Any exception here, including a Gson mapping failure, ends the load partway through,
            // leaving earlier fields updated.
            Logger.exception(e)
            return false
        }
        return true
    }
}
