/*
 * Builds one connection snapshot, as a WebrtcStats subtype, from two WebRTC stats entries: a
 * transport entry and an ICE candidate pair entry. Every field is nullable because each value is
 * read by key from a stats member map, where a missing key yields null.
 */
package live.hms.video.connection.degredation

import java.math.BigInteger
import org.webrtc.RTCStats

internal data class Peer(
    val bytesSent: BigInteger?,
    val packetsSent: BigInteger?,
    val bytesReceived: BigInteger?,
    val packetsReceived: BigInteger?,
    val totalRoundTripTime: Double?,
    val currentRoundTripTime: Double?,
    val availableOutgoingBitrate: Double?,
    val availableIncomingBitrate: Double?,
    val timestampUs: Double?
) : WebrtcStats() {

    companion object {
        val LOCAL_PEER = "LOCAL_PEER"

        /**
         * Each member is read with a nullable cast. An absent member becomes null, while a member
         * holding a value of another type throws ClassCastException.
         */
        fun from(transportInfo: RTCStats, icePairInfo: RTCStats): Peer {
            // The timestamp is taken from the transport entry only; the candidate pair's timestamp
            // is not used.
            val timestampUs = transportInfo.timestampUs

            // Byte counts come from the ICE candidate pair
            val bytesSent = icePairInfo.members["bytesSent"] as BigInteger?
            val bytesReceived = icePairInfo.members["bytesReceived"] as BigInteger?

            // Packet counts come from the transport
            val packetsSent = transportInfo.members["packetsSent"] as BigInteger?
            val packetsReceived = transportInfo.members["packetsReceived"] as BigInteger?

            val totalRoundTripTime = icePairInfo.members["totalRoundTripTime"] as Double?
            val currentRoundTripTime = icePairInfo.members["currentRoundTripTime"] as Double?
            val availableOutgoingBitrate = icePairInfo.members["availableOutgoingBitrate"] as Double?
            val availableIncomingBitrate = icePairInfo.members["availableIncomingBitrate"] as Double?

            return Peer(
                bytesSent = bytesSent,
                packetsSent = packetsSent,
                bytesReceived = bytesReceived,
                packetsReceived = packetsReceived,
                totalRoundTripTime = totalRoundTripTime,
                currentRoundTripTime = currentRoundTripTime,
                availableOutgoingBitrate = availableOutgoingBitrate,
                availableIncomingBitrate = availableIncomingBitrate,
                timestampUs = timestampUs
            )
        }
    }
}
