/*
 * Runs a request and acknowledge exchange with a target device over a TargetCom link. SendPacket
 * frames a packet as preamble, PacketInfo header, optional payload and a CRC32 over header plus
 * payload. GetPacket reads the reply byte by byte through a state machine that resynchronises on
 * the preamble and checks the same CRC. SendCommand joins the two: it matches the reply's packet
 * number to the request's and requires an ACKN command. SimpleCommand, PingTarget and
 * TargetCommand build requests on it, and every request takes its sequence number from the shared
 * m_GlobalPacketNum counter. The request wrapper is reused for the reply, so after a command its
 * header and PLU hold the target's answer.
 */
package com.caltalor;

import android.os.SystemClock;

import com.caltalor.logging.Logger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ServerTargetController {
    /**
     * Link used for all reads and writes; when null, Init reports failure and Close does nothing.
     */
    protected TargetCom m_TargetCom = null;

    /**
     * Last packet number handed out; GetNextGlobalPacketNum increments it before use, so the first
     * request gets 1.
     */
    public int m_GlobalPacketNum = 0;

    public ServerTargetController(TargetCom dev) {
        m_TargetCom = dev;
    }

    public class StorageCRCReply {
        public StorageCRCReply(packetstatus i_result, int i_crcval) {
            result = i_result;
            crc = i_crcval;
        }

        public packetstatus result;
        public int crc;
    }

    /**
     * Result of TargetCommand: the status, the reply payload (an empty array on failure) and the
     * elapsed time of the whole exchange in milliseconds.
     */
    public static class TargetCommandReply {
        public TargetCommandReply(packetstatus i_result, byte[] i_pl, long i_executiontime) {
            result = i_result;
            payload_rx = i_pl;
            executiontime = i_executiontime;
        }

        public packetstatus result;
        public byte[] payload_rx;
        public long executiontime;
    }

    /**
     * Outcome of a send or receive; GetPacket and SendPacket translate TargetCom.comstatus values
     * into the same-named constants, while CRCERROR, PROTOERR and OTHER are produced in this class
     * itself.
     */
    public enum packetstatus {
        EMPTY,
        OK,
        LINEERROR,
        CRCERROR,
        TIMEOUT,
        PROTOERR,
        OTHER,
        TARGETUPTODATE,
        MISSINGLINEERROR,
        ADDRESSERROR,
        CRITLINEERROR, TARGET_DOWN,
    }

    /**
     * Milliseconds since boot from a monotonic clock, so deadlines are unaffected by wall-clock
     * changes.
     */
    private long TimerVal() {
        return SystemClock.elapsedRealtime();
    }

    /**
     * Sends pck and waits for its acknowledgement, leaving the reply in pck. Each GetPacket call
     * gets a fresh i_rxtimeout_ms window, and a reply with the wrong number is tolerated once:
     * sending 7 and receiving 6 then 7 succeeds, while 6 then 5 yields PROTOERR. Receive failures
     * are returned unchanged, and any exception becomes OTHER.
     */
    private packetstatus SendCommand(TargetHostProtocol.hostpacketwrapper pck, final int i_rxtimeout_ms) {
        try {

            packetstatus tmp = SendPacket(pck);
            if (tmp != packetstatus.OK)
                return tmp;
            boolean tryagain = false;
            // Captured now because GetPacket writes the reply header into this same PacketInfo.
            int ExpectedPacketNum = pck.PacketInfo.PacketNum.get();
            do {
                tmp = GetPacket(pck, i_rxtimeout_ms);
                if (tmp != packetstatus.OK) {
                    Logger.warn("Error getting packet : " + tmp.toString());
                    return tmp;
                }
                if (pck.PacketInfo.PacketNum.get() != ExpectedPacketNum) {
                    Logger.warn("Packet sequence num error. Expected (" + ExpectedPacketNum + ") got (" + pck.PacketInfo.PacketNum.get() + ")");
                    // Allow one out-of-sequence packet before giving up
                    if (!tryagain)
                        tryagain = true;
                    else
                        return packetstatus.PROTOERR;
                } else
                    tryagain = false;
            } while (tryagain);
            int Command = pck.PacketInfo.CommandNumber.get();
            // 1024 = ACKN
            if (Command != 1024) {
                Logger.warn("Expected an ACKN packet. Got a " + pck.PacketInfo.CommandNumber.get());
                return packetstatus.PROTOERR;
            }
            return packetstatus.OK;
        } catch (Exception e) {
            Logger.crit("Exception: " + e.toString());
            return packetstatus.OTHER;
        }

    }

    /**
     * Builds a header-only request with PacketLen 0, so no payload bytes go on the wire, gives it
     * a fresh packet number and runs it through SendCommand.
     */
    private packetstatus SimpleCommand(short Command, final int timeout_ms) {
        TargetHostProtocol.hostpacketwrapper pck = new TargetHostProtocol.hostpacketwrapper();
        pck.PacketInfo.CommandNumber.set(Command);
        pck.PacketInfo.PacketLen.set(0);
        pck.PacketInfo.PacketNum.set(GetNextGlobalPacketNum());
        return SendCommand(pck, timeout_ms);
    }

    /**
     * Pings the target, retrying up to the given number of extra times until it answers OK.
     */
    public packetstatus PingTarget(final int timeout_ms, int retries) {
        packetstatus tmp = packetstatus.OTHER;
        do {
            // 11 = PING
            tmp = SimpleCommand((short) 11, timeout_ms);
            // retries counts extra attempts: with retries 2 at most three pings run (2 to 1, 1 to
            // 0, 0 to -1), and with 0 or a negative value exactly one.
            retries--;
        } while (retries >= 0 && tmp != packetstatus.OK);
        return tmp;
    }

    /**
     * Pre-increments and wraps past 0xffff to 0, so numbers stay within 0..65535; after 65535 the
     * next value is 0.
     */
    public int GetNextGlobalPacketNum() {
        m_GlobalPacketNum++;
        if (m_GlobalPacketNum > 0xffff)
            m_GlobalPacketNum = 0;
        return m_GlobalPacketNum;
    }

    /**
     * Close(false) here and Close(true) in CloseForReConnect differ only in the flag telling the
     * link whether a reconnect follows.
     */
    public void Close() {
        Logger.info("TargetController CLOSE");
        if (m_TargetCom != null)
            m_TargetCom.Close(false);
    }

    public void CloseForReConnect() {
        Logger.info("TargetController CLOSE - RECONNECT");
        if (m_TargetCom != null)
            m_TargetCom.Close(true);
    }

    /**
     * Returns false with a reason in ErrorMsg if there is no link or its Init does not return OK,
     * in which case the link's own text follows a prefix. No connection callback is passed to the
     * link.
     */
    public boolean Init(StringBuilder ErrorMsg) {
        Logger.dev("Target com init\n");

        if (m_TargetCom == null) {
            ErrorMsg.append("No TargetCom");
            return false;
        }
        StringBuilder ConnErr = new StringBuilder();
        if (m_TargetCom.Init(ConnErr, null) != TargetCom.comstatus.OK) {
            ErrorMsg.append("TargetCom init failed: ");
            ErrorMsg.append(ConnErr);
            Logger.warn(ErrorMsg.toString());
            return false;
        }
        return true;
    }

    /**
     * Receive stages in wire order: waiting for 'B', rest of the preamble, header bytes, payload
     * bytes, then four CRC bytes.
     */
    private enum packetstate {IDLE, PREAMPLE, PACKETINFO, PAYLOAD, CRCRECV}

    /**
     * This method start timer for reading complete packet, and return when all has been read succesfully or when timeout has passed
     *
     * @param pck packet to fill with the received data
     * @param timeout_ms time out in milliseconds
     * @return the status of the receive
     */
    private packetstatus GetPacket(TargetHostProtocol.hostpacketwrapper pck, final int timeout_ms) {
        try {
            // The link may block up to timeout_ms per read, and the loop below also enforces an
            // overall deadline of the same length.
            m_TargetCom.SetBlockingReadTimeout(timeout_ms);
            long TimeTo = TimerVal() + timeout_ms;
            packetstate state = packetstate.IDLE;
            // Collects the four CRC bytes, read as a little-endian int to match SendPacket's
            // little-endian putInt.
            ByteBuffer fourbytebuffer = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN);

            int CRC_LocalCalculated = 0;
            int CRC_RemoteReceived = 0;
            int charcounter = 0;
            int bufferindex = 0;
            // currdata.Data holds the chunk currently being consumed; null means a new chunk must
            // be read, and bufferindex walks through it.
            TargetCom.DataHolder currdata = new TargetCom.DataHolder();
            while (TimeTo > TimerVal()) {
                if (currdata.Data == null) {
                    final TargetCom.comstatus comstatus = m_TargetCom.Read(currdata);
                    switch (comstatus) {
                        case OK:
                            bufferindex = 0;
                            break;
                        case TARGET_DOWN:
                            return packetstatus.TARGET_DOWN;
                        // No data yet, so poll again until the deadline passes.
                        case EMPTY:
                            continue;
                        case TIMEOUT:
                            return packetstatus.TIMEOUT;
                        case LINEERROR:
                            return packetstatus.LINEERROR;
                        case ADDRESSERROR:
                            return packetstatus.ADDRESSERROR;
                        case MISSINGLINEERROR:
                            return packetstatus.MISSINGLINEERROR;
                        case CRITLINEERROR:
                            return packetstatus.CRITLINEERROR;
                    }
                }
                // Reached only when Read returns OK but leaves Data null, which is treated as a
                // line error.
                if (currdata.Data == null) {
                    return packetstatus.LINEERROR;
                }

                byte rx = currdata.Data[bufferindex++];
                // Once the chunk is consumed, Data is cleared so the next iteration reads a fresh
                // chunk.
                if (bufferindex >= currdata.Data.length) {
                    bufferindex = 0;
                    currdata.Data = null;
                }

                // Preamble is "BCDE"
                switch (state) {
                    case IDLE:
                        // Any byte other than 'B' is skipped, so noise before a packet is ignored.
                        if (rx == 'B') {
                            state = packetstate.PREAMPLE;
                            charcounter = 0;
                        }
                        break;
                    case PREAMPLE:
                        // charcounter counts preamble bytes after 'B'. A mismatch drops back to
                        // IDLE without re-examining that byte, so "BBCDE" is not recognised as a
                        // preamble.
                        charcounter++;
                        switch (charcounter - 1) {
                            case 0:
                                if (rx != 'C') {
                                    state = packetstate.IDLE;
                                }
                                break;

                            case 1:
                                if (rx != 'D')
                                    state = packetstate.IDLE;
                                break;
                            case 2:
                                if (rx == 'E') {
                                    state = packetstate.PACKETINFO;
                                    charcounter = 0;
                                } else
                                    state = packetstate.IDLE;
                                break;
                        }
                        break;
                    case PACKETINFO:
                        // Header bytes go straight into the struct's backing buffer; writeByte
                        // ignores indexes past the struct size.
                        pck.PacketInfo.writeByte(charcounter, rx);
                        charcounter++;
                        if (charcounter >= pck.PacketInfo.size()) {
                            charcounter = 0;
                            // The header's length field decides whether a payload follows, and PLU
                            // is sized from that length before payload bytes arrive.
                            if (pck.PacketInfo.PacketLen.get() != 0) {
                                pck.PLU.resize((int) pck.PacketInfo.PacketLen.get());
                                state = packetstate.PAYLOAD;
                            } else
                                state = packetstate.CRCRECV;
                            // The header CRC is computed over the received header bytes, and the
                            // payload is folded in later with Crc32Add, in the same order
                            // SendPacket uses.
                            CRC_LocalCalculated = Crc32.Crc32(pck.PacketInfo.getBytes(pck.PacketInfo.size()), pck.PacketInfo.size());
                        }
                        break;
                    case PAYLOAD:
                        pck.PLU.writeByte(charcounter, rx);
                        charcounter++;
                        // Example: PacketLen 3 takes three PAYLOAD bytes (charcounter 0 to 2)
                        // before switching to CRCRECV.
                        if (charcounter >= pck.PacketInfo.PacketLen.get()) {
                            state = packetstate.CRCRECV;
                            charcounter = 0;
                        }
                        break;
                    case CRCRECV:
                        fourbytebuffer.put(charcounter, rx);
                        charcounter++;
                        if (charcounter >= 4) {
                            CRC_RemoteReceived = fourbytebuffer.getInt(0);
                            // The payload is added only when the length is non-zero and within
                            // PLU's size, the same condition SendPacket uses, so both sides
                            // checksum the same bytes.
                            if (pck.PacketInfo.PacketLen.get() != 0 && pck.PacketInfo.PacketLen.get() <= pck.PLU.size()) {
                                CRC_LocalCalculated = Crc32.Crc32Add(pck.PLU.getBytes((int) pck.PacketInfo.PacketLen.get()), (int) pck.PacketInfo.PacketLen.get(), CRC_LocalCalculated);
                            }
                            if (CRC_RemoteReceived != CRC_LocalCalculated) {
                                Logger.warn("CRC error " + Integer.toHexString(CRC_LocalCalculated) + " vs. " + Integer.toHexString(CRC_RemoteReceived));
                                return packetstatus.CRCERROR;
                            }
                            return packetstatus.OK;
                        }
                        break;
                }

            }
            // The deadline passed before a full packet arrived.
            return packetstatus.TIMEOUT;
        } catch (Exception e) {
            Logger.crit("GetPacket: " + e.toString());
            return packetstatus.OTHER;
        }
    }

    /**
     * Frames pck and hands the whole frame to the link in a single WriteBulk call.
     */
    private packetstatus SendPacket(TargetHostProtocol.hostpacketwrapper pck) {
        try {
            // Frame size is 4 preamble bytes plus header plus payload plus 4 CRC bytes; with
            // header size H and PacketLen 3 the frame is H + 11 bytes.
            final int packetsize = pck.PacketInfo.size() + 4 + (int) pck.PacketInfo.PacketLen.get() + 4;
            ByteBuffer buf = ByteBuffer.allocate(packetsize);
            buf.order(ByteOrder.LITTLE_ENDIAN);
            // Preamble "BCDE" in little endian
            buf.putInt(0x45444342);
            buf.put(pck.PacketInfo.getBytes(pck.PacketInfo.size()));
            int CRC_LocalCalculated = Crc32.Crc32(pck.PacketInfo.getBytes(pck.PacketInfo.size()), pck.PacketInfo.size());
            // A length larger than PLU is logged, and the payload is then left out of both the
            // frame and the CRC.
            if (pck.PacketInfo.PacketLen.get() > pck.PLU.size())
                Logger.crit("PacketLen: " + pck.PacketInfo.PacketLen.get());
            if (pck.PacketInfo.PacketLen.get() != 0 && pck.PacketInfo.PacketLen.get() <= pck.PLU.size()) {
                buf.put(pck.PLU.getBytes((int) pck.PacketInfo.PacketLen.get()));
                CRC_LocalCalculated = Crc32.Crc32Add(pck.PLU.getBytes((int) pck.PacketInfo.PacketLen.get()), (int) pck.PacketInfo.PacketLen.get(), CRC_LocalCalculated);
            }
            // The CRC covers the header and then the payload, and is written little-endian after
            // them.
            buf.putInt(CRC_LocalCalculated);

            final TargetCom.comstatus rslt = m_TargetCom.WriteBulk(buf.array(), packetsize);
            // Link statuses with no send counterpart, EMPTY and TARGET_DOWN, fall to the default
            // and map to LINEERROR.
            switch (rslt) {
            case OK:
                return packetstatus.OK;
            case LINEERROR:
                return packetstatus.LINEERROR;
            case MISSINGLINEERROR:
                return packetstatus.MISSINGLINEERROR;
            case ADDRESSERROR:
                return packetstatus.ADDRESSERROR;
            case CRITLINEERROR:
                return packetstatus.CRITLINEERROR;
            case TIMEOUT:
                return packetstatus.TIMEOUT;
            default:
                return packetstatus.LINEERROR;
            }
        } catch (Exception e) {
            Logger.crit("SendPacket: " + e.toString());
            return packetstatus.OTHER;
        }
    }

    /**
     * Sends payload_tx as one data packet and returns the acknowledgement's payload, read from the
     * same wrapper after SendCommand has filled it with the reply header and PLU. executiontime is
     * measured from StartTime, so it includes sending, waiting and receiving.
     */
    public TargetCommandReply TargetCommand(byte[] payload_tx, final int timeout_ms) {
        long StartTime = TimerVal();
        TargetHostProtocol.hostpacketwrapper pck = new TargetHostProtocol.hostpacketwrapper();
        int payload_size = payload_tx.length;
        // 100 = target command, flag 4 = end of data
        pck.PacketInfo.CommandNumber.set(100);
        pck.PacketInfo.PacketLen.set(payload_size);
        pck.PacketInfo.PacketFlags.set(4);
        pck.PacketInfo.PacketNum.set(GetNextGlobalPacketNum());
        // Copies payload_tx into PLU; at most payload_tx.length bytes are written.
        pck.PLU.writeBytes(payload_tx, payload_size);
        packetstatus tmp = SendCommand(pck, timeout_ms);
        if (tmp != packetstatus.OK) {
            return new TargetCommandReply(tmp, new byte[0], TimerVal() - StartTime);
        }
        return new TargetCommandReply(tmp, pck.PLU.getBytes((int) pck.PacketInfo.PacketLen.get()), TimerVal() - StartTime);
    }

}
