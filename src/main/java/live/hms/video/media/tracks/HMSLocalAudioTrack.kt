/*
 * Represents a local audio track that adds itself to its local stream on creation and keeps its
 * volume and settings in step with the native WebRTC track. Muting updates isMute, then in a
 * coroutine changes the enabled state and notifies the signal and the sendLocalUpdate callback,
 * which stay null until set from outside. A settings change keeps the codec fixed and sends a new
 * max bitrate only when a transceiver is attached and the bitrate differs.
 */
package live.hms.video.media.tracks

import kotlinx.coroutines.launch
import live.hms.video.error.ErrorFactory
import live.hms.video.media.settings.HMSAudioTrackSettings
import live.hms.video.media.streams.HMSLocalStream
import live.hms.video.sdk.models.HMSNotifications
import live.hms.video.signal.ISignal
import live.hms.video.utils.HMSCoroutineScope
import org.webrtc.AudioTrack
import org.webrtc.RtpParameters
import org.webrtc.RtpTransceiver

class HMSLocalAudioTrack(
    override val stream: HMSLocalStream,
    nativeTrack: AudioTrack,
    settings: HMSAudioTrackSettings,
    source: String
) : HMSAudioTrack(stream, nativeTrack, source), HMSLocalTrack {
    var settings = settings
        private set

    var volume = 0.0
        private set
    internal var signal: ISignal? = null
    internal var sendLocalUpdate: ((HMSLocalTrack) -> Unit)? = null
    internal var transceiver: RtpTransceiver? = null

    init {
        stream.tracks.add(this)
        nativeTrack.setVolume(settings.volume)
        volume = settings.volume
    }

    override fun setDescription(value: String) {
        description = value

        signal?.trackUpdate(listOf(HMSNotifications.Track.from(this)))

    }

    override fun setMute(mute: Boolean) {

        // Repeated calls with the same value return early, so no duplicate track update is sent.
        if (isMute == mute) {
            return
        }

        isMute = mute

        // isMute changes at once, while enabling and notifying run later on the shared coroutine
        // scope.
        HMSCoroutineScope.launch {
            setEnabled(!mute)
            signal?.trackUpdate(listOf(HMSNotifications.Track.from(this@HMSLocalAudioTrack)))

            sendLocalUpdate?.invoke(this@HMSLocalAudioTrack)
        }

    }

    suspend fun setSettings(settings: HMSAudioTrackSettings) {
        // check if codec is the same, if not throw an error
        if (this.settings.codec != settings.codec) {
            throw ErrorFactory.TracksErrors.CodecChangeNotPermitted(
                ErrorFactory.Action.TRACK,
                "Cannot change from ${this.settings.codec} to ${settings.codec} for $this"
            )
        }

        if (transceiver != null && settings.maxBitrate != this.settings.maxBitrate) {
            val parameters = RtpParameters.Encoding(null, true, null).apply {
                this.bitratePriority = 2.0
                // Scaled by 1000 for the bps field, so a maxBitrate of 64 gives 64000.
                this.maxBitrateBps = settings.maxBitrate * 1000
            }
            // apply max bitrate to this track
            val rtpParameters = this.transceiver!!.sender.parameters
            // All existing encodings are replaced by this single one before the parameters are set
            // back on the sender.
            rtpParameters.encodings.clear()
            rtpParameters.encodings.add(parameters)
            this.transceiver!!.sender.setParameters(rtpParameters)
        }

        setVolume(settings.volume)
        // Stored last, so a codec mismatch leaves the old settings untouched.
        this.settings = settings
    }

    fun setVolume(volume: Double) {
        (nativeTrack as AudioTrack).setVolume(volume)
        this.volume = volume
    }

    override fun toString(): String = "HMSLocalAudioTrack{trackId=$trackId, isEnabled=${isEnabled}, settings=$settings}"

}
