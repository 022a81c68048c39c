/*
 * Wraps a WebRTC audio track as an HMSTrack of type AUDIO, with source defaulting to "regular" and
 * a string form showing id and enabled state.
 */
package live.hms.video.media.tracks

import live.hms.video.media.streams.HMSMediaStream
import org.webrtc.AudioTrack

open class HMSAudioTrack(stream: HMSMediaStream, nativeTrack: AudioTrack, source: String = "regular") : HMSTrack(stream, nativeTrack, source) {
    override val type: HMSTrackType = HMSTrackType.AUDIO

    override fun toString(): String {
        return "HMSAudioTrack{" +
                "trackId=" + trackId +
                ", isEnabled=" + isEnabled +
                '}'
    }

}
