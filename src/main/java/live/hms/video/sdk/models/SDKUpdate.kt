/*
 * Defines the internal update events the SDK passes around as a sealed hierarchy, so a `when` over
 * SDKUpdate must handle each subtype. Each subtype carries the peer, track, message, room change,
 * role request or removal involved. The companion builds a Track update from a track's current
 * mute flag and credits it to the store's local peer, not to a peer looked up from the track.
 */
package live.hms.video.sdk.models

import live.hms.video.media.tracks.HMSTrack
import live.hms.video.sdk.SDKStore
import live.hms.video.sdk.models.enums.HMSPeerUpdate
import live.hms.video.sdk.models.enums.HMSRoomUpdate
import live.hms.video.sdk.models.enums.HMSTrackUpdate
import live.hms.video.sdk.models.role.HMSRole

internal sealed class SDKUpdate {

    data class Peer(
        val type: HMSPeerUpdate,
        val peer: HMSPeer
    ) : SDKUpdate()

    data class Track(
        val type: HMSTrackUpdate,
        val track: HMSTrack,
        val peer: HMSPeer
    ) : SDKUpdate()

    data class HMSTrackStateUpdate(
        val track: HMSTrack,
        val requestedBy: HMSPeer?,
        val mute: Boolean,
    ) : SDKUpdate()

    data class Broadcast(
        val message: HMSMessage
    ) : SDKUpdate()

    data class Room(
        val type: HMSRoomUpdate
    ) : SDKUpdate()

    data class HMSRoleChangeRequest(
        val requestedBy: HMSPeer?,
        val suggestedRole: HMSRole,
        val token: String
    ) : SDKUpdate()

    data class HMSPeerRemoved(
        val reason: String,
        val removedBy: HMSPeer?,
        val roomWasEnded: Boolean
    ) : SDKUpdate()

    companion object {

        /**
         * Creates [Track] update based on the new value of [HMSTrack.isMute]
         */
        fun trackMuteUpdate(changedTrack: HMSTrack, store: SDKStore): Track? {

            // local peer track changed
            val updatedTrackLocally = store.localPeer ?: run {
                // With no local peer in the store there is no peer to credit the change to, so the
                // caller gets null and no update is built.
                return null
            }

            // Reads isMute after the change has been applied, so a track that is now muted gives
            // TRACK_MUTED and an unmuted one gives TRACK_UNMUTED.
            val updateType =
                if (changedTrack.isMute) HMSTrackUpdate.TRACK_MUTED else HMSTrackUpdate.TRACK_UNMUTED
            return Track(updateType, changedTrack, updatedTrackLocally)
        }
    }
}
