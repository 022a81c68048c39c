/*
 * Remote audio track whose playback flag reads and writes the enabled state, and whose volume is
 * applied to the native track and remembered. Enabling runs asynchronously on HMSCoroutineScope,
 * so reading isPlaybackAllowed just after setting it may still return the old value.
 */
package live.hms.video.media.tracks

import kotlinx.coroutines.launch
import live.hms.video.media.streams.HMSRemoteStream
import live.hms.video.utils.HMSCoroutineScope
import org.webrtc.AudioTrack

/**
 * Implementation of a [HMSRemoteAudioTrack]
 * @param nativeTrack - underlying native audio track
 * @param stream - [HMSRemoteStream] associated with the track
 */
class HMSRemoteAudioTrack internal constructor(
    stream: HMSRemoteStream,
    nativeTrack: AudioTrack,
    source: String = "regular",
) : HMSAudioTrack(stream, nativeTrack, source), HMSRemoteTrack {
    override val stream: HMSRemoteStream = stream
    /**
     * Starts at 1.0 and changes only through setVolume.
     */
    internal var volume : Double = 1.0
        private set

    override var isPlaybackAllowed: Boolean
        get() {
            return this.isEnabled
        }
        set(value) {
            HMSCoroutineScope.launch {
                super.setEnabled(value)
            }
        }

    fun setVolume(volume: Double) {
        (nativeTrack as AudioTrack).setVolume(volume)
        this.volume = volume
    }

    override fun toString(): String {
        return "HMSRemoteAudioTrack{trackId=$trackId, isEnabled=$isEnabled}"
    }

}
