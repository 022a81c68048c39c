package live.hms.video.media.tracks

import live.hms.video.media.streams.HMSRemoteStream
import org.webrtc.VideoSink
import org.webrtc.VideoTrack

/**
 * A remote video track. Adding or removing a sink is reported through sinkAdded, so only tracks
 * that are being rendered count as active for degradation.
 */
class HMSRemoteVideoTrack internal constructor(
    override val stream: HMSRemoteStream,
    videoTrack: VideoTrack,
    private val sinkAdded: (Boolean, HMSRemoteVideoTrack) -> Unit,
) : HMSVideoTrack(stream, videoTrack), HMSRemoteTrack {

    /**
     * True while the track is switched off because of poor network.
     */
    var isDegraded: Boolean = false
        internal set

    override var isPlaybackAllowed: Boolean
        get() = isEnabled
        set(value) = setEnabled(value)

    override fun addSink(sink: VideoSink) {
        super.addSink(sink)
        sinkAdded(true, this)
    }

    override fun removeSink(sink: VideoSink) {
        super.removeSink(sink)
        sinkAdded(false, this)
    }

    override fun toString(): String = "HMSRemoteVideoTrack{trackId=$trackId, isEnabled=$isEnabled, isDegraded=$isDegraded}"
}
