/*
 * Declares the callbacks a joined room sends to the app: join, peer, track, room and message
 * updates, requests to change role or track state, removal from the room, and reconnect progress,
 * with errors through the inherited callback.
 */
package live.hms.video.sdk

import live.hms.video.error.HMSException
import live.hms.video.media.tracks.HMSTrack
import live.hms.video.sdk.models.HMSMessage
import live.hms.video.sdk.models.HMSPeer
import live.hms.video.sdk.models.HMSRemovedFromRoom
import live.hms.video.sdk.models.HMSRoleChangeRequest
import live.hms.video.sdk.models.HMSRoom
import live.hms.video.sdk.models.enums.HMSPeerUpdate
import live.hms.video.sdk.models.enums.HMSRoomUpdate
import live.hms.video.sdk.models.enums.HMSTrackUpdate
import live.hms.video.sdk.models.trackchangerequest.HMSChangeTrackStateRequest

/**
 * Callbacks of a joined room.
 */
interface HMSUpdateListener : IErrorListener {
    fun onJoin(room: HMSRoom)
    fun onPeerUpdate(type: HMSPeerUpdate, peer: HMSPeer)
    /**
     * Each track update also names the peer that owns the track.
     */
    fun onTrackUpdate(type: HMSTrackUpdate, track: HMSTrack, peer: HMSPeer)
    fun onMessageReceived(message: HMSMessage)
    fun onRoomUpdate(type: HMSRoomUpdate, hmsRoom: HMSRoom)
    /**
     * Receives the request that OnRoleChangeRequestManager builds from the server notification.
     */
    fun onRoleChangeRequest(request: HMSRoleChangeRequest)
    fun onRemovedFromRoom(notification: HMSRemovedFromRoom)
    fun onChangeTrackStateRequest(details: HMSChangeTrackStateRequest)
    fun onReconnecting(error: HMSException)
    fun onReconnected()
}
