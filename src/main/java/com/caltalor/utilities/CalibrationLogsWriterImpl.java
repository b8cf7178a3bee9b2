/*
 * Appends the bytes of calibration log packets to a numbered file, calibN.txt, in the directory
 * given by setLogPath, which must be called before the first write. The first non-empty packet
 * chooses the file and opens an appending stream, and later writes reuse that stream. The choice
 * starts at calib1.txt and moves on to the next number while a file already holds 10 KiB or more.
 */
package com.caltalor.utilities;

import com.caltalor.SpinnerApp.DealerProtocol;
import com.caltalor.logging.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class CalibrationLogsWriterImpl implements CalibrationLogsWriter {

    /**
     * Null until a file is chosen. It is reset to null when opening fails, so the next write tries
     * again.
     */
    private File calibLogFile;
    private File logFilePath;
    private FileOutputStream fos;

    @Override
    public void write(DealerProtocol.t_logdumppacket calibPacketSize) {

        // Empty packets return before any file is created.
        if (calibPacketSize.ByteCount.get() == 0)
            return;

        // The file is chosen only here, so the size limit is not checked again while this file
        // stays open.
        if(calibLogFile == null) {

            try {
                prepareFileName();
                fos = new FileOutputStream(calibLogFile, true);
            } catch (IOException e) {
                Logger.crit(e.toString());
                calibLogFile = null;
                return;
            }
        }

        try {
            // Writes byte by byte, bounded by ByteCount and not by the payload array's length.
            for (int i = 0; i < calibPacketSize.ByteCount.get(); i++) {
                fos.write(calibPacketSize.payload[i].get());
            }
        } catch (IOException e) {
            Logger.crit(e.toString());
        }
    }

    private void prepareFileName() throws IOException {

        int index = 1;

        while (true) {

            // index++ yields 1, 2, 3 on successive passes.
            String filename = String.format("calib%d.txt",index++);
            calibLogFile = new File(logFilePath, filename);

            if(!calibLogFile.exists()) {
                calibLogFile.createNewFile();
                break;
            }

            // Example: if calib1.txt holds 12 KiB it is skipped and calib2.txt is tried; if it
            // holds 4 KiB it is kept and appended to.
            if(calibLogFile.exists() && calibLogFile.length() >= 10*1024) {

                if(fos != null)
                    fos.close();

                calibLogFile  = null;
            }

            if(calibLogFile != null)
                break;
        }
    }

    @Override
    public void setLogPath(File logFilePath) {
        this.logFilePath = logFilePath;
    }
}
