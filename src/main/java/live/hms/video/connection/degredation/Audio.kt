/*
 * Turns raw inbound audio statistics into one immutable Audio record. Values come from two
 * sources: a key-value map, and an optional RTCStats object whose members supply the ended and
 * detached flags, the track identifier, and the flush, outage, target-delay and interruption
 * figures. The companion factory reads both sources, casts each value to its declared type and
 * passes them in constructor order. Since the constructor is private, from is the only way shown
 * to build an Audio.
 */
package live.hms.video.connection.degredation

import java.math.BigInteger
import org.webrtc.RTCStats

/**
 * Fields marked override are the ones Track declares, and the rest are audio-only. Only ssrc is
 * non-null; any other field is null when its key is missing or stats is absent.
 */
data class Audio private constructor(
    override val jitter: Double?, override val packetsLost: Int?, override val bytesReceived: BigInteger?, override val packetsReceived: Long?,
    override val remoteTimestamp: Double?, override val timestampUs: Double?, override val trackIdentifier: String?,
    override val ssrc: Long, override val lastPacketReceivedTimestamp: Double?, val ended: Boolean?, val detached: Boolean?,
    override val jitterBufferDelay: Double?, val jitterBufferEmittedCount: BigInteger?, val audioLevel: Double?, val totalAudioEnergy: Double?,
    val totalSamplesReceived: BigInteger?, val totalSamplesDuration: Double?, val concealedSamples: BigInteger?,
    val silentConcealedSamples: BigInteger?, val concealmentEvents: BigInteger?, val insertedSamplesForDeceleration: BigInteger?, val removedSamplesForAcceleration: BigInteger?,
    val jitterBufferFlushes: BigInteger?, val delayedPacketOutageSamples: BigInteger?, val relativePacketArrivalDelay: Double?,
    val jitterBufferTargetDelay: Double?, val interruptionCount: Long?, val totalInterruptionDuration: Double?
) : Track() {
    /**
     * Holds the factory that supplies the private constructor.
     */
    companion object {


        /**
         * timestampUs is the caller's own time and is stored unchanged, while remoteTimestamp
         * comes from stats. ssrc must be present in audioStat as a Long, or the non-null cast
         * throws.
         */
        fun from(audioStat: Map<String, Any?>, stats: RTCStats?, timestampUs: Double): Audio {
            // When stats is null this is null, and so is every field read from stats members
            // below.
            val remoteTimestamp = stats?.timestampUs
            // A nullable cast gives null for a missing key but still throws ClassCastException if
            // the stored value is another boxed type, such as an Int where Long is expected.
            val jitter = audioStat["jitter"] as Double?
            val packetsLost = audioStat["packetsLost"] as Int?
            val bytesReceived = audioStat["bytesReceived"] as BigInteger?
            val packetsReceived = audioStat["packetsReceived"] as Long?
            val ssrc = audioStat["ssrc"] as Long
            // Keys down to totalAudioEnergy come only from the map, with no fallback to stats when
            // one is absent.
            val lastPacketReceivedTimestamp = audioStat["lastPacketReceivedTimestamp"] as Double?
            val jitterBufferDelay = audioStat["jitterBufferDelay"] as Double?
            val jitterBufferEmittedCount = audioStat["jitterBufferEmittedCount"] as BigInteger?
            val totalSamplesReceived = audioStat["totalSamplesReceived"] as BigInteger?
            val totalSamplesDuration = audioStat["totalSamplesDuration"] as Double?
            val concealedSamples = audioStat["concealedSamples"] as BigInteger?
            val silentConcealedSamples = audioStat["silentConcealedSamples"] as BigInteger?
            val concealmentEvents = audioStat["concealmentEvents"] as BigInteger?
            val insertedSamplesForDeceleration = audioStat["insertedSamplesForDeceleration"] as BigInteger?
            val removedSamplesForAcceleration = audioStat["removedSamplesForAcceleration"] as BigInteger?
            val audioLevel = audioStat["audioLevel"] as Double?
            val totalAudioEnergy = audioStat["totalAudioEnergy"] as Double?
            val ended = stats?.members?.get("ended") as Boolean?
            val detached = stats?.members?.get("detached") as Boolean?
            val trackIdentifier = stats?.members?.get("trackIdentifier") as String?
            val jitterBufferFlushes = stats?.members?.get("jitterBufferFlushes") as BigInteger?
            val delayedPacketOutageSamples = stats?.members?.get("delayedPacketOutageSamples") as BigInteger?
            val relativePacketArrivalDelay = stats?.members?.get("relativePacketArrivalDelay") as Double?
            val jitterBufferTargetDelay = stats?.members?.get("jitterBufferTargetDelay") as Double?
            val interruptionCount = stats?.members?.get("interruptionCount") as Long?
            val totalInterruptionDuration = stats?.members?.get("totalInterruptionDuration") as Double?

            return Audio(
                jitter, packetsLost, bytesReceived, packetsReceived, remoteTimestamp, timestampUs,
                trackIdentifier, ssrc, lastPacketReceivedTimestamp, ended, detached,
                jitterBufferDelay, jitterBufferEmittedCount, audioLevel, totalAudioEnergy,
                totalSamplesReceived, totalSamplesDuration,
                concealedSamples, silentConcealedSamples, concealmentEvents, insertedSamplesForDeceleration,
                removedSamplesForAcceleration, jitterBufferFlushes, delayedPacketOutageSamples,
                relativePacketArrivalDelay, jitterBufferTargetDelay,
                interruptionCount, totalInterruptionDuration
            )
        }
    }
}
