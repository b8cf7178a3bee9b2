package com.caltalor.bt_scanner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * One AD structure of a BLE advertisement: a length byte (type plus data), a type byte and the
 * data. Type 7 is the complete list of 128-bit service UUIDs.
 */
public class AdRecord {

    private final int mType;
    private final byte[] mData;

    public AdRecord(int type, byte[] data) {
        mType = type;
        mData = data;
    }

    /**
     * Reads the records in order. A zero length marks the end of the significant part (the rest
     * is padding), and a record that runs past the end of the buffer ends the list.
     */
    public static List<AdRecord> parseScanRecord(byte[] scanRecord) {
        List<AdRecord> records = new ArrayList<>();
        int index = 0;
        while (index < scanRecord.length) {
            int length = scanRecord[index++] & 0xFF;
            if (length == 0 || index + length > scanRecord.length)
                break;
            int type = scanRecord[index] & 0xFF;
            records.add(new AdRecord(type, Arrays.copyOfRange(scanRecord, index + 1, index + length)));
            index += length;
        }
        return records;
    }

    public int getType() {
        return mType;
    }

    /**
     * Advertised values are little-endian; reversed, a 128-bit UUID is in its canonical
     * big-endian byte order.
     */
    public byte[] getDataReversed() {
        byte[] reversed = new byte[mData.length];
        for (int i = 0; i < mData.length; i++)
            reversed[i] = mData[mData.length - 1 - i];
        return reversed;
    }
}
