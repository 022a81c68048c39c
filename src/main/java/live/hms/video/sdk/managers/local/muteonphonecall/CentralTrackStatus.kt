/*
 * Tracks the remote video tracks that currently have a sink and tells a TrackStatus listener each
 * time one is added or removed. The map is keyed by track id, so adding the same track again
 * replaces the earlier entry.
 */
package live.hms.video.sdk.managers.local.muteonphonecall

import java.io.Closeable
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.launch
import live.hms.video.media.tracks.HMSRemoteVideoTrack
import live.hms.video.utils.HMSCoroutineScope

/**
 * Keeps the remote video tracks that have sinks and reports their status changes.
 */
internal class CentralTrackStatus(private val trackStatusChanged: TrackStatus) : Closeable {
    private val videoTrackMap = ConcurrentHashMap<String, HMSRemoteVideoTrack>()

    override fun close() {
        videoTrackMap.clear()
    }

    /**
     * A live view of the map's values, so later adds and removes show through it.
     */
    fun getAllActiveVideoTracks(): Collection<HMSRemoteVideoTrack> {
        return videoTrackMap.values
    }

    fun sinkAdded(
        added: Boolean,
        track: HMSRemoteVideoTrack
    ) {
        if (added) {
            videoTrackMap[track.trackId] = track
        } else {
            videoTrackMap.remove(track.trackId)
        }

        // The listener runs in a launched coroutine, so it may run after this method returns. It
        // is called even when removing a track that was not in the map.
        HMSCoroutineScope.launch {
            trackStatusChanged.trackStatusChanged(track.trackId, added)
        }
    }
}
