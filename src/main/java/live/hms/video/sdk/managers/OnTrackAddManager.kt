/*
 * Each entry point stores its own half first and then looks up the other half while holding the
 * store's lock, so only the call that completes the pair attaches the track and returns updates.
 * attach places the track on its remote peer, replacing any different object held under the same
 * id.
 */
package live.hms.video.sdk.managers

import live.hms.video.media.tracks.HMSRemoteAudioTrack
import live.hms.video.media.tracks.HMSRemoteVideoTrack
import live.hms.video.media.tracks.HMSTrack
import live.hms.video.sdk.SDKStore
import live.hms.video.sdk.models.HMSNotifications
import live.hms.video.sdk.models.HMSRemotePeer
import live.hms.video.sdk.models.SDKUpdate
import live.hms.video.sdk.models.enums.HMSTrackUpdate
import live.hms.video.utils.HMSLogger

/**
 * A remote track reaches its peer once both halves are known: the media track from the
 * subscribe connection and its metadata from the server, in either order. TRACK_ADDED fires then.
 */
internal class OnTrackAddManager(override val store: SDKStore) : IManager<HMSNotifications.TrackMetadata> {
    companion object {
        private const val TAG = "OnTrackAddManager"
    }

    /**
     * A notification can carry several tracks of one peer; their updates are joined in track
     * order.
     */
    override fun manage(params: HMSNotifications.TrackMetadata): List<SDKUpdate> =
        params.getTracks().flatMap { manage(it, params.peer.peerId) }

    fun manage(track: HMSTrack): List<SDKUpdate> = synchronized(store) {
        store.add(track)
        // With no metadata yet, the track waits in the store until the metadata call attaches it.
        val data = store.getTrackDataById(track.trackId) ?: return listOf()
        attach(track, data.trackData, data.peerId)
    }

    fun manage(track: HMSNotifications.Track, peerId: String): List<SDKUpdate> = synchronized(store) {
        store.add(track, peerId)
        val rtcTrack = store.getTrackById(track.trackId) ?: return listOf()
        attach(rtcTrack, track, peerId)
    }

    private fun attach(track: HMSTrack, data: HMSNotifications.Track, peerId: String): List<SDKUpdate> {
        // When the peer is missing or not remote, the track stays stored but unattached and no
        // update is sent.
        val peer = store.getPeerById(peerId) as? HMSRemotePeer
        if (peer == null) {
            HMSLogger.e(TAG, "No remote peer $peerId for track ${track.trackId}")
            return listOf()
        }
        val held = peer.getTrackById(track.trackId)
        // Nothing is reported when this exact object is already attached, as when the same
        // metadata arrives twice.
        if (held === track) return listOf()
        // A re-join's subscribe connection brings new objects for the tracks the peer held.
        val updates = mutableListOf<SDKUpdate>()
        if (held != null) {
            when (held) {
                peer.audioTrack -> peer.audioTrack = null
                peer.videoTrack -> peer.videoTrack = null
                else -> peer.auxiliaryTracks.remove(held)
            }
            updates.add(SDKUpdate.Track(HMSTrackUpdate.TRACK_REMOVED, held, peer))
        }
        store.updateRTCTrack(data)
        when {
            // Only a regular track fills the main audio or video slot, and only while that slot is
            // empty; a second regular track, or any other source, goes to the auxiliary list.
            track is HMSRemoteAudioTrack && track.source == "regular" && peer.audioTrack == null -> peer.audioTrack = track
            track is HMSRemoteVideoTrack && track.source == "regular" && peer.videoTrack == null -> peer.videoTrack = track
            else -> peer.auxiliaryTracks.add(track)
        }
        // A replaced track gives TRACK_REMOVED before TRACK_ADDED.
        return updates + SDKUpdate.Track(HMSTrackUpdate.TRACK_ADDED, track, peer)
    }
}
