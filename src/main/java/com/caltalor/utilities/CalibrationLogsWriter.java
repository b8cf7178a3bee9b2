/*
 * Contract for writing calibration log dump packets into a chosen directory.
 */
package com.caltalor.utilities;

import com.caltalor.SpinnerApp.DealerProtocol;

import java.io.File;

public interface CalibrationLogsWriter {
    public void write(DealerProtocol.t_logdumppacket calibPacketSize);
    public void setLogPath(File logFilePath);
}
