/*
 * Drops a departing track from the store's track records and detaches it from its remote peer. It
 * reports TRACK_REMOVED only when that peer actually held the track.
 */
package live.hms.video.sdk.managers

import live.hms.video.media.tracks.HMSTrack
import live.hms.video.sdk.SDKStore
import live.hms.video.sdk.models.HMSRemotePeer
import live.hms.video.sdk.models.SDKUpdate
import live.hms.video.sdk.models.enums.HMSTrackUpdate

/**
 * A remote media track went away: it is dropped from the store and from its peer.
 */
internal class OnTrackRemoveManager(override val store: SDKStore) : IManager<HMSTrack> {
    override fun manage(params: HMSTrack): List<SDKUpdate> = synchronized(store) {
        val peer = store.getPeerByTrackId(params.trackId) as? HMSRemotePeer
        store.remove(params)
        store.removeTrackData(params.trackId)
        // A track of the local peer, or of no known peer, is still cleared from the store but
        // yields no update.
        peer ?: return listOf()
        // Equality with audioTrack or videoTrack picks the slot to clear. Any other track is taken
        // from auxiliaryTracks, and that remove call's result tells whether the peer held it.
        val removed = when (params) {
            peer.audioTrack -> true.also { peer.audioTrack = null }
            peer.videoTrack -> true.also { peer.videoTrack = null }
            else -> peer.auxiliaryTracks.remove(params)
        }
        if (removed) listOf(SDKUpdate.Track(HMSTrackUpdate.TRACK_REMOVED, params, peer)) else listOf()
    }
}
