/*
 * Sends one command packet through a DealerTargetController and passes the result to a callback on
 * the main dispatcher. The payload is wrapped under a controller-built header. The status from
 * sendCommand decides whether a reply body is read back from the same packet object.
 */
package com.caltalor

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal suspend fun CoroutineScope.runSendCommand(
    controller: DealerTargetController,
    payload: ByteArray,
    timeOut: Int,
    callback: (DealerTargetController.TargetCommandReply) -> Unit
) {
    // Start time for the elapsed milliseconds reported in every reply, whether or not the send
    // succeeds.
    val commandStartedAtMs = controller.timerVal()
    val outgoingPacket = TargetHostProtocol.hostpacketwrapper()

    // Header from the controller, then the payload as the packet body.
    val packetInfo = controller.preparePacketInfo(
        100,
        payload.size,
        controller.GetNextGlobalPacketNum()
    )

    outgoingPacket.PacketInfo.writeBytes(packetInfo.getBytes(packetInfo.size()), packetInfo.size())
    outgoingPacket.PLU.writeBytes(payload, payload.size)

    val status = controller.sendCommand(outgoingPacket, timeOut, {})
    launch(Dispatchers.Main) {
        // On any non-OK status the callback gets an empty payload, so callers must check the
        // status first.
        if (status != DealerTargetController.packetstatus.OK) {
            callback(
                DealerTargetController.TargetCommandReply(
                    status,
                    byteArrayOf(),
                    controller.timerVal() - commandStartedAtMs
                )
            )
        } else {
            // Reads from outgoingPacket itself, relying on sendCommand having filled its PLU and
            // PacketLen with the reply.
            val responsePayload = outgoingPacket.PLU.getBytes(outgoingPacket.PacketInfo.PacketLen.get().toInt())
            callback(
                DealerTargetController.TargetCommandReply(
                    status,
                    responsePayload,
                    controller.timerVal() - commandStartedAtMs
                )
            )
        }
    }
}
