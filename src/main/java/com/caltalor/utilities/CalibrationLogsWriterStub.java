/*
 * Both calls do nothing, so packets passed to write are dropped and no file is created.
 */
package com.caltalor.utilities;

import com.caltalor.SpinnerApp.DealerProtocol;

import java.io.File;

public class CalibrationLogsWriterStub implements CalibrationLogsWriter{

    @Override
    public void write(DealerProtocol.t_logdumppacket calibPacketSize) {
    }

    @Override
    public void setLogPath(File logFilePath) {
    }
}
