/*
 * Holds one snapshot of received-video statistics as an immutable value, built by a factory that
 * reads them from a key/value map and an optional WebRTC stats object. The shared receive counters
 * override members of Track, while the frame, decode, feedback-request and freeze figures belong
 * only to Video. Every field but ssrc is nullable, so a missing statistic stays null instead of
 * failing.
 */
package live.hms.video.connection.degredation

import java.math.BigInteger
import org.webrtc.RTCStats

/**
 * Equality and copying come from the data class, so two snapshots with identical figures compare
 * equal.
 */
data class Video(
    override val jitter : Double?,
    override val packetsLost : Int?,
    override val timestampUs : Double?,
    override val packetsReceived : Long?,
    override val bytesReceived : BigInteger?,
    override val trackIdentifier : String?,
    override val remoteTimestamp : Double?,
    override val ssrc: Long, // SSRC identifies the synchronization/media source
    override val lastPacketReceivedTimestamp: Double?,
    override val jitterBufferDelay: Double?,
    val framesReceived: Int?,
    val framesPerSecond: Double?,
    val framesDecoded: Long?,
    val framesDropped: Long?,
    val totalDecodeTime: Double?,
    val totalInterFrameDelay: Double?,
    val totalSquaredInterFrameDelay: Double?,
    val firCount: Long?,
    val pliCount: Long?,
    val nackCount: Long?,
    val frameWidth: Long?,
    val frameHeight: Long?,
    val freezeCount: Long?,
    val totalFreezesDuration: Double?,
    val totalFramesDuration: Double?,
) : Track() {
    companion object {
        /**
         * Most figures come from videoStat, but trackIdentifier and the three freeze fields come
         * from stats.members, so they are all null when stats is null. Each cast is unchecked
         * against the boxed type: an Int stored under a key read as Long?, for example, throws
         * ClassCastException rather than converting.
         */
        fun from(videoStat: Map<String, Any?>, stats: RTCStats?, timestamp: Double): Video {
            // Null when no RTCStats is passed; this value is later stored as remoteTimestamp,
            // while the caller's timestamp argument becomes timestampUs.
            val timestampUs: Double?
            timestampUs = stats?.timestampUs


            // A missing key reads as null and passes these nullable casts unchanged.
            val jitter = videoStat["jitter"] as Double?
            val packetsLost = videoStat["packetsLost"] as Int?
            val bytesReceived = videoStat["bytesReceived"] as BigInteger?
            val packetsReceived = videoStat["packetsReceived"] as Long?
            val ssrc = videoStat["ssrc"] as Long
            // Unlike the lines around it, the ssrc line just above casts to non-null Long, so a
            // map without an ssrc entry makes the whole build throw.
            val lastPacketReceivedTimestamp = videoStat["lastPacketReceivedTimestamp"] as Double?
            val trackIdentifier = stats?.members?.get("trackIdentifier") as String?
            val jitterBufferDelay = videoStat["jitterBufferDelay"] as Double?

            val framesReceived = videoStat["framesReceived"] as Int?
            val framesPerSecond = videoStat["framesPerSecond"] as Double?
            val framesDecoded = videoStat["framesDecoded"] as Long?
            val framesDropped = videoStat["framesDropped"] as Long?
            val totalDecodeTime = videoStat["totalDecodeTime"] as Double?

            val totalInterFrameDelay = videoStat["totalInterFrameDelay"] as Double?
            val totalSquaredInterFrameDelay = videoStat["totalSquaredInterFrameDelay"] as Double?

            val firCount = videoStat["firCount"] as Long?
            val pliCount = videoStat["pliCount"] as Long?
            val nackCount = videoStat["nackCount"] as Long?

            val frameHeight = videoStat["frameHeight"] as Long?
            val frameWidth = videoStat["frameWidth"] as Long?

            val freezeCount = stats?.members?.get("freezeCount") as Long?
            val totalFreezesDuration = stats?.members?.get("totalFreezesDuration") as Double?
            val totalFramesDuration = stats?.members?.get("totalFramesDuration") as Double?

            return Video(
                jitter = jitter,
                packetsLost = packetsLost,
                remoteTimestamp = timestampUs,
                packetsReceived = packetsReceived,
                bytesReceived = bytesReceived,
                trackIdentifier = trackIdentifier,
                timestampUs = timestamp,
                ssrc = ssrc,
                lastPacketReceivedTimestamp = lastPacketReceivedTimestamp,
                jitterBufferDelay = jitterBufferDelay,
                framesReceived = framesReceived,
                framesPerSecond = framesPerSecond,
                framesDecoded = framesDecoded,
                framesDropped = framesDropped,
                totalDecodeTime = totalDecodeTime,
                totalInterFrameDelay = totalInterFrameDelay,
                totalSquaredInterFrameDelay = totalSquaredInterFrameDelay,
                firCount = firCount,
                pliCount = pliCount,
                nackCount = nackCount,
                freezeCount = freezeCount,
                totalFramesDuration = totalFramesDuration,
                totalFreezesDuration = totalFreezesDuration,
                frameHeight = frameHeight,
                frameWidth = frameWidth
            )
        }
    }
}
