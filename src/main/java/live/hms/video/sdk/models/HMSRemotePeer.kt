/*
 * Peer for another participant, always created with isLocal false, whose remote audio and video
 * tracks start null and are assigned inside the module.
 */
package live.hms.video.sdk.models

import live.hms.video.media.tracks.HMSRemoteAudioTrack
import live.hms.video.media.tracks.HMSRemoteVideoTrack
import live.hms.video.sdk.models.role.HMSRole

class HMSRemotePeer(
    peerId: String,
    customerUserId: String,
    name: String,
    role: HMSRole,
    description: String = "",
): HMSPeer(peerId, customerUserId, name, isLocal = false, role = role, metadata = description) {
    override var audioTrack: HMSRemoteAudioTrack? = null; internal set
    override var videoTrack: HMSRemoteVideoTrack? = null; internal set

    /**
     * Renames every "HMSPeer" in the base text, so the output begins "HMSRemotePeer{".
     */
    override fun toString(): String {
        return super.toString()
            .replace("HMSPeer", "HMSRemotePeer")
    }
}
