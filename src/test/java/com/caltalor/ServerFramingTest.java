/*
 * Checks that the app takes a server reply only when the frame's CRC and packet number both match
 * the request. A hand-built HTTP server on the loopback port 81 answers each "/protocol" request
 * with a one-tournament list. That reply can be spoilt by adding an offset to the CRC or to the
 * echoed packet number. The count of tournaments the service keeps afterwards shows whether the
 * reply was taken: 1 when taken, 0 when dropped.
 */
package com.caltalor;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;

public class ServerFramingTest extends AppTest {

    /**
     * One tournament, so a list size of 1 means the reply was accepted and 0 means it was dropped.
     */
    private static final String TOURNAMENTS = "{\"Tournaments\":[{\"ID\":\"T9\",\"Name\":\"Framed\",\"gameMode\":0,\"ForeignOrg\":\"0\",\"TourType\":0}]}";

    // Every server call rests on the frame: a reply is taken only with the right CRC and the request's packet number.
    @Test
    public void replyWithWrongCrcOrPacketNumberIsNotTaken() throws Exception {
        startApp();
        // Stops the stub server so that port 81 is free for the hand-built server below.
        server.stop();
        assertEquals(1, tournamentsWith(0, 0));
        // A CRC one higher than the true value must make the whole reply be ignored.
        assertEquals(0, tournamentsWith(1, 0));
        assertEquals(0, tournamentsWith(0, 1));
    }

    /** Serves the tournament list in frames spoilt by the given CRC and packet-number offsets. */
    private int tournamentsWith(int crcOffset, int numberOffset) throws Exception {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 81), 0);
        http.createContext("/protocol", exchange -> {
            byte[] request = readAll(exchange.getRequestBody());
            ByteBuffer in = ByteBuffer.wrap(request).order(ByteOrder.LITTLE_ENDIAN);
            // The packet number is a little-endian short at offset 12; masking with 0xFFFF reads
            // it unsigned, so 0xFFFF gives 65535 rather than -1.
            int number = in.getShort(12) & 0xFFFF;
            byte[] json = TOURNAMENTS.getBytes(StandardCharsets.UTF_8);
            // The payload starts with the 4 bytes found at offset 14 of the request, followed by
            // the JSON.
            byte[] payload = ByteBuffer.allocate(4 + json.length).order(ByteOrder.LITTLE_ENDIAN)
                    .putInt(in.getInt(14)).put(json).array();
            // The 10-byte info block holds two shorts, the payload length and the packet number,
            // which is shifted by numberOffset.
            byte[] info = ByteBuffer.allocate(10).order(ByteOrder.LITTLE_ENDIAN).putShort((short) 4)
                    .putShort((short) 1024).putInt(payload.length).putShort((short) (number + numberOffset)).array();
            int crc = Crc32.Crc32Add(payload, payload.length, Crc32.Crc32(info, info.length)) + crcOffset;
            // The frame is 4 marker bytes, the 10 info bytes, the payload and a 4-byte CRC, hence
            // 18 plus the payload length.
            byte[] reply = ByteBuffer.allocate(18 + payload.length).order(ByteOrder.LITTLE_ENDIAN)
                    .put("BCDE".getBytes(StandardCharsets.US_ASCII)).put(info).put(payload).putInt(crc).array();
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        http.start();
        try {
            service.RefreshTournamentsList();
            // The refresh runs in the background, so the list is read only after the updating flag
            // drops.
            waitFor("the tournaments request to end", () -> !service.IsTournamentsListUpdating());
            return service.GetTournamentsList().size();
        } finally {
            // Stopping with no delay frees port 81 for the next call, which binds it again.
            http.stop(0);
        }
    }

    private static byte[] readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Reads until read returns -1 at the end of the body.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
