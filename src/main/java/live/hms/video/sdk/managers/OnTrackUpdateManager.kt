/*
 * Applies a batch of track-metadata notifications for one peer to the store and turns the
 * differences into track updates. For each track, the mute flag and description are read before
 * store.updateRTCTrack and compared after it. A changed flag yields TRACK_MUTED or TRACK_UNMUTED,
 * a changed description yields TRACK_DESCRIPTION_CHANGED, and one track can produce both.
 */
package live.hms.video.sdk.managers

import live.hms.video.sdk.SDKStore
import live.hms.video.sdk.models.HMSNotifications
import live.hms.video.sdk.models.SDKUpdate
import live.hms.video.sdk.models.enums.HMSTrackUpdate

/**
 * Applies new metadata of remote tracks, reporting mute and description changes.
 */
internal class OnTrackUpdateManager(override val store: SDKStore) : IManager<HMSNotifications.TrackMetadata> {
    override fun manage(params: HMSNotifications.TrackMetadata): List<SDKUpdate> = synchronized(store) {
        // An unknown peer makes the whole batch a no-op, with no metadata stored either.
        val peer = store.getPeerById(params.peer.peerId) ?: return listOf()
        // Each entry's metadata is stored before the track lookup, so a track the peer does not
        // hold yet still gets it and just yields no update.
        params.getTracks().flatMap { data ->
            store.updateTrackMetaData(peer.peerID, data)
            val track = peer.getTrackById(data.trackId) ?: return@flatMap listOf()
            // The comparisons below only see a change if updateRTCTrack alters this same track
            // object, so these values must be captured before that call.
            val wasMute = track.isMute
            val oldDescription = track.description
            store.updateRTCTrack(data)
            val updates = mutableListOf<SDKUpdate>()
            if (wasMute != track.isMute) {
                val type = if (track.isMute) HMSTrackUpdate.TRACK_MUTED else HMSTrackUpdate.TRACK_UNMUTED
                updates.add(SDKUpdate.Track(type, track, peer))
            }
            if (oldDescription != track.description) {
                updates.add(SDKUpdate.Track(HMSTrackUpdate.TRACK_DESCRIPTION_CHANGED, track, peer))
            }
            updates
        }
    }
}
