/*
 * Runs a dealer's first-start calibration: it asks the server whether the dealer is new, and then
 * it resets the spinner, uploads its stored calibration factor, or asks whether calibration is
 * needed. A call to calibrate() attaches a listener to DealerCalibrator. When that calibrator
 * reports completion, four sensor-data batches are fetched and uploaded one at a time. The factor
 * is then uploaded again. The counter countOfSentCommand is the only state shared across these
 * asynchronous callbacks, so only one batch chain can be in flight at a time.
 */
package com.caltalor.usecase.autocalibration

import android.util.Log

import com.caltalor.SpinnerApp.Spinner
import com.caltalor.SpinnerApp.feature_controller.FeatureControllerHolder
import com.caltalor.SpinnerApp.server.DealerCalibrationFactorResponse
import com.caltalor.common_callbacks.ErrorCallback
import com.caltalor.usecase.during_game_calibration.GetDealerSensorDataInteractor
import com.caltalor.usecase.during_game_calibration.SuccessCallback
import com.caltalor.usecase.during_game_calibration.entities.DealerSensorDataResponse
import com.caltalor.utilities.PreferencesHelper

class FirstStartCalibrationUseCase(
    private val spinner: Spinner,
    private val calibrator: DealerCalibrator,
    internal val calibrationHandler: CalibrationHandler,
    private val serverInteractor: ServerInteractor,
    private val getSensorDataInteractor: GetDealerSensorDataInteractor,
    private val prefs: PreferencesHelper,
) : FirstStartCalibration {

    private val TAG = "FirstStartCalibration"

    /**
     * Read once, at construction, so the spinner info must be available before this use case is
     * created.
     */
    private val dealerId = spinner.GetInfo().GetSpinnerID()

    /**
     * Shared failure path for reading the spinner factor, uploading the factor and fetching sensor
     * batches; every one of them ends in calibrationHandler.calibrationError().
     */
    private val errorCallback = object : ErrorCallback {
        override fun error(e: Throwable) {
            log("An error has been occurred inside ${this@FirstStartCalibrationUseCase::class.java.canonicalName}")
            calibrationHandler.calibrationError()
        }
    }

    private val calibrationStateChangeListener =
        object : DealerCalibrator.CalibrationStateChangeListener {
            override fun onCalibrationProgressChanged(progress: Short) {
                calibrationHandler.calibrationProgressChanged(progress.toInt())
            }

            // The manual-calibration flag is cleared on success and on error alike, so the feature
            // config never stays in manual mode after a calibration run.
            override fun onCalibrationDone() {
                FeatureControllerHolder.featureConfig.setManualCalibration(0)
                log("onCalibrationDone called")
                calibrationHandler.dealerCalibrated()
                // Detaching before the upload starts means any later event from the calibrator no
                // longer reaches this listener and cannot start another batch chain.
                calibrator.calibrationStateChangeListener = null
                startGettingSensorData(true)
            }

            override fun onCalibrationError() {
                FeatureControllerHolder.featureConfig.setManualCalibration(0)
                calibrationHandler.calibrationError()
            }

            override fun onCalibrationStarted() {
                calibrationHandler.calibrationStarted()
            }
        }

    /**
     * There are three outcomes: a new dealer is reset and flagged for calibration; a known dealer
     * with server coefficients only gets a calibration-needed check; a known dealer without
     * coefficients gets its factor read and uploaded silently.
     */
    override fun doAutoCalibration() {
        log("doAutoCalibration")
        serverInteractor.checkIfDealerNew(object : SuccessCallback<CheckIfDealerNew> {
            override fun success(cidn: CheckIfDealerNew) {
                // a new dealer is reset and needs calibration
                if (cidn.isDealerNew) {
                    spinner.Reset()
                    if (spinner.isUpgrading) {
                        calibrationNeeded = true
                    } else {
                        calibrationHandler.calibrationNeeded()
                    }
                    // a known dealer: send coefficients to the server if not present, otherwise check whether calibration is needed
                } else {
                    // no need to get sensor data from the dealer
                    if (cidn.areThereCoeffs) {
                        log("there are coefs so calibration will be started during playing game")
                        checkWhetherCalibrationIsNeeded()
                    } else {
                        log("no coefs on the server, send them to it")
                        loadDealerCoefficients()
                    }
                }
            }
        })
    }

    /**
     * The answer is only stored in preferences; nothing here starts a calibration because of it.
     */
    private fun checkWhetherCalibrationIsNeeded() {
        serverInteractor.checkIfCalibrationNeeded {
            log("calibration is ${if(it) "" else "n't "}needed")
            prefs.setCalibrationNeeded(it)
        }
    }

    private var calibrationNeeded = false

    // will be set to 4 after all commands sent, then back to 0
    internal var countOfSentCommand = 0

    /**
     * Reads the factor from the spinner and uploads it. successCallback fires only when the server
     * answers true. A false answer is reported as calibrationError() when a successCallback was
     * given, and null means nobody is told.
     */
    internal fun loadDealerCoefficients(successCallback: SuccessCallback<Boolean>?) {
        log("getting dealer calibration factor")
        spinner.getCalibrationFactor(object : com.caltalor.common_callbacks.SuccessCallback<DealerCalibrationFactorResponse> {
            override fun success(response: DealerCalibrationFactorResponse) {
                sendCalibrationFactor(response, successCallback)
            }
        }, errorCallback)
    }

    private fun loadDealerCoefficients() = loadDealerCoefficients(null)

    private fun sendCalibrationFactor(response: DealerCalibrationFactorResponse, successCallback: SuccessCallback<Boolean>?) {
        log("sending calibration factor to server")
        serverInteractor.sendCalibrationFactor(response, object: SuccessCallback<Boolean> {
            override fun success(b: Boolean) {
                if(b) {
                    log("successfully sent calibration factor")
                    successCallback?.success(true)
                } else if (successCallback != null) {
                    calibrationHandler.calibrationError()
                }
            }
        }, object: com.caltalor.usecase.during_game_calibration.ErrorCallback {
            override fun error(e: Throwable) {
                errorCallback.error(e)
            }
        })
    }

    /**
     * The listener must be attached before calibrateDealer() so that the start and progress events
     * are forwarded to the handler.
     */
    override fun calibrate() {
        calibrator.calibrationStateChangeListener = calibrationStateChangeListener
        calibrator.calibrateDealer()
    }

    private fun startGettingSensorData(isNew: Boolean) {
        getNextPartOfSensorData(isNew)
    }

    /**
     * Worked chain: the count goes from 0 to 1 and batch 0 is fetched; after its upload, 1 != 4,
     * so the next call fetches batch 1, and so on. On the fourth call the count becomes 4 and
     * batch 3 is fetched, and that upload's onSent sees 4.
     */
    internal fun getNextPartOfSensorData(isNew: Boolean) {
        // Stops a second chain from requesting more than four batches before the count is reset.
        if (countOfSentCommand >= 4) return
        ++countOfSentCommand
        log("get data for batch $countOfSentCommand")
        getSensorDataInteractor.getBatch(
            countOfSentCommand - 1, object : SuccessCallback<DealerSensorDataResponse> {
                override fun success(response: DealerSensorDataResponse) {
                    // The group number is recomputed from the counter rather than captured, which
                    // gives the same batch index only because a single request is outstanding at a
                    // time.
                    sendDataToServer(countOfSentCommand - 1, response, isNew)
                }
            }, object : com.caltalor.usecase.during_game_calibration.ErrorCallback {
                override fun error(e: Throwable) {
                    // Resetting on a fetch failure lets a later run start again from batch 0
                    // instead of staying stuck at the guard.
                    countOfSentCommand = 0
                    errorCallback.error(e)
                }
            })
    }

    private fun sendDataToServer(groupNum: Int, sensorData: DealerSensorDataResponse, isNew: Boolean) {
        log("got data for batch $countOfSentCommand, sending to server")
        serverInteractor.sendBatchOfSensorData(dealerId, groupNum, isNew, sensorData.sensorData, object: SendSensorsDataCallback {
            override fun onSent(shouldCoeffsBeSet: Boolean) {
                log("sent data for batch $countOfSentCommand")
                // After the fourth batch, the counter is reset and the factor is re-read and
                // uploaded; calibrationDone() fires only on a true server answer, and a false one
                // reaches calibrationError().
                if (countOfSentCommand == 4) {
                    countOfSentCommand = 0
                    loadDealerCoefficients(object: SuccessCallback<Boolean> {
                        override fun success(b: Boolean) {
                            calibrationHandler.calibrationDone()
                        }
                    })
                } else {
                    getNextPartOfSensorData(isNew)
                }
            }
        })
    }

    /**
     * Every message goes to logcat at debug level under TAG.
     */
    internal fun log(msg: String) {
        Log.d(TAG, msg)
    }
}
