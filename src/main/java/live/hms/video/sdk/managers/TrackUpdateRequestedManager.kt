/*
 * Carries out requests to mute or unmute the local peer's tracks. A request can target one track
 * by id or every track matching a source and type filter. Both entry points resolve the tracks on
 * the local peer and pass each one to handleRequest. handleRequest mutes local audio or video
 * tracks on a mute request and returns the resulting updates. An unmute request leaves the track
 * as it is and only produces a state update.
 */
package live.hms.video.sdk.managers

import live.hms.video.media.tracks.HMSLocalAudioTrack
import live.hms.video.media.tracks.HMSLocalVideoTrack
import live.hms.video.media.tracks.HMSTrack
import live.hms.video.media.tracks.HMSTrackType
import live.hms.video.sdk.SDKStore
import live.hms.video.sdk.models.HMSNotifications.ChangeTrackMuteRequest
import live.hms.video.sdk.models.HMSNotifications.TrackUpdateRequest
import live.hms.video.sdk.models.SDKUpdate
import live.hms.video.sdk.models.enums.HMSTrackUpdate

internal class TrackUpdateRequestedManager(override val store: SDKStore) : IManager<TrackUpdateRequest> {
    private val TAG = TrackUpdateRequestedManager::class.java.simpleName
    override fun manage(params: TrackUpdateRequest): List<SDKUpdate> {
        // If there is no local peer or no track with that id, track is null and handleRequest
        // returns nothing.
        val track = store.localPeer?.getAllTracks()?.firstOrNull { it.trackId == params.trackid }
        return handleRequest(params.isMute, params.peerId, track)
    }

    fun manage(params: ChangeTrackMuteRequest) : List<SDKUpdate> {
        val type = HMSTrackType.from(params.type)
        val localPeer = store.localPeer
        // A null or empty source or type matches anything. For example, a request with only a
        // source set selects every track from that source, whatever its type.
        val filtered = localPeer?.getAllTracks()?.filter {
            (params.source.isNullOrEmpty() || it.source == params.source) &&
            (params.type.isNullOrEmpty() || it.type == type)
        }
        // Each matching track adds its own updates; a missing local peer yields an empty list.
        return filtered?.flatMap { handleRequest(params.mute, params.peerId, it) }.orEmpty()
    }

    private fun handleRequest(mute: Boolean, peerId:String?, hmsTrack: HMSTrack?) : List<SDKUpdate> {
        val updates = mutableListOf<SDKUpdate>()
        val localPeer = store.localPeer
        // This is the peer named in the request, not the local peer, and it may be null; it goes
        // into the state update.
        val peer = store.getPeerById(peerId)

        if (localPeer != null && hmsTrack != null) {
            if (mute) {
                when (hmsTrack) {
                    is HMSLocalVideoTrack -> hmsTrack.setMute(mute)
                    is HMSLocalAudioTrack -> hmsTrack.setMute(mute)
                    else -> { }
                }

                // Added even for tracks that are neither local audio nor local video, because it
                // sits outside the when.
                updates.add(SDKUpdate.Track(HMSTrackUpdate.TRACK_MUTED, hmsTrack, localPeer))
            }
            // Added for both mute and unmute, so a mute gives two updates and an unmute gives one.
            updates.add(SDKUpdate.HMSTrackStateUpdate(hmsTrack, peer, mute))
        }

        return updates
    }
}
