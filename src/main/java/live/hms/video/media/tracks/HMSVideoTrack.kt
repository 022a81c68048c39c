/*
 * Wraps a native WebRTC video track so sinks can be attached and detached; source defaults to
 * "regular", the only source that fills a peer's main video slot.
 */
package live.hms.video.media.tracks

import live.hms.video.media.streams.HMSMediaStream
import org.webrtc.VideoSink
import org.webrtc.VideoTrack

open class HMSVideoTrack(stream: HMSMediaStream, nativeTrack: VideoTrack, source: String = "regular") :
    HMSTrack(stream, nativeTrack, source) {
    override val type: HMSTrackType = HMSTrackType.VIDEO

    /**
     * Renders the track's frames into the given sink.
     */
    open fun addSink(sink: VideoSink) {
        (nativeTrack as VideoTrack).addSink(sink)
    }

    /**
     * The cast always holds, because the constructor accepts only a VideoTrack.
     */
    open fun removeSink(sink: VideoSink) {
        (nativeTrack as VideoTrack).removeSink(sink)
    }

    override fun toString(): String = "HMSVideoTrack{trackId=$trackId, isEnabled=$isEnabled}"
}
