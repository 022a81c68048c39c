/*
 * Base model for a room participant, with fixed identity fields plus a role, name, metadata and
 * auxiliary tracks that only code in this module can reassign. Subclasses supply the main audio
 * and video tracks. The two track helpers read those tracks together with the auxiliary list.
 */
package live.hms.video.sdk.models

import live.hms.video.media.tracks.HMSAudioTrack
import live.hms.video.media.tracks.HMSTrack
import live.hms.video.media.tracks.HMSVideoTrack
import live.hms.video.sdk.models.role.HMSRole

abstract class HMSPeer(
    val peerID: String,
    val customerUserID: String?,
    name: String,
    val isLocal: Boolean,
    role: HMSRole,
    metadata: String = ""
){
    abstract val audioTrack: HMSAudioTrack?
    abstract val videoTrack: HMSVideoTrack?

    var auxiliaryTracks: MutableList<HMSTrack> = arrayListOf(); internal set
    var hmsRole: HMSRole = role; internal set
    var name: String = name; internal set
    var metadata: String = metadata; internal set

    /**
     * Builds a new array on every call, ordered video, audio, then auxiliary tracks. A missing
     * main track is skipped, so a peer with only an audio track gets a one-element array.
     */
    fun getAllTracks() : Array<HMSTrack> {
        return arrayListOf<HMSTrack>().let { tracks ->
            videoTrack?.let {
                tracks.add(it)
            }
            audioTrack?.let {
                tracks.add(it)
            }
            auxiliaryTracks.let {
                tracks.addAll(it)
            }
            tracks.toTypedArray()
        }
    }

    /**
     * Checks audio, then video, then the auxiliary tracks, and returns the first track whose
     * trackId matches, or null if none does.
     */
    fun getTrackById(trackId: String) : HMSTrack? {
        return audioTrack.takeIf { it?.trackId == trackId }
                ?: videoTrack.takeIf { it?.trackId == trackId }
                ?: auxiliaryTracks.find { it.trackId == trackId }
    }

    override fun toString(): String {
        return "HMSPeer{" +
                "peerId=" + peerID +
                ", name=" + name +
                ", role=" + hmsRole +
                ", customerDescription=" + metadata +
                ", audioTrack=" + audioTrack +
                ", videoTrack=" + videoTrack +
                ", auxiliaryTracks=" + auxiliaryTracks +
                ", customerId=" + customerUserID +
                ", customerDescription=" + metadata +
                '}'
    }
}
