/*
 * Local peer built with an ID from IdHelper.makePeerId(); its audio and video tracks can be
 * assigned only within this module.
 */
package live.hms.video.sdk.models

import live.hms.video.media.tracks.HMSLocalAudioTrack
import live.hms.video.media.tracks.HMSLocalVideoTrack
import live.hms.video.sdk.models.role.HMSRole
import live.hms.video.utils.IdHelper

class HMSLocalPeer(customerUserId: String, name: String, role: HMSRole, description: String = "") : HMSPeer(
    IdHelper.makePeerId(),
    customerUserId, name, true, role, description
) {
    override var audioTrack: HMSLocalAudioTrack? = null
        internal set
    override var videoTrack: HMSLocalVideoTrack? = null
        internal set

    /**
     * Reuses the base text with the class name swapped; replace changes every occurrence of
     * HMSPeer, not just the prefix.
     */
    override fun toString(): String {
        return super.toString().replace("HMSPeer", "HMSLocalPeer")
    }
}
