// Stand-in for the tournament game server, written for local runs and tests: the binary host-packet
// framing the app's ServerTargetController writes and reads.
package stubs.server;

import com.caltalor.Crc32;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * One host packet: "BCDE", a 10-byte little-endian info block (flags u16, command u16, length u32,
 * packet number u16), the payload, then an int32 CRC over the info block and the payload.
 */
final class Packet {
    static final int INFO_SIZE = 10;
    /** The command number of every reply. */
    static final int ACKN = 1024;
    /** The app sends 4 (end of data) and does not check the flags of a reply. */
    private static final int FLAGS = 4;

    final int command;
    final int number;
    final byte[] payload;

    private Packet(int command, int number, byte[] payload) {
        this.command = command;
        this.number = number;
        this.payload = payload;
    }

    /** The first packet in body, or null when there is none, it is cut short or its CRC is wrong. */
    static Packet parse(byte[] body) {
        for (int i = 0; i + 4 + INFO_SIZE + 4 <= body.length; i++) {
            if (body[i] != 'B' || body[i + 1] != 'C' || body[i + 2] != 'D' || body[i + 3] != 'E') {
                continue;
            }
            ByteBuffer info = ByteBuffer.wrap(body, i + 4, INFO_SIZE).order(ByteOrder.LITTLE_ENDIAN);
            info.getShort();
            int command = info.getShort() & 0xFFFF;
            long length = info.getInt() & 0xFFFFFFFFL;
            int number = info.getShort() & 0xFFFF;
            int start = i + 4 + INFO_SIZE;
            if (start + length + 4 > body.length) {
                return null;
            }
            byte[] payload = Arrays.copyOfRange(body, start, start + (int) length);
            int crc = ByteBuffer.wrap(body, start + (int) length, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
            if (crc != crc(Arrays.copyOfRange(body, i + 4, start), payload)) {
                return null;
            }
            return new Packet(command, number, payload);
        }
        return null;
    }

    /** A whole ACKN frame carrying payload, numbered like the request it answers. */
    static byte[] reply(int number, byte[] payload) {
        ByteBuffer info = ByteBuffer.allocate(INFO_SIZE).order(ByteOrder.LITTLE_ENDIAN);
        info.putShort((short) FLAGS).putShort((short) ACKN).putInt(payload.length).putShort((short) number);
        ByteBuffer frame = ByteBuffer.allocate(4 + INFO_SIZE + payload.length + 4).order(ByteOrder.LITTLE_ENDIAN);
        frame.put(new byte[] {'B', 'C', 'D', 'E'}).put(info.array()).put(payload);
        frame.putInt(crc(info.array(), payload));
        return frame.array();
    }

    /** Crc32 over the info block, continued with Crc32Add over the payload, as the app does. */
    static int crc(byte[] info, byte[] payload) {
        int crc = Crc32.Crc32(info, info.length);
        return payload.length == 0 ? crc : Crc32.Crc32Add(payload, payload.length, crc);
    }
}
