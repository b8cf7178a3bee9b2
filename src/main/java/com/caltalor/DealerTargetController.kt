/*
 * Drives a framed request/response link to a target device through a TargetCom driver. Outgoing
 * commands are written in one bulk write as a preamble, a packet-info header, an optional payload
 * and a CRC32, and incoming bytes are rebuilt into packets by a byte-by-byte state machine. A
 * sender registers a WAIT_RESPONSE entry in m_packets under a PacketKey and polls it from a
 * coroutine, while handleNewPacket, fed by onDataReceived, fills in the matching entry and swaps
 * in a fresh m_packet. The job methods launch GlobalScope coroutines and report through
 * ResultCallback, with isBusy guarding some of them and BusyDone releasing it. Protocol version 2,
 * learned through requestVersionProtocol, turns on masked command numbers and extra flags, which
 * change both outgoing headers and how replies are matched.
 */
package com.caltalor

import android.os.Handler
import android.os.SystemClock
import com.caltalor.SpinnerApp.Spinner
import com.caltalor.SpinnerApp.SpinnerInfo
import com.caltalor.TargetHostProtocol.DealerCommand
import com.caltalor.TargetHostProtocol.TargetPacketFlags
import com.caltalor.TargetHostProtocol.hostpacketwrapper
import com.caltalor.TargetHostProtocol.hostpacketwrapperUnion
import com.caltalor.TargetHostProtocol.t_packetinfo
import com.caltalor.logging.Logger
import java.nio.BufferUnderflowException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

open class DealerTargetController {
    /**
     * Set by setNewVersion(2) and overwritten from the flags of each matched response; when true,
     * preparePacketInfo starts from flags 9 instead of 1.
     */
    var isSupportRequestFromTarget = false
    /**
     * When true, outgoing command numbers get bit 0x2000 and flag 0x10, and putResult keys its
     * wait by the low 12 bits of the command instead of the fixed 1024.
     */
    var isSupportMaskCommand = false
    /**
     * Reset to -1 when the packet counter wraps, on close, on reconnect and after a verified
     * storage fill; otherwise only reached through its accessors.
     */
    private var oldFeatures = -1
    /**
     * Null until a version reply arrives, and sendCommandToDealer will not send while it is null;
     * clearPackets forces it to 1.
     */
    private var version: Long? = null
    private var mGlobalPacketNum = 0
    /**
     * Set by cancel() or close(true) and checked before each non-empty block in
     * fillStorageFromBufferImpl, which clears it when it starts.
     */
    private var mCancel = false
    /**
     * Read by setProgress to decide whether a transfer may go on; BusyDone clears it.
     */
    private var m_cancel = false

    /**
     * Null means the next handled packet reports onNewUpdate once, taken from its flags; close and
     * closeForReConnect set it back to null.
     */
    private var mIsNewUpdate: Boolean? = null
    private var mDriver: TargetCom? = null

    internal var mCallback: ResultCallback? = null

    open fun getMDriver(): TargetCom? {
        return mDriver
    }

    open fun setMDriver(mDriver: TargetCom?) {
        this.mDriver = mDriver
    }

    fun getOldFeatures(): Int {
        return oldFeatures
    }

    fun setOldFeatures(oldFeatures: Int) {
        this.oldFeatures = oldFeatures
    }

    /**
     * Set by sendCommandToDealer and released by BusyDone; while true, new dealer commands,
     * version queries and bootloader requests are refused.
     */
    var isBusy = false

    /**
     * Target of the receive state machine; once a matched response is stored, handleNewPacket
     * replaces it with a new wrapper so later bytes do not overwrite the stored reply.
     */
    private var m_packet = hostpacketwrapper()
    fun getM_packet(): hostpacketwrapper {
        return m_packet
    }

    fun setM_packet(m_packet: hostpacketwrapper) {
        this.m_packet = m_packet
    }

    fun getVersion(): Long? {
        return version
    }

    fun setVersion(version: Long?) {
        this.version = version
    }

    enum class packetstatus {
        OK,
        LINEERROR,
        CRCERROR,
        TIMEOUT,
        PROTOERR,
        OTHER,
        MISSINGLINEERROR,
        ADDRESSERROR,
        CRITLINEERROR,
        WAIT_RESPONSE,
        AGAIN
    }

    private var m_connectionTimeout: Long = 0
    private val mPacketSync = Any()
    /**
     * True from the moment requestVersionProtocol sends its query until the version reply or
     * clearPackets; while set, handleNewPacket takes the next non-timeout packet as the version
     * reply.
     */
    private var mWaitVersion = false

    val isWaitVersion: Boolean
        get() {
            return mWaitVersion
        }

    /**
     * Only version 2 turns on the mask and request-from-target modes; other values leave both
     * flags as they were. Clearing mWaitVersion lets sendCommandToDealer send again.
     */
    fun setNewVersion(newVersion: Long) {
        version = newVersion
        if (newVersion == 2L) {
            isSupportMaskCommand = true
            isSupportRequestFromTarget = true
        }
        mWaitVersion = false
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that builds the controller, so
     * construction must happen on a thread that has one.
     */
    private val m_ResultHandler: Handler = Handler()

    class Packet {
        // Volatile because handleNewPacket and remove write it on the receive side while putResult
        // polls it from a coroutine.
        @Volatile
        var status: packetstatus? = null
        var response: hostpacketwrapper? = null
    }

    /**
     * Identifies a pending wait: llCommand is the command group (low 12 bits in mask mode, else
     * 1024), and command is the first payload word for command 100, else 0.
     */
    class PacketKey {
        var command: Long = 0
        var llCommand: Long = 0

        override fun equals(other: Any?): Boolean {
            return if (other === this) {
                true
            } else if (other !is PacketKey) {
                false
            } else if (command != other.command) {
                false
            } else llCommand == other.llCommand
        }

        override fun hashCode(): Int {
            // Sum of both parts truncated to Int, so equal keys always hash alike; e.g. command 0
            // with llCommand 1024 hashes to 1024.
            return (command + llCommand).toInt()
        }
    }

  /**
   * onNewProgress, onFillStorageFromBufferDone and onReady arrive through Dispatchers.Main,
   * onTargetCommandDone from a GlobalScope coroutine or m_ResultHandler, onEnterBootloaderDone
   * from a coroutine, and onNewUpdate on the receive path.
   */
  interface ResultCallback {
      fun onReady()
      fun onFillStorageFromBufferDone(result: packetstatus)
      fun onTargetCommandDone(reply: TargetCommandReply, commandNumber: Long, isLock: Boolean)
      fun onNewUpdate(isNew: Boolean)
      fun onEnterBootloaderDone(result: packetstatus)
      fun onNewProgress(newProcess: Int, part: Int)
    }

    /**
     * Concurrent because waits are added and polled in coroutines while replies arrive on the
     * receive path; a second wait under an equal key replaces the first.
     */
    private val m_packets = java.util.concurrent.ConcurrentHashMap<PacketKey, Packet>()

    private val defTimeout = 10000L
    /**
     * Sends the payload as command 100 with a fresh packet number; putResult copies any reply
     * header and payload into the same packet, so the reply bytes are read back from it using its
     * updated PacketLen.
     */
    private fun sendCommandToDealerImpl(payload: ByteArray, timeOut: Int, callback: (TargetCommandReply) -> Unit) {
        val time = defTimeout
        GlobalScope.launch {
            val packet = hostpacketwrapper()
            val pi = preparePacketInfo(100, payload.size, GetNextGlobalPacketNum())
            packet.PacketInfo.writeBytes(pi.getBytes(pi.size()), pi.size())
            packet.PLU.writeBytes(payload, payload.size)
            val status = sendCommand(packet, timeOut) {}
            callback(TargetCommandReply(status, packet.PLU.getBytes(packet.PacketInfo.PacketLen.get().toInt()), time))
        }
    }

    /**
     * Returns at once and delivers the reply later through onTargetCommandDone. Until a version is
     * known and no version query is pending, it starts a query and returns AGAIN so the caller can
     * try again.
     */
    fun sendCommandToDealer(payload: ByteArray, command: Long, timeout: Int): packetstatus {
        if (version != null && !isWaitVersion) {
            if (isBusy) {
                Logger.warn("TargetController is busy")
                return packetstatus.OTHER
            }
            // Set before launching, so a second call returns OTHER until the reply callback runs
            // BusyDone.
            isBusy = true
            sendCommandToDealerImpl(payload, timeout) { reply ->
                BusyDone(false)
                mCallback?.onTargetCommandDone(reply, command, false)
            }
            return packetstatus.OK
        }
        requestVersionProtocol()
        return packetstatus.AGAIN
    }

    /**
     * Sends command 57 with a 10 s timeout; handleNewPacket's version branch consumes the reply
     * and calls clearPackets, and the status from sendSimpleCommand is not used here.
     */
    fun requestVersionProtocol() {
        if (isBusy) {
            Logger.warn("TargetController is busy")
            return
        }
        GlobalScope.launch {
            // Request the protocol version unless a request is already pending
            if (!isWaitVersion) {
                mWaitVersion = true
                sendSimpleCommand(57, 10000, false) {}
            }
            BusyDone(false)

        }
    }

    /**
     * Chunks may split or join frames freely, because the parser state lives in fields across
     * calls.
     */
    fun onDataReceived(data: ByteArray?) {
        if (handleNewData(data)) {
                handleNewPacket(false)
        }
    }

    enum class packetstate {
        IDLE,
        PREAMPLE,
        PACKETINFO,
        PAYLOAD,
        CRCRECV
    }

    /**
     * state is the frame part being read and substate the byte index within it; both survive
     * between onDataReceived calls.
     */
    private var state = packetstate.IDLE
    private var substate = 0

    /**
     * Holds the four received CRC bytes, read back as a little-endian Int to match the putInt
     * order in sendPacket.
     */
    private var CRCbuf = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN)
    /**
     * Started over the packet-info header, then extended over the payload once all CRC bytes are
     * in.
     */
    private var CalcCRC = 0


    class TargetCommandReply(
        var result: packetstatus,
        var payload_rx: ByteArray,
        var executiontime: Long
    )

    companion object {
        // Payload size of each storage write packet
        val blockSize = 256
    }

    /**
     * Constructor of DealerTargetContoller
     * @param com, reference to targetcom driver
     */
    constructor(com: TargetCom?) {
        setMDriver(com)
    }

    private var spinner: Spinner? = null
    /**
     * spinner supplies connection state; putResult returns OTHER at once when it is null.
     */
    constructor(com: TargetCom?, callback: ResultCallback, spinner: Spinner?) : this(com) {
        mCallback = callback
        this.spinner = spinner
    }

    fun free() {}
    private val timeout = 10000L
    fun reset() {}

    fun stop() {}
    /**
     * Stops a storage fill only at its next non-empty block; setProgress reads m_cancel, not this
     * field.
     */
    fun cancel() {
        mCancel = true
    }

    private fun updateTimeOut() {
        m_connectionTimeout = timerVal() + timeout
    }

    /**
     * Percent of value over totalValue, clamped to 100 because a fill counts whole sent blocks
     * while the total leaves out every 0xFF byte; e.g. 512 of 2048 gives 25. The callback is
     * posted to the main dispatcher, and the return value tells the caller whether to go on.
     */
    open fun setProgress(value: Long, totalValue: Long, part: Int): Boolean {
        var newProcess = (value * 100 / totalValue).toInt()
        if (newProcess > 100) newProcess = 100
        GlobalScope.launch(Dispatchers.Main) {
            mCallback?.onNewProgress(newProcess, part)
        }
        return !m_cancel
    }

    internal fun timerVal(): Long { // in ms
        // elapsedRealtime is monotonic, so wall-clock changes do not shift timeouts.
        return SystemClock.elapsedRealtime()
    }

    /**
     * Reads a little-endian 32-bit value; e.g. bytes 01 00 00 00 give 1. Fewer than four bytes
     * leave the high bytes zero, and more than four throw BufferOverflowException.
     */
    fun getUInt32(bytes: ByteArray): Int {
        val b = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN)
        b.put(bytes)
        return b.getInt(0)
    }

    /**
     * Buffer size is preamble, header, payload length and CRC; with an h-byte header and 256
     * payload bytes it is h + 264.
     */
    private fun sendPacket(packet: hostpacketwrapper): packetstatus {
        try {
            val bufSize: Int = (4 + packet.PacketInfo.size() + packet.PacketInfo.PacketLen.get().toInt() + 4)
            val resultBuffer = ByteBuffer.allocate(bufSize)
            resultBuffer.order(ByteOrder.LITTLE_ENDIAN)
            // packet preamble
            resultBuffer.putInt(1162101570)
            resultBuffer.put(
                packet.PacketInfo.getBytes(
                    packet.PacketInfo.size()
                )
            )
            // CRC32 runs over the header first and Crc32Add extends it over the payload, the same
            // order handleNewData checks on receive.
            var calccrc: Int = com.caltalor.Crc32.Crc32(packet.PacketInfo.getBytes(packet.PacketInfo.size()), packet.PacketInfo.size())
            if (packet.PacketInfo.PacketLen.get() > packet.PLU.size()) {
                Logger.crit("PacketLen: " + packet.PacketInfo.PacketLen.get())
            }
            if (packet.PacketInfo.PacketLen.get().toInt() != 0 && packet.PacketInfo.PacketLen.get() <= packet.PLU.size()) {
                resultBuffer.put(packet.PLU.getBytes(packet.PacketInfo.PacketLen.get().toInt()))
                calccrc = com.caltalor.Crc32.Crc32Add(
                    packet.PLU.getBytes(packet.PacketInfo.PacketLen.get().toInt()),
                    packet.PacketInfo.PacketLen.get().toInt(),
                    calccrc
                )
            }
            resultBuffer.putInt(calccrc)
            val driver = getMDriver()
            // Driver statuses map one to one, unlisted ones become LINEERROR, and a missing driver
            // or any exception ends in OTHER.
            if (driver != null) {
                val result = driver.WriteBulk(resultBuffer.array(), bufSize)
                return when (result) {
                    TargetCom.comstatus.OK -> packetstatus.OK
                    TargetCom.comstatus.MISSINGLINEERROR -> packetstatus.MISSINGLINEERROR
                    TargetCom.comstatus.ADDRESSERROR -> packetstatus.ADDRESSERROR
                    TargetCom.comstatus.TIMEOUT -> packetstatus.TIMEOUT
                    TargetCom.comstatus.CRITLINEERROR -> packetstatus.CRITLINEERROR
                    else -> packetstatus.LINEERROR
                }
            }
        } catch (ex: Exception) {
            Logger.exception(ex)
        }
        return packetstatus.OTHER
    }

    // Marks a pending packet for the given command as answered
    open fun remove(cmd: Int) {
        val packetKey = PacketKey()
        packetKey.command = cmd.toLong()
        packetKey.llCommand = 1024
        var packet = m_packets[packetKey]
        if (packet == null) {
            packetKey.llCommand = 100
            packet = m_packets[packetKey]
        }
        if (packet != null) {
            packet.status = packetstatus.OK
            m_packets[packetKey] = packet
        }
    }
    /**
     * Releases isBusy and clears m_cancel; only with clearBuffer true is onReady reported, as
     * after a storage fill.
     */
    internal fun BusyDone(clearBuffer: Boolean) {
            m_cancel = false
            isBusy = false
            if (clearBuffer) {
                mCallback?.onReady()
            }
    }

    /**
     * Numbers run 1 to 65535; the increment past 65535 wraps to 0, which is returned, and also
     * resets oldFeatures.
     */
    fun GetNextGlobalPacketNum(): Int {
        mGlobalPacketNum++
        if (mGlobalPacketNum > 65535) {
            mGlobalPacketNum = 0
            oldFeatures = -1
        }
        return mGlobalPacketNum
    }


    /**
     * Differs from closeForReConnect only in Close(false) and in setting mCancel; both reset
     * mIsNewUpdate so the first packet afterwards reports onNewUpdate again.
     */
    fun close(bCancel: Boolean) {
        mIsNewUpdate = null
        mCancel = bCancel
        Logger.info("TargetController CLOSE")
        oldFeatures = -1
        getMDriver()?.Close(false)
    }

    fun closeForReConnect() {
        mIsNewUpdate = null
        Logger.info("TargetController CLOSE - RECONNECT")
        oldFeatures = -1
        getMDriver()?.Close(true)
    }

    /**
     * Returns false with a reason appended to error when there is no driver or Init fails, in
     * which case the driver's own text follows the prefix.
     */
    fun start(error: StringBuilder, listener: TargetCom.ConnectionCallback): Boolean {
        Logger.dev("Target com init\n")
        if (getMDriver() == null) {
            error.append("No TargetCom")
            return false
        }
        val sb = StringBuilder()
        if (getMDriver()?.Init(sb, listener) != TargetCom.comstatus.OK) {
            error.append("TargetCom init failed: ")
            error.append(sb)
            Logger.warn(error.toString())
            return false
        }
        return true
    }


    internal suspend fun sendCommand(
        packet: hostpacketwrapper, timeout: Int,
        callback: () -> Unit): packetstatus{
        // A failed send returns its status without registering a wait.
        var result = packetstatus.OTHER
        try {
            result = sendPacket(packet)
        } catch (ex: Exception) {
            Logger.exception(ex)
            return packetstatus.OTHER

        }
        if (result != packetstatus.OK) {
            return result
        }
        result = putResult(packet, result, timeout)
        return  result
    }

    // Waits until the response to a sent packet arrives or the timeout passes
    internal suspend fun putResult(packet: hostpacketwrapper, result: packetstatus, timeout: Int): packetstatus {
        if (result != packetstatus.OK) {
            return result
        }
        m_connectionTimeout = timerVal() + timeout
        val key = PacketKey()
        // The key must match what handleNewPacket builds from the reply: the low 12 bits in mask
        // mode, or 1024 otherwise.
        if (isSupportMaskCommand) {
            val command: Short = parseCommand(packet.PacketInfo.CommandNumber.get().toShort()).command
            key.llCommand = command.toLong()
        }
        else {
            key.llCommand = 1024
        }
        // For command 100 the first four payload bytes become key.command, so requests with
        // different leading words wait under different keys; e.g. a payload starting 34 12 00 00
        // gives 0x1234.
        if (isSupportMaskCommand && key.llCommand.toShort().toInt() == 100 || packet.PacketInfo.CommandNumber.get().toShort().toInt() == 100) {
            val buf: ByteArray = packet.PLU.getBytes(4)

            key.command = getUInt32(buf).toLong()
        } else {
            key.command = 0
        }
            val command = key.command
            val waiting = Packet()
            waiting.status = packetstatus.WAIT_RESPONSE
            m_packets[key] = waiting
            var pack2: Packet? = waiting
            var timer: Long = 0
            val sleepTime: Long = 100
            // Polls every 100 ms while the entry stays WAIT_RESPONSE; with timeout 10000 the timer
            // check first passes on the 102nd poll, about 10.2 s in. An entry removed by
            // clearPackets ends the wait with TIMEOUT.
            while (pack2?.status == packetstatus.WAIT_RESPONSE) {
                val pack = m_packets[key]
                if (pack != null) {
                    try {
                        delay(sleepTime)
                    } catch (e: InterruptedException) {
                        e.printStackTrace()
                        pack.status = packetstatus.TIMEOUT
                        pack2 = pack
                        continue
                    }
                    // A null spinner returns OTHER at once, and a lost connection ends the wait
                    // like a timeout. Only command word 1234 becomes TIMEOUT and clears all waits;
                    // others end as OTHER.
                    if (timer > timeout || spinner?.isLostConnection() ?: return packetstatus.OTHER) {
                        Logger.dev("TIME IS OUT")
                        if (command.toInt() == 1234) {
                            pack.status = packetstatus.TIMEOUT
                            clearPackets()
                        } else {
                            pack.status = packetstatus.OTHER
                        }
                        pack2 = pack
                        break
                    }
                    timer += sleepTime
                    pack2 = pack
                } else {
                    pack2 = Packet()
                    pack2.status = packetstatus.TIMEOUT
                    break
                }
            }
        // After a lost connection without an OK result, all waits and the parser state are
        // dropped.
        if ((spinner?.isLostConnection() ?: return packetstatus.OTHER) && pack2?.status != packetstatus.OK) {
                clearPackets()
            }
        // An empty map means the entry was cleared, so TIMEOUT is returned even if the status read
        // before was OK.
        if (m_packets.size <= 0) {
            return packetstatus.TIMEOUT
        }
        if (pack2?.status != packetstatus.OK) {
            return pack2?.status ?: packetstatus.OTHER
        }
        updateTimeOut()
        m_packets.remove(key)
        val response = pack2?.response
        if (response != null) {
            // The reply overwrites the caller's header and payload, so callers read results from
            // the packet they sent; a short response buffer is only logged.
            try {
                packet.PacketInfo.writeBytes(
                    response.PacketInfo.getBytes(response.PacketInfo.size()),
                    response.PacketInfo.size()
                )
                packet.PLU.writeBytes(
                    response.PLU.getBytes(response.PacketInfo.PacketLen.get().toInt()),
                    response.PacketInfo.PacketLen.get().toInt()
                )
            } catch (e: BufferUnderflowException) {
                e.printStackTrace()
            } catch (e: IndexOutOfBoundsException) {
                e.printStackTrace()
            }
        }
        return packetstatus.OK
    }

    /**
     * Command 50 with no payload and a 20 s timeout; in core mode set(64) replaces all flags
     * preparePacketInfo chose.
     */
    internal suspend fun eraseFwStorage(isCore: Boolean): packetstatus {
        var status: packetstatus

        val newPacket = hostpacketwrapper()

        val pi = preparePacketInfo(50, 0, GetNextGlobalPacketNum())
        if (isCore) {
            pi.PacketFlags.set(64)
        }
        newPacket.PacketInfo.writeBytes(pi.getBytes(pi.size()), pi.size())

        status = sendCommand(newPacket, 20000) {}
        return status
    }

    /**
     * Sends a command with no payload and waits for its reply; isCore replaces the flags with 64
     * as in eraseFwStorage.
     */
    internal suspend fun sendSimpleCommand(command: Short, timeout: Int, isCore: Boolean,
                                  callback: () -> Unit): packetstatus {
        var status: packetstatus

        val newPacket = hostpacketwrapper()
        val pi = preparePacketInfo(command, 0, GetNextGlobalPacketNum())
        if (isCore) {
            pi.PacketFlags.set(64)
        }

        newPacket.PacketInfo.writeBytes(pi.getBytes(pi.size()), pi.size())

        status = sendCommand(newPacket, timeout, callback)
        return status
    }

    /**
     * Splits a 16-bit command word: bit 0x1000 means from dealer, 0x2000 request, 0x8000 success,
     * and the low 12 bits are the command. E.g. 0x9034 is from dealer, not a request, successful,
     * command 52.
     */
    private fun parseCommand(cmd: Short): DealerCommand {
        val result = DealerCommand()
        result.bFromDealer = cmd.toInt() and 0x1000 != 0
        result.bRequest = cmd.toInt() and 0x2000 != 0
        result.bSuccess = cmd.toInt() and 0x8000 != 0
        result.command = (cmd.toInt() and 0xfff).toShort()
        return result
    }

    /**
     * Sets the request bit; e.g. 52 becomes 0x2034.
     */
    private fun prepareCommand(command: Short): Int {
        var result: Int = command.toInt()
        result = result or 0x2000
        return result
    }

    /**
     * Flags are 1, or 9 with request-from-target, plus 0x10 in mask mode, so both on gives 25.
     * packetNum is stored as given, which lets fillStorageFromBufferImpl pass block addresses
     * through it.
     */
    internal fun preparePacketInfo(command: Short, size: Int, packetNum: Int): t_packetinfo {
        val newPacket = t_packetinfo()

        newPacket.PacketLen.set(size.toLong())
        var flags: Short = 1
        if (isSupportRequestFromTarget) {
            flags = 9
        }
        if (isSupportMaskCommand) flags = (flags.toInt() or 0x10).toShort()
        newPacket.PacketFlags.set(flags.toInt())

        newPacket.PacketNum.set(packetNum)

        if (!isSupportMaskCommand) {
            newPacket.CommandNumber.set(command.toInt())
        } else {
            newPacket.CommandNumber.set(prepareCommand(command))
        }
        return newPacket
    }

    // Parses received bytes into m_packet
    open fun handleNewData(data: ByteArray?): Boolean {
        if (data == null) {
            Logger.warn("NULL DATA!")
            return false
        }
        // A CRC mismatch returns false and drops the rest of the chunk; a good frame goes to
        // handleNewPacket while bytes remain, and parsing continues.
        try {
            var index = -1
            for (b in data) {
                index++
                when (state) {
                    packetstate.IDLE -> {
                        // Byte 66 opens a frame; PREAMPLE then compares the next three bytes with
                        // bytes 1 to 3 of the preamble constant, lowest first, matching the
                        // little-endian putInt in sendPacket. A mismatch falls back to IDLE
                        // without rechecking that byte.
                        if (b.toInt() == 66) {
                            state = packetstate.PREAMPLE
                            substate = 0
                        }
                    }
                    packetstate.PREAMPLE -> {
                        if (b.toInt() == ((1162101570 shr ((substate + 1) * 8)) and 0xff)) {
                            substate++
                            if (substate == 3) {
                                state = packetstate.PACKETINFO
                                substate = 0
                            }
                        } else {
                            state = packetstate.IDLE
                        }
                    }
                    packetstate.PACKETINFO -> {
                        m_packet.PacketInfo.writeByte(substate, b)
                        substate++
                        if (substate >= m_packet.PacketInfo.size()) {
                            // A length above 2048 marks the header corrupt and abandons the frame;
                            // length 0 skips straight to the CRC.
                            if (m_packet.PacketInfo.PacketLen.get() != 0L && m_packet.PacketInfo.PacketLen.get() > 2048) {
                                Logger.crit("Corrupt packet!")
                                state = packetstate.IDLE
                                substate = 0
                            } else {
                                if (m_packet.PacketInfo.PacketLen.get() != 0L) {
                                    state = packetstate.PAYLOAD
                                    // PLU is resized to the announced length before payload bytes
                                    // are written by index.
                                    m_packet.PLU.resize(m_packet.PacketInfo.PacketLen.get().toInt())
                                } else {
                                    state = packetstate.CRCRECV
                                    CRCbuf = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN)
                                }
                                substate = 0
                                CalcCRC = com.caltalor.Crc32.Crc32(m_packet.PacketInfo.getBytes(m_packet.PacketInfo.size()), m_packet.PacketInfo.size())
                            }
                        }
                    }
                    packetstate.PAYLOAD -> {
                        m_packet.PLU.writeByte(substate++, b)
                        if (substate >= m_packet.PacketInfo.PacketLen.get()) {
                            state = packetstate.CRCRECV
                            CRCbuf = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN)
                            substate = 0
                        }
                    }
                    packetstate.CRCRECV -> {
                        CRCbuf.put(substate, b)
                        substate++
                        if (substate >= 4) {
                            val recvCrc = CRCbuf.getInt(0)
                            // The payload joins CalcCRC only here, once all of it has arrived.
                            if (m_packet.PacketInfo.PacketLen.get() != 0L
                                && m_packet.PacketInfo.PacketLen.get() <= m_packet.PLU.size()) {
                                CalcCRC = com.caltalor.Crc32.Crc32Add(
                                    m_packet.PLU.getBytes(m_packet.PacketInfo.PacketLen.get().toInt()),
                                    m_packet.PacketInfo.PacketLen.get().toInt(),
                                    CalcCRC
                                )
                            }
                            substate = 0
                            state = packetstate.IDLE
                            if (recvCrc != CalcCRC) {
                                Logger.warn("CRC error " + Integer.toHexString(CalcCRC) + " vs. " + Integer.toHexString(recvCrc))
                                return false
                            }
                            if (data.size > index) {
                                handleNewPacket(false)
                            } else {
                                return true
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            Logger.exception(e)
        }
        return false
    }

    /**
     * bTimeout marks a call for a read timeout; with no connection such a call does nothing.
     */
    open fun handleNewPacket(bTimeout: Boolean) {
        if (!spinner!!.isConnected() && bTimeout) {
            return
        }
        // cmd is the first payload word, forced to 0 for an empty payload or during
        // FWUPDATE_UPDATING, so such replies match keys with command 0.
        var cmd = getUInt32(m_packet.PLU.getBytes(4))
        if (m_packet.PacketInfo.PacketLen.get() != 0L) {
            if (spinner!!.GetConnectionState() == SpinnerInfo.ConnectionState.FWUPDATE_UPDATING) {
                cmd = 0
            }
        } else {
            cmd = 0
        }
        updateTimeOut()
        var status = packetstatus.OK
        if (bTimeout) {
            Logger.warn("Timeout read")
            status = packetstatus.TIMEOUT
        }
        val commandNumber = m_packet.PacketInfo.CommandNumber.get().toShort()
        val notCommand1025 = commandNumber.toInt() != 1025
        // While a version query is pending, any non-timeout packet is its reply: an empty payload
        // means version 1, otherwise the first word. clearPackets runs first because it sets
        // version to 1, and setNewVersion then stores the real value.
        if (isWaitVersion && !bTimeout) {
            clearPackets()
            val newVersion: Long = if (m_packet.PacketInfo.PacketLen.get() == 0L) {
                1L
            } else {
                getUInt32(m_packet.PLU.getBytes(4)).toLong()
            }
            setNewVersion(newVersion)
            BusyDone(false)
            return
        }
        val command = parseCommand(commandNumber)
        // A response is command word 1024, or one from the dealer without the request bit; e.g.
        // 0x1034 answers command 52.
        val isResponse = commandNumber.toInt() == 1024 || (!command.bRequest && command.bFromDealer)
        val bRequestFromDealer = TargetPacketFlags().isSupportRequestFromDealer(m_packet.PacketInfo.PacketFlags.get()) && notCommand1025
        if (mIsNewUpdate == null) {
            mIsNewUpdate = TargetPacketFlags().isNewUpdate(m_packet.PacketInfo.PacketFlags.get()) && notCommand1025
            mCallback?.onNewUpdate(mIsNewUpdate!!)
        }
        if ((!bRequestFromDealer || cmd != 1234) && cmd != 0) {
            Logger.warn("Command $cmd is received")
        }
        // Matching uses the low 12 bits and cmd; without mask mode it retries with llCommand 1024,
        // the key putResult uses in that mode.
        if (isResponse && m_packets.size > 0) {
            try {
                val key = PacketKey()
                key.llCommand = command.command.toLong()
                key.command = cmd.toLong()
                var packet = m_packets[key]
                if (packet == null && !isSupportMaskCommand) {
                    key.llCommand = 1024
                    packet = m_packets[key]
                }
                val supportMask = TargetPacketFlags().isSupportMaskCommand(m_packet.PacketInfo.PacketFlags.get()) && notCommand1025
                if (packet != null && packet.status == packetstatus.WAIT_RESPONSE) {
                    // Under mPacketSync the capability flags are taken from this reply, the wait
                    // is marked OK with m_packet as its response, and m_packet is replaced so the
                    // next frame does not write into the stored reply.
                    synchronized(mPacketSync) {
                        isSupportMaskCommand = supportMask
                        isSupportRequestFromTarget = bRequestFromDealer
                        if (packet.response == null) {
                            packet.response = hostpacketwrapper()
                        }
                        packet.response = m_packet
                        packet.status = packetstatus.OK
                        m_packets[key] = packet
                        m_packet = hostpacketwrapper()
                    }
                    return
                }
            } catch (e: NullPointerException) {
                if (status != packetstatus.TIMEOUT && bRequestFromDealer) {
                    return
                }
            }
        }
        try {
            // Packets not matched to a wait are passed on only for command 100 or 0, posted
            // through m_ResultHandler with bRequestFromDealer as the lock flag.
            if (mCallback != null && (command.command.toInt() == 100 || command.command.toInt() == 0)) {
                var payload: ByteArray? = null
                if (m_packet.PLU.size() != 0 && m_packet.PacketInfo.size() != 0) {
                    try {
                        payload = m_packet.PLU.getBytes(m_packet.PacketInfo.PacketLen.get().toInt())
                    } catch (e: IndexOutOfBoundsException) {
                        e.printStackTrace()
                    }
                }
                m_packet = hostpacketwrapper()
                val reply = TargetCommandReply(status, payload!!, 10000L)
                val replyCommand = cmd
                m_ResultHandler.post {
                    mCallback?.onTargetCommandDone(reply, replyCommand.toLong(), bRequestFromDealer)
                }
            }
        } catch (e: Throwable) {
            Logger.crash(e)
        }
    }

    /**
     * Drops every wait and resets the parser, so waits still polling in putResult find no entry
     * and end with TIMEOUT; also forces version 1 and ends a pending version query.
     */
    open fun clearPackets() {
        version = 1L
        mWaitVersion = false
        m_packets.clear()
        state = packetstate.IDLE
        substate = 0
    }

    /**
     * Reports the fill result, then BusyDone(true) releases isBusy and calls onReady.
     */
    fun onUpdateDone(status: packetstatus) {
        GlobalScope.launch(Dispatchers.Main) {
            mCallback?.onFillStorageFromBufferDone(status)
            BusyDone(true)
        }
    }

    /**
     * Returns OK at once, and the result comes later through onFillStorageFromBufferDone. The core
     * image is written only after the main image succeeds, and its progress continues from where
     * the main image stopped.
     */
    fun fillStorageFromBuffer(mainImage: ByteArray?,
        coreImage: ByteArray?, startAddress: Int, packetTimeOut: Int, shouldWait: Boolean, isCore: Boolean): packetstatus {
        GlobalScope.launch {
            val fullSize = computeBufferSize(mainImage, coreImage)
            var status = packetstatus.OK
            var progress = 0
            if (mainImage != null) {
                fillStorageFromBufferImpl(mainImage, startAddress, packetTimeOut, false, fullSize, progress) { result, done ->
                    status = result
                    progress = done
                }
            }
            if (status == packetstatus.OK && coreImage != null) {
                fillStorageFromBufferImpl(coreImage, startAddress, packetTimeOut, true, fullSize, progress) { result, done ->
                    status = result
                    progress = done
                }
            }
            onUpdateDone(status)
        }
        return packetstatus.OK
    }


    /**
     * Counts bytes other than 0xFF; e.g. 01 FF FF 02 gives 2.
     */
    private fun getRealSize(image: ByteArray): Int {
        var res = 0
        for (b in image) {
            if (b == 0xFF.toByte()) res++
        }
        return image.size - res
    }

    /*
	 * Total size of both images, not counting their 0xFF bytes.
	 */
    internal fun computeBufferSize(mainImage: ByteArray?, coreImage: ByteArray?): Int {
        var sum = 0
        if (mainImage != null) sum += getRealSize(mainImage)
        if (coreImage != null) sum += getRealSize(coreImage)
        return sum
    }

    internal suspend fun fillStorageFromBufferImpl(image: ByteArray, start: Int, packetTimeOut: Int, isCore: Boolean, fullSize: Int, offset: Int,
                                          callback: (packetstatus, Int) -> Unit) {
        var result: packetstatus

        var bytesToSend: Int
        mCancel = false
        if (setProgress(
                0L,
                image.size.toLong(),
                if (isCore) 2 else 1
            ) == false
        ) {
            Logger.info("Abort by progress")
            callback(packetstatus.OTHER, 0)
            return
        }
        // Also resets version to 1 and the parser before the erase.
        clearPackets()

        Logger.info("Erasing storage")
        result = eraseFwStorage(isCore)
        if (result != packetstatus.OK) {
            Logger.warn("HC_ERASESTORAGE command failed: $result")
            callback(result, 0)
            return
        }


        // The expected CRC covers the whole image, skipped 0xFF blocks included.
        val calcCrc: Int = com.caltalor.Crc32.Crc32(image, image.size)
        val newpacket = hostpacketwrapper()

        if (blockSize == 0) {
            Logger.crit("BlockSize is 0")
            callback(packetstatus.OTHER, 0)
            return
        }
        // num_packets is only logged. address is a block index, e.g. start 4096 gives 16, and goes
        // into the PacketNum field of each write.
        val num_packets: Int = (image.size + (blockSize - 1)) / blockSize
        var address = start / blockSize
        val fwStorageSize = image.size


        Logger.info("Sending buffer, " + fwStorageSize + " bytes (" + num_packets + " packages)")
        val time_start = timerVal()
        var remaining_size = fwStorageSize
        var current_pos = 0
        var currProgress = offset
        var retries = 3

        // Each pass moves one block forward unless a write fails; a failed block is resent up to
        // three more times, and retries is reset to 3 after each advance.
        while (remaining_size > 0) {
            bytesToSend = if (remaining_size < blockSize) remaining_size else blockSize

            // Blocks holding only 0xFF bytes are not sent
            var isEmptyBlock = true

            for (i in 0 until bytesToSend) {
                if (image[current_pos + i] != 0xff.toByte()) {
                    isEmptyBlock = false
                    break
                }
            }
            if (!isEmptyBlock) {
                // Drops any leftover wait and the parser state before each write.
                clearPackets()
                if (mCancel) {
                    callback(packetstatus.OTHER, 0)
                    return
                }
                // Command 52 reuses one wrapper for every block, with header and payload rewritten
                // each time.
                val pi = preparePacketInfo(52, bytesToSend, address)
                if (isCore) {
                    pi.PacketFlags.set(64)
                }
                newpacket.PacketInfo.writeBytes(pi.getBytes(pi.size()), pi.size())
                newpacket.PLU.writeBytesOffset(image, current_pos, bytesToSend)

                result = sendCommand(newpacket, packetTimeOut) {}
                if (result != packetstatus.OK) {
                    Logger.warn("HC_WRITESTORAGE command failed: $result - $currProgress Retry = $retries")
                    if (retries == 0) {
                        callback(result, 0)
                        return
                    }
                    retries--
                    continue
                }
                currProgress += bytesToSend
            }
            // address advances for skipped blocks too, so every block keeps its place in storage.
            address++
            remaining_size -= bytesToSend
            current_pos += bytesToSend

            result = if (setProgress(
                    currProgress.toLong(),
                    fullSize.toLong(),
                    if (isCore) 2 else 1
                ) == false
            ) {
                Logger.info("Abort by progress")
                callback(packetstatus.OTHER, 0)
                return
            } else {
                // Download in progress
                packetstatus.OK
            }
            retries = 3
        }
        val time_done = timerVal()
        // Bytes per millisecond, which is roughly KB/s.
        val dl_speed = (currProgress - offset).toFloat() / (time_done - time_start)
        Logger.info("Sending done in " + (time_done - time_start) + "ms (" + dl_speed + " KB/s) s:" + image.size)
        // Asks the target for the CRC over start to start plus image size, with a 20 s timeout.
        val crc = getStorageCRC(start, start + image.size, 20000, isCore)

        if (crc.result != packetstatus.OK) {
            Logger.warn("Error getting target CRC: " + crc.result.toString())
            callback(crc.result, 0)
            return
        }
        if (crc.crc != calcCrc) {
            Logger.warn("Target CRC error. Should be " + Integer.toHexString(calcCrc) + " was " + Integer.toHexString(crc.crc))
            callback(packetstatus.CRCERROR, 0)
            return
        }
        Logger.info("FillStorageFromBuffer done")
        oldFeatures = -1
        if (isCore) {
            spinner?.useCoreBoot()
        }
        // currProgress is handed back so the next image continues the progress count.
        callback(packetstatus.OK, currProgress)
    }
    class StorageCRCReply (
        var result: packetstatus,
        var crc: Int
    )

    /**
     * The address range goes out as a union payload of AddrRange size, and the Crc of the reply
     * union is returned; on failure Crc is read from the request union instead.
     */
    internal suspend fun getStorageCRC(start: Int, end: Int, timeout: Int, isCore: Boolean): StorageCRCReply {
        val aru = hostpacketwrapperUnion()
        aru.AddrRange.Start.set(start.toLong())
        aru.AddrRange.End.set(end.toLong())


        val newpacket = hostpacketwrapper()

        val pi = preparePacketInfo(53, aru.AddrRange.size(), GetNextGlobalPacketNum())
        if (isCore) {
            pi.PacketFlags.set(64)
        }

        newpacket.PacketInfo.writeBytes(pi.getBytes(pi.size()), pi.size())

        newpacket.PLU.SetUnion(aru)
        val retval = sendCommand(newpacket, timeout) {}
        if (retval != packetstatus.OK) {
            Logger.dev("HC_STORAGE_CRC command failed: $retval")
            return StorageCRCReply(retval, aru.Crc.get().toInt())
        }
        val res = newpacket.PLU.GetUnion()
        return StorageCRCReply(retval, res.Crc.get().toInt())
    }
    /**
     * Returns OK at once and reports through onEnterBootloaderDone; it checks isBusy but does not
     * set it.
     */
    fun enterBootLoader(timeout: Int, isCore: Boolean): packetstatus? {
        if (isBusy) {
            Logger.warn("TargetController is busy")
            return packetstatus.OTHER
        }

        GlobalScope.launch {
            val result = enterBootLoaderImpl(timeout, isCore)
            mCallback?.onEnterBootloaderDone(result)
        }
        return packetstatus.OK
    }

    /**
     * Command 3 with no payload; in core mode the flags become 64.
     */
    internal suspend fun enterBootLoaderImpl(packetTimeOut: Int, isCore: Boolean): packetstatus {
        var result : packetstatus
        result = sendSimpleCommand(3, packetTimeOut, isCore) {}

        if (result != packetstatus.OK) {
            Logger.warn("HC_ENTERBOOTLOADER command failed: " + result)
        }
        return result
    }
}
