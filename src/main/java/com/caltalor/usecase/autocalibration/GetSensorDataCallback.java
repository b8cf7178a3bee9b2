/*
 * Callback that receives a response ID as an unsigned 32-bit struct field, together with a list of
 * sensor data records.
 */
package com.caltalor.usecase.autocalibration;

import com.caltalor.SpinnerApp.DealerProtocol;

import java.util.List;

import javolution.io.Struct;

public interface GetSensorDataCallback {

    void success(Struct.Unsigned32 responseID, List<DealerProtocol.SensorData>data);
}
