package live.hms.video.sdk.models

import live.hms.video.media.tracks.HMSTrack
import live.hms.video.sdk.SDKStore

/**
 * HMSSpeaker represents a speaker in the room.
 * It contains information about the peerId and trackId along with the volume information associated
 * with the speaker.
 *
 * Use [peer] and [hmsTrack] variables of [HMSSpeaker] to get the corresponding [HMSPeer] and
 * [HMSTrack] of the speaker, which can be used to render the video and change the view in UI.
 *
 * Use [level] to get the volume level of the speaker.
 */
data class HMSSpeaker internal constructor(
    val peerId: String,

    val trackId: String,

    /**
     * volume level of the speaker
     */
    val level: Int,

    internal val sdkStore: SDKStore,
) {
    /**
     * Looked up in the store on every read, so it is null when the store holds no track for
     * trackId.
     */
    val hmsTrack: HMSTrack?
        get() = sdkStore.getTrackById(trackId)

    /**
     * Also resolved on each read; null when no peer matches peerId.
     */
    val peer: HMSPeer?
        get() = sdkStore.getPeerById(peerId)

    /**
     * Reading peer here triggers a store lookup.
     */
    override fun toString(): String {
        return """PeerId: $peerId, Peer: $peer, TrackId: $trackId, Level: $level"""
    }
}
