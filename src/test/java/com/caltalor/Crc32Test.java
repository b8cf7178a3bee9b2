package com.caltalor;

import org.junit.Test;

import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;

public class Crc32Test {

    // Packets are checked with a CRC taken over the header and then continued over the payload.
    @Test
    public void continuedCrcEqualsCrcOfWholeAndMatchesCrc32() {
        byte[] all = "123456789".getBytes(StandardCharsets.US_ASCII);
        assertEquals(0xCBF43926, Crc32.Crc32(all, all.length));

        byte[] head = "1234".getBytes(StandardCharsets.US_ASCII);
        byte[] tail = "56789".getBytes(StandardCharsets.US_ASCII);
        assertEquals(0xCBF43926, Crc32.Crc32Add(tail, tail.length, Crc32.Crc32(head, head.length)));

        // A firmware image keeps its CRC in the first 4 bytes, taken over the rest.
        byte[] image = "xxxx123456789".getBytes(StandardCharsets.US_ASCII);
        assertEquals(0xCBF43926, Crc32.Crc32WithOffset(image, image.length - 4, 4));
    }
}
