package live.hms.video.connection.degredation

import live.hms.video.media.tracks.HMSRemoteVideoTrack
import live.hms.video.sdk.SDKStore
import live.hms.video.sdk.managers.local.muteonphonecall.CentralTrackStatus
import live.hms.video.sdk.models.SDKUpdate
import live.hms.video.sdk.models.enums.HMSTrackUpdate
import live.hms.video.utils.HMSLogger

/**
 * Shows the highest-priority remote videos being rendered and degrades the rest: a degraded
 * track is switched off, marked [HMSRemoteVideoTrack.isDegraded] and announced with
 * TRACK_DEGRADED; a restored one the reverse, with TRACK_RESTORED.
 */
internal class SubscribeVideoTrackDegrader(
    private val store: SDKStore,
    private val fireUpdates: (List<SDKUpdate>) -> Unit,
    centralTrackStatus: CentralTrackStatus,
    private val analytics: SubscribeDegradationAnalyticsGenerator
) : IVideoTrackDegrader {

    private val TAG = "SubscribeVideoTrackDegrader"

    private val videoTrackPrioritization =
        VideoTrackPrioritization(centralTrackStatus::getAllActiveVideoTracks)

    /**
     * Tracks degraded here, so those that stop being rendered can still be restored.
     */
    private val degradedTracks = mutableSetOf<HMSRemoteVideoTrack>()

    /**
     * The number of remote videos being rendered.
     */
    override suspend fun getTotalVideos(): Int =
        videoTrackPrioritization.sortAddedVideoTracksByPriority(store).size

    /**
     * Shows the [count] highest-priority videos and degrades the others. Tracks no longer
     * rendered are restored. Each call also reports every track that stays degraded to the
     * analytics, which counts those reports as seconds of degradation. TrackDegradation calls it
     * one call at a time.
     */
    override suspend fun setVideoCount(count: Int) {
        val time = System.currentTimeMillis()
        val sortedTracks = videoTrackPrioritization.sortAddedVideoTracksByPriority(store)
        val shownTracks = sortedTracks.take(count.coerceAtLeast(0))
        val hiddenTracks = sortedTracks.drop(count.coerceAtLeast(0))

        val updates = ArrayList<SDKUpdate>()
        val toRestore = degradedTracks.filter { it !in sortedTracks } + shownTracks.filter { it.isDegraded }
        toRestore.forEach { track -> restore(track, time)?.let { updates.add(it) } }
        hiddenTracks.forEach { track ->
            if (track.isDegraded) {
                degradedTracks.add(track)
                analytics.event(time, true, track.trackId)
            } else {
                degrade(track, time)?.let { updates.add(it) }
            }
        }

        if (updates.isNotEmpty()) {
            HMSLogger.d(TAG, "setVideoCount($count of ${sortedTracks.size}): $updates")
            fireUpdates(updates)
        }
    }

    private fun degrade(track: HMSRemoteVideoTrack, time: Long): SDKUpdate? {
        track.setEnabled(false)
        track.isDegraded = true
        degradedTracks.add(track)
        analytics.event(time, true, track.trackId)
        return trackUpdate(HMSTrackUpdate.TRACK_DEGRADED, track)
    }

    private fun restore(track: HMSRemoteVideoTrack, time: Long): SDKUpdate? {
        track.setEnabled(true)
        track.isDegraded = false
        degradedTracks.remove(track)
        analytics.event(time, false, track.trackId)
        return trackUpdate(HMSTrackUpdate.TRACK_RESTORED, track)
    }

    /**
     * A track whose peer has left gets no update.
     */
    private fun trackUpdate(type: HMSTrackUpdate, track: HMSRemoteVideoTrack): SDKUpdate? {
        val peer = store.getPeerByTrackId(track.trackId)
        if (peer == null) {
            HMSLogger.w(TAG, "No peer for ${track.trackId}, $type not sent")
            return null
        }
        return SDKUpdate.Track(type, track, peer)
    }
}
