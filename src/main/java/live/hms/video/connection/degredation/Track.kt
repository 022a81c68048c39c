/*
 * Declares the inbound stats fields of one received track for WebrtcStats subclasses to fill.
 * Every field except ssrc is nullable, so a report may leave it out.
 */
package live.hms.video.connection.degredation

import java.math.BigInteger

/**
 * Inbound stats of one received track, audio or video.
 */
abstract class Track : WebrtcStats() {
    abstract val jitter: Double?
    abstract val packetsLost: Int?
    abstract val bytesReceived: BigInteger?
    abstract val packetsReceived: Long?
    abstract val remoteTimestamp: Double?
    abstract val timestampUs: Double?
    abstract val trackIdentifier: String?
    abstract val ssrc: Long
    abstract val lastPacketReceivedTimestamp: Double?
    abstract val jitterBufferDelay: Double?
}
