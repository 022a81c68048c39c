/*
 * Tears down a departing remote peer. Each of its tracks is reported as TRACK_REMOVED and removed
 * from the store along with its track data. Then the peer's track fields are emptied, and a
 * PEER_LEFT update is emitted before the peer itself is removed from the store. Track updates
 * therefore always precede the peer update in the returned list.
 */
package live.hms.video.sdk.managers

import live.hms.video.sdk.SDKStore
import live.hms.video.sdk.models.HMSNotifications
import live.hms.video.sdk.models.HMSRemotePeer
import live.hms.video.sdk.models.SDKUpdate
import live.hms.video.sdk.models.enums.HMSPeerUpdate
import live.hms.video.sdk.models.enums.HMSTrackUpdate
import live.hms.video.utils.HMSLogger

internal class OnPeerLeaveManager(override val store: SDKStore) : IManager<HMSNotifications.PeerLeave> {
    companion object {
        private const val TAG = "OnPeerLeaveManager"
    }
    override fun manage(params: HMSNotifications.PeerLeave): List<SDKUpdate> {
        val updates = mutableListOf<SDKUpdate>()
        val peer = store.getPeerById(params.peerId)
        if (peer != null) {
            // Assumes the found peer is an HMSRemotePeer; any other peer type makes this cast
            // throw.
            peer as HMSRemotePeer
            // treat like onTrackRemove
            peer.audioTrack?.also { track ->
                updates.add(SDKUpdate.Track(HMSTrackUpdate.TRACK_REMOVED, track, peer))
                store.remove(track)
                store.removeTrackData(track.trackId)
            }
            peer.videoTrack?.also { track ->
                updates.add(SDKUpdate.Track(HMSTrackUpdate.TRACK_REMOVED, track, peer))
                store.remove(track)
                store.removeTrackData(track.trackId)
            }
            peer.auxiliaryTracks.forEach {
                updates.add(SDKUpdate.Track(HMSTrackUpdate.TRACK_REMOVED, it, peer))
                store.remove(it)
                store.removeTrackData(it.trackId)
            }
            // Cleared after the removals, so the PEER_LEFT update carries a peer with no tracks
            // attached.
            peer.audioTrack = null
            peer.videoTrack = null
            peer.auxiliaryTracks.clear()
            updates.add(SDKUpdate.Peer(HMSPeerUpdate.PEER_LEFT, peer))
            store.remove(peer)
        } else {
            HMSLogger.e(TAG, "Received $params for non-existent peer, store=$store")
        }
        return updates
    }
}
