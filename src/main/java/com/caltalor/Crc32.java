package com.caltalor;

/**
 * CRC-32 (polynomial 0xEDB88320, reflected, initial value and final xor 0xFFFFFFFF), the check
 * used on dealer and server packets, firmware images and the dealer's advertised id.
 * Crc32Add continues a CRC over more bytes, so Crc32Add(b, Crc32(a)) == Crc32(a followed by b).
 */
public final class Crc32 {

    private static final int[] TABLE = new int[256];

    static {
        for (int n = 0; n < 256; n++) {
            int c = n;
            for (int k = 0; k < 8; k++) {
                c = (c & 1) != 0 ? 0xEDB88320 ^ (c >>> 1) : c >>> 1;
            }
            TABLE[n] = c;
        }
    }

    private Crc32() {
    }

    public static int Crc32(byte[] data, int len) {
        return Crc32Add(data, len, 0);
    }

    public static int Crc32Add(byte[] data, int len, int crc) {
        return update(data, 0, len, crc);
    }

    /** CRC of data[offset, offset + len). */
    public static int Crc32WithOffset(byte[] data, int len, int offset) {
        return update(data, offset, len, 0);
    }

    private static int update(byte[] data, int offset, int len, int crc) {
        int c = ~crc;
        for (int i = offset; i < offset + len; i++) {
            c = TABLE[(c ^ data[i]) & 0xFF] ^ (c >>> 8);
        }
        return ~c;
    }
}
