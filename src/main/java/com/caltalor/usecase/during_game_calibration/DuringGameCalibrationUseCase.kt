/*
 * Runs a calibration pass during a game as a chain of callbacks. It reads one sensor batch from
 * the dealer and posts it to the server; after the fourth batch it fetches recalculated data and
 * writes it back to the dealer. Each step starts the next from inside its success callback, so
 * batchNumber and calibrated are the only state kept between calls. sendNextPartOfCalibData is
 * meant to be called once per batch; after four batches, or once the dealer has answered a write,
 * it does nothing until reset. Interactor errors are logged and passed to the outer errorCallback.
 */
package com.caltalor.usecase.during_game_calibration

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.util.Log
import com.caltalor.SpinnerApp.R
import com.caltalor.SpinnerApp.SpinnerApp
import com.caltalor.SpinnerApp.feature_controller.FeatureControllerHolder
import com.caltalor.SpinnerApp.server.DealerCalibrationFactorResponse
import com.caltalor.usecase.autocalibration.ServerInteractor
import com.caltalor.usecase.during_game_calibration.entities.DealerCalibrationData
import com.caltalor.usecase.during_game_calibration.entities.DealerSensorDataRequestBody
import com.caltalor.usecase.during_game_calibration.entities.DealerSensorDataResponse

class DuringGameCalibrationUseCase(private val dealerId: String,
                                   private val dealerCalibDataInteractor: GetDealerSensorDataInteractor,
                                   private val sendSensorDataInteractor: SendSensorDataInteractor,
                                   private val getRecalculatedSensorDataInteractor: GetRecalculatedSensorDataInteractor,
                                   internal val serverInteractor: ServerInteractor,
                                   private val setSensorDataInteractor: SetSensorDataInteractor,
                                   internal val successCallback: SuccessCallback<Boolean>,
                                   internal val errorCallback: ErrorCallback) : DuringGameCalibration {

    private val TAG: String = "DuringGameUseCase: "
    /**
     * Counts batches from 1, but the dealer and server get batchNumber - 1, so batches 1 to 4 map
     * to indices 0 to 3.
     */
    private var batchNumber = 1;
    /**
     * Set once the dealer has answered a write of recalculated data, whether or not it reported
     * success; it blocks further batches until reset.
     */
    private var calibrated = false;
    internal var context: Context? = null;

    /**
     * Wraps the outer errorCallback so that each failure of an interactor is also logged before
     * being forwarded.
     */
    private val innerErrorClb = object : ErrorCallback {
        override fun error(e: Throwable) {
            log(e.message)
            errorCallback.error(e)
        }
    }


    override fun sendNextPartOfCalibData() {
        if (calibrated) {
            log("already checked during this game")
            return
        }

        // Four batches per deck: once batchNumber reaches 5, further calls are ignored, even when
        // the fourth batch led to no applied result.
        if (batchNumber > 4) {
            log("it seems the next deck is being dealt")
            return
        }
        log("->getting sensor data from the dealer: batch $batchNumber")


        dealerCalibDataInteractor.getBatch(batchNumber - 1, object :
                SuccessCallback<DealerSensorDataResponse> {
            override fun success(response: DealerSensorDataResponse) {
                log("<-got sensor data $response")
                // sendCoefficientsToServer reads batchNumber before the increment below, so the
                // index it sends matches this batch; swapping these two lines would send the next
                // index.
                sendCoefficientsToServer(response)
                batchNumber++
            }
        }, innerErrorClb)
    }

    override fun sendCoefficientsToServer(cardData: DealerSensorDataResponse) {
        // Captured now because batchNumber is incremented right after this call returns, before
        // the server answers.
        val batchIndex = batchNumber - 1
        val requestBody = DealerSensorDataRequestBody(dealerId, batchIndex, cardData.sensorData)

        log("->sending sensor data on the server, batch $batchNumber")
        sendSensorDataInteractor.sendCoefficientsToServer(requestBody, object : SuccessCallback<Boolean> {
            override fun success(b: Boolean) {
                log("<-successfully sent")
                // The index captured when sending is used here. Recalculation is considered only
                // for the fourth batch, index 3.
                if (batchIndex >= 3) {
                    if (b) {
                        getRecalculatedSensorsData()
                    } else {
                        log("report option is enabled so new coeffs aren't needed to be set on the dealer")
                    }
                }
            }
        }, innerErrorClb)
    }

    override fun getRecalculatedSensorsData() {
        // With auto-calibration enabled, nothing is fetched and calibrated stays false.
        if (FeatureControllerHolder.featureConfig.isAutoCalibrationEnabled()) {
            return;
        }
        log("->getting recalculated sensor data")
        getRecalculatedSensorDataInteractor.getData(dealerId, object : SuccessCallback<DealerCalibrationData> {
            override fun success(data: DealerCalibrationData) {
                log("<-successfully got sensor data: $data")
                // bindContext must have been called with the SpinnerApp instance; a null or other
                // context makes this cast throw.
                val spinnerState = (context as SpinnerApp).spinnerService.m_Spinner.Info.m_Status.SpinnerState.get().toInt()
                // new settings are not applied while the spinner is in one of these states
                if (spinnerState == 257 ||
                        spinnerState == 256 ||
                        spinnerState == 262 ||
                        spinnerState == 263
                        || spinnerState == 265) {
                    return
                }
                // If the user declines, nothing is written and calibrated stays false, but
                // batchNumber is already past 4, so no further batches run until reset.
                if (data.isApproveNeeded) {
                    AlertDialog.Builder(context)
                            .setMessage("New calibration settings - please accept (improvement ${data.betterCoefficientsPercent} %)\n")
                            .setPositiveButton(R.string.accept, object : DialogInterface.OnClickListener {
                                override fun onClick(p0: DialogInterface?, p1: Int) {
                                    setRecalculatedSensorData(data)
                                }
                            })
                            .setNegativeButton(android.R.string.no, object : DialogInterface.OnClickListener {
                                override fun onClick(p0: DialogInterface?, p1: Int) {
                                }
                            })
                            .setCancelable(false)
                            .show()
                } else {
                    setRecalculatedSensorData(data)
                }
            }
        }, innerErrorClb)
    }

    override fun setRecalculatedSensorData(calibrationData: DealerCalibrationData) {
        log("->setting new sensor data on dealer")
        setSensorDataInteractor.setSensorsData(calibrationData, object : SuccessCallback<Boolean> {
            override fun success(b: Boolean) {
                // The server is told about the new values only after the dealer confirms it stored
                // them; a false answer skips both the success report and the upload.
                if (b) {
                    log("<-successfully set new sensors data on the dealer")
                    successCallback.success(true)
                    log("->sending them on the server")
                    val request = DealerCalibrationFactorResponse(calibrationData.dealerId, calibrationData.threshold,
                            calibrationData.sensorAdjust, 0, false, true)
                    // Failures of this upload go straight to the outer errorCallback, bypassing
                    // innerErrorClb, so they are not logged here.
                    serverInteractor.sendCalibrationFactor(request,
                            object : SuccessCallback<Boolean> {
                                override fun success(b: Boolean) {
                                    log("<-successfully sent those new sensors data on the server")
                                }
                            },
                            errorCallback)
                }
                calibrated = true
            }
        }, innerErrorClb)
    }

    override fun bindContext(c: Context) {
        context = c
    }

    internal fun log(str: String?) {
        Log.d(TAG, str)
    }

    /**
     * Called between games so that the next game runs its four batches again from index 0.
     */
    override fun reset() {
        calibrated = false;
        batchNumber = 1;
    }
}
