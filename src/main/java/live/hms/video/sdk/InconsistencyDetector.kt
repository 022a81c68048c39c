package live.hms.video.sdk

import java.util.concurrent.ScheduledFuture
import live.hms.video.error.ErrorFactory
import live.hms.video.error.HMSException
import live.hms.video.events.AnalyticsEventFactory
import live.hms.video.events.AnalyticsEventsService
import live.hms.video.media.tracks.HMSLocalTrack
import live.hms.video.utils.HMSCoroutineScope
import live.hms.video.utils.HMSLogger
import live.hms.video.utils.cInconsistencyDetectBufferDelay
import live.hms.video.utils.cInconsistencyDetectBufferDelayTimeUnit
import live.hms.video.utils.cInconsistencyDetectTimerDelay
import live.hms.video.utils.cInconsistencyDetectTimerDelayTimeUnit

/**
 * Looks through the store on a timer for remote tracks that are only half known, and reports each
 * case once to analytics:
 * - a media track with no metadata from the server (TrackMetadataMissing),
 * - track metadata with no media track, for a peer whose role the local role subscribes to
 *   (RTCTrackMissing),
 * - a track, or track metadata, whose peer is not in the store (PeerMetadataMissing).
 * Only entries older than cInconsistencyDetectBufferDelay count, since the two halves of a track
 * arrive apart.
 */
internal class InconsistencyDetector(
    private val analyticsEventsService: AnalyticsEventsService,
    private val store: SDKStore
) {
    private val TAG = "InconsistencyDetector"

    private var scheduledCheck: ScheduledFuture<*>? = null

    /**
     * What was already reported, as "<error name>:<track id>".
     */
    private val reported = mutableSetOf<String>()

    /**
     * Schedules the check. When it is already scheduled, [restart] starts its timer over;
     * otherwise the running schedule is kept.
     */
    @Synchronized
    fun start(restart: Boolean) {
        if (scheduledCheck != null) {
            if (!restart) return
            scheduledCheck?.cancel(false)
        }
        HMSLogger.d(TAG, "start")
        val timerDelay = cInconsistencyDetectTimerDelayTimeUnit.toMillis(cInconsistencyDetectTimerDelay)
        scheduledCheck = HMSCoroutineScope.scheduleWithFixedDelay(timerDelay) {
            detect()
        }
    }

    @Synchronized
    fun stop() {
        HMSLogger.d(TAG, "stop")
        scheduledCheck?.cancel(false)
        scheduledCheck = null
        reported.clear()
    }

    private fun detect() {
        val before = System.currentTimeMillis() -
                cInconsistencyDetectBufferDelayTimeUnit.toMillis(cInconsistencyDetectBufferDelay)
        val found = ArrayList<HMSException>()

        store.forEachTrackWithTime { track, timestamp ->
            if (track is HMSLocalTrack || timestamp > before) return@forEachTrackWithTime
            val trackId = track.trackId
            if (!store.hasTrackMetadataFor(trackId)) {
                found.addIfNew(trackId, ErrorFactory.GenericErrors.TrackMetadataMissing(
                    ErrorFactory.Action.SUBSCRIBE,
                    "No metadata for track $trackId",
                    params = hashMapOf("track_id" to trackId)
                ))
            } else if (store.getPeerByTrackId(trackId) == null) {
                found.addIfNew(trackId, ErrorFactory.GenericErrors.PeerMetadataMissing(
                    ErrorFactory.Action.SUBSCRIBE,
                    "No peer for track $trackId",
                    params = hashMapOf("track_id" to trackId)
                ))
            }
        }

        val peerTimes = HashMap<String, Long>()
        store.forEachPeerWithTime { peer, timestamp -> peerTimes[peer.peerID] = timestamp }
        val subscribedRoles = store.role?.subscribeParams?.subscribeTo.orEmpty()

        store.forEachTrackDataWithTime { peerId, trackData, timestamp ->
            if (timestamp > before) return@forEachTrackDataWithTime
            val trackId = trackData.trackId
            val peerTime = peerTimes[peerId]
            if (peerTime == null) {
                found.addIfNew(trackId, ErrorFactory.GenericErrors.PeerMetadataMissing(
                    ErrorFactory.Action.SUBSCRIBE,
                    "No peer $peerId for track $trackId",
                    params = hashMapOf("track_id" to trackId, "peer_id" to peerId)
                ))
            } else if (peerTime <= before &&
                store.getTrackById(trackId) == null &&
                subscribedRoles.contains(store.getPeerById(peerId)?.hmsRole?.name)
            ) {
                found.addIfNew(trackId, ErrorFactory.GenericErrors.RTCTrackMissing(
                    ErrorFactory.Action.SUBSCRIBE,
                    "No media track for track $trackId of peer $peerId",
                    params = hashMapOf("track_id" to trackId, "peer_id" to peerId)
                ))
            }
        }

        if (found.isEmpty()) return
        found.forEach {
            HMSLogger.w(TAG, "Inconsistency: $it")
            analyticsEventsService.queue(AnalyticsEventFactory.consistency(it))
        }
        analyticsEventsService.flush()
    }

    private fun MutableList<HMSException>.addIfNew(trackId: String, error: HMSException) {
        if (synchronized(this@InconsistencyDetector) { reported.add("${error.name}:$trackId") }) {
            add(error)
        }
    }
}
