/*
 * Declares what a preview caller is told: the room with its local tracks, changes to peers and to
 * the room, and errors through the inherited callback.
 */
package live.hms.video.sdk

import live.hms.video.media.tracks.HMSTrack
import live.hms.video.sdk.models.HMSPeer
import live.hms.video.sdk.models.HMSRoom
import live.hms.video.sdk.models.enums.HMSPeerUpdate
import live.hms.video.sdk.models.enums.HMSRoomUpdate

/**
 * Callbacks of a room preview, before join.
 */
interface HMSPreviewListener : IErrorListener {
    fun onPreview(room: HMSRoom, localTracks: Array<HMSTrack>)
    fun onPeerUpdate(type: HMSPeerUpdate, peer: HMSPeer)
    fun onRoomUpdate(type: HMSRoomUpdate, hmsRoom: HMSRoom)
}
