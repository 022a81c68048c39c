package live.hms.video.media.tracks

import live.hms.video.media.streams.HMSMediaStream
import org.webrtc.MediaStreamTrack

/**
 * A track of a peer, local or remote, wrapping the native WebRTC track. Its id is the native
 * track's id, which is also the id the room knows it by.
 */
abstract class HMSTrack(
    open val stream: HMSMediaStream,
    internal val nativeTrack: MediaStreamTrack,
    source: String
) {
    abstract val type: HMSTrackType

    val trackId: String = nativeTrack.id()

    var source: String = source
        internal set

    var description: String = ""
        internal set

    var isMute: Boolean = false
        internal set

    val isEnabled: Boolean
        get() = nativeTrack.enabled()

    open fun setEnabled(enabled: Boolean) {
        nativeTrack.setEnabled(enabled)
    }
}
