/*
 * Provides a Spinner subclass in which most overrides have empty bodies, so commands return at
 * once without sending anything or calling anything back. Status queries give fixed answers:
 * isConnected and GetTime report true, isLostConnection and locate report false, and
 * SetLEDBrightness and UpdateFirmware report success. Methods that take success and error
 * callbacks, such as getCalibrationFactor and setEngineInfo, call neither of them, so callers get
 * no result. Observer and subscription methods store nothing, so this class never delivers
 * dealer-state or dealing-progress events.
 */
package com.caltalor.SpinnerApp

import com.caltalor.AnswerForDeal
import com.caltalor.SpinnerApp.dealerinactivity.DealerStateObserver
import com.caltalor.SpinnerApp.feature_controller.FeatureControllerHolder
import com.caltalor.SpinnerApp.observer.DealingObserver
import com.caltalor.SpinnerApp.server.DealerCalibrationFactorResponse
import com.caltalor.common_callbacks.ErrorCallback
import com.caltalor.common_callbacks.SuccessCallback
import com.caltalor.logging.LogLevel

import java.io.File

// Spinner without a real dealer: always reports itself as connected and ignores all commands.
class Tray : Spinner() {

    init {
        SetConnectionState(SpinnerInfo.ConnectionState.CONNECTED)
    }

    override fun LostConnection() {
        SetConnectionState(SpinnerInfo.ConnectionState.CONNECTED)
    }

    /**
     * This is the only override here that defers to the base Spinner, so the connected time comes
     * from whatever Spinner itself tracks.
     */
    override fun getConnectedTime(): Long {
        return super.getConnectedTime()
    }

    override fun checkSensors() {}
    override fun reboot() {}
    /**
     * Queued commands are discarded, and ProcessCommandQueue is empty as well, so nothing handed
     * to this class is ever run.
     */
    override fun scheduleDealerCommand(command: Spinner.Command?) {}
    override fun hardReboot() {}
    /**
     * Always false, because there is no device to locate.
     */
    override fun locate(): Boolean {
        return false
    }


    override fun AllLEDsOn() {}
    override fun ChangeSpinnerName(name: String?) {}
    override fun CloseConnection() {}
    override fun DealTest() {}
    override fun Eject() {}
    override fun EjectSingleCard() {}
    /**
     * Neither callback is invoked, so the caller receives neither a reboot time nor an error.
     */
    override fun GetLastTimeReboot(
        successCallback: SuccessCallback<DealerCalibrationFactorResponse>?,
        errorCallback: ErrorCallback?
    ) {
    }

    override fun ForceNewLogFile() {}
    override fun GetEjectPower() {}
    override fun GetLogTechInfo() {}
    override fun GetMachineStat() {}
    override fun GetStatus() {}
    /**
     * Returns true without requesting or setting any time.
     */
    override fun GetTime(): Boolean {
        return true
    }

    override fun LogDump() {}
    override fun LogEraseAll() {}
    override fun MotorTest() {}
    override fun newError() {}
    override fun NewStatus(status: DealerProtocol.t_SpinnerStatus?) {}
    override fun OnTargetControllerReady() {}
    override fun ProcessCommandQueue() {}
    override fun Reset() {}
    override fun SetBTMAC(mac: String?) {}
    /**
     * Discards the given state. The connection status callers see comes from the fixed answers of
     * isConnected and isLostConnection.
     */
    override fun SetConnectionState(state: SpinnerInfo.ConnectionState?) {}
    override fun SetDisplay(display: DealerProtocol.t_DisplayInfo?) {}
    override fun SetDisplayOff() {}
    override fun SetEjectPower(Level: Short) {}
    /**
     * Event and game callbacks are dropped, so nothing registered here is ever called.
     */
    override fun SetEventCallBack(EventCallBack: Spinner.EventCallback?) {}
    override fun SetGameCallBack(GameCallBack: Spinner.GameCallback?) {}
    /**
     * Reports success without changing any LED.
     */
    override fun SetLEDBrightness(brightness: Short): Boolean {
        return true
    }

    override fun SetLogFilePath(Path: File?) {}
    override fun SetNeedCalibration(enable: Byte) {}
    override fun SetNewDistribution(
        DistrID: String?,
        CardSig: String?,
        Disribution: DealerProtocol.t_distribution?
    ) {
    }

    override fun SetTempName(Name: String?) {}
    override fun SetTestMode(TM: Boolean) {}
    override fun SetTime() {}
    override fun StartConnection(Reason: Boolean, LogLevel: Int) {}
    override fun Calib(calibrationFactor: Byte) {}
    override fun SuspendLog(suspend: Boolean) {}
    override fun Test0(count: Short) {}
    override fun Test1() {}
    /**
     * Both firmware images are ignored and true is returned, so an update looks successful
     * although nothing is written.
     */
    override fun UpdateFirmware(CoreFirmware: ByteArray?, RunFirmware: ByteArray?): Boolean {
        return true
    }

    override fun setPlayingGame(playingGame: Boolean) {}
    override fun randomDeal() {}
    override fun runProgram(command: Short) {}
    override fun setLogLevel(logLevel: LogLevel?) {}
    override fun resetCalibration() {}
    /**
     * Always true whatever has been called before, matching isLostConnection, which always returns
     * false.
     */
    override fun isConnected(): Boolean {
        return true
    }

    override fun isLostConnection(): Boolean {
        return false
    }

    override fun shutDown2() {}
    override fun turnOff() {}
    override fun setGameInfo(tabletId: String?, clubName: String?, boardId: String?) {}
    override fun setIssueCallback(issueCallback: GameController.IssueCallback?) {}
    override fun setCalibCallback(calibCallback: GameController.CalibCallback?) {}
    override fun startLogDownload() {}
    override fun stopDealMode(type: Short) {}
    override fun setCommunicateWithDealer(communicateWithDealer: Boolean) {}
    /**
     * The speeds are discarded and neither callback fires.
     */
    override fun setEngineInfo(
        currentSpeed: Int,
        maxSpeed: Int,
        successCallback: SuccessCallback<Boolean>?,
        errorCallback: ErrorCallback?
    ) {
    }

    /**
     * As with GetLastTimeReboot, neither callback is ever invoked.
     */
    override fun getCalibrationFactor(
        successCallback: SuccessCallback<DealerCalibrationFactorResponse>?,
        errorCallback: ErrorCallback?
    ) {
    }

    override fun removeCardsFromPorts() {}
    /**
     * Observers are not kept, so unObserveDealerState has nothing to remove and no dealer-state
     * change is reported.
     */
    override fun observeDealerState(observer: DealerStateObserver?) {}
    override fun unObserveDealerState(observer: DealerStateObserver?) {}
    override fun processGettingLogs(status: DealerProtocol.t_SpinnerStatus?) {}
    /**
     * Dealing-progress subscriptions are ignored in the same way, so observers never see progress.
     */
    override fun subscribeOnDealingProgressChanges(observer: DealingObserver?) {}
    override fun unsubscribeFromDealingProgressChanges(observer: DealingObserver?) {}
    override fun sendStatusIfNeeded(status: DealerProtocol.t_SpinnerStatus?) {}
    override fun setFeaturesEnable(controller: FeatureControllerHolder?) {}
    /**
     * The factor is dropped, so no calibration is applied or confirmed.
     */
    override fun approveAutoCalibration(calibrationFactor: Byte) {}
    override fun setAnswerForDeal(answer: AnswerForDeal?) {}
    override fun doAutoStatus() {}
}
