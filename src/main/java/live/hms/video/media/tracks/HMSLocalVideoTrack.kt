/*
 * Wraps a local WebRTC video track together with its capturer and the signalling channel.
 * Construction adds the track to its stream and starts capture at once. Muting flips the local
 * state, then asynchronously disables the track, announces the change over the signal, and stops
 * or restarts the capturer. Settings changes update the sender encoding, then the capturer. Camera
 * and input calls cast the capturer to HMSVideoCapturer, so they need that capturer type.
 */
package live.hms.video.media.tracks

import kotlinx.coroutines.launch
import live.hms.video.error.ErrorFactory
import live.hms.video.error.HMSException
import live.hms.video.media.settings.HMSVideoTrackSettings
import live.hms.video.media.streams.HMSLocalStream
import live.hms.video.sdk.HMSActionResultListener
import live.hms.video.sdk.models.HMSNotifications
import live.hms.video.signal.ISignal
import live.hms.video.utils.HMSCoroutineScope
import org.webrtc.RtpParameters
import org.webrtc.RtpTransceiver
import org.webrtc.Size
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoTrack

/**
 * Implementation of a [HMSLocalVideoTrack]
 * @param nativeTrack - underlying native video track
 * @param stream - [HMSLocalStream] associated with the track
 * @param settings - [HMSVideoTrackSettings] associated with the track
 * @param capturer - [HMSVideoCapturer] capturer for this track
 */
class HMSLocalVideoTrack(
    override val stream: HMSLocalStream,
    nativeTrack: VideoTrack,
    settings: HMSVideoTrackSettings,
    private val capturer: HMSCapturer,
    source: String,
): HMSVideoTrack(stream, nativeTrack, source), HMSLocalTrack {
    /**
     * Called after a mute change finishes; while null, no local update is sent.
     */
    internal var sendLocalUpdate : ((HMSLocalTrack) -> Unit)? = null
    /**
     * While null, description and mute changes are not announced remotely.
     */
    internal var signal : ISignal? = null
    /**
     * While null, setSettings leaves the sender encodings untouched.
     */
    internal var transceiver: RtpTransceiver? = null
    var settings: HMSVideoTrackSettings = settings
        private set

    init {
        stream.tracks.add(this)
        capturer.start()
    }

    override fun setDescription(value: String) {
        description = value
        signal?.trackUpdate(listOf(HMSNotifications.Track.from(this)))
    }

    override fun setMute(value: Boolean) {
        // Setting the current value again returns here, with no signal or capturer restart.
        if (isMute == value) return
        isMute = value
        // isMute is already updated, but the rest runs later, so setMute returns before the
        // capturer stops or starts.
        HMSCoroutineScope.launch {
            setEnabled(!value)
            // sequence here:
            // disable track -> send trackUpdate -> stop / start the capturer.
            signal?.trackUpdate(listOf(HMSNotifications.Track.from(this@HMSLocalVideoTrack)))
            // Blocks the coroutine thread for 100 ms between the track update and the capturer
            // change.
            Thread.sleep(100)
            if (value) capturer.stop() else capturer.start()
            sendLocalUpdate?.invoke(this@HMSLocalVideoTrack)
        }
    }

    @Throws(HMSException::class)
    suspend fun setSettings(settings: HMSVideoTrackSettings) {
        // A codec change throws here, before any encoding, capturer or stored settings change.
        if (this.settings.codec != settings.codec) throw ErrorFactory.TracksErrors.CodecChangeNotPermitted(ErrorFactory.Action.TRACK,
            "Cannot change from ${this.settings.codec} to ${settings.codec} for $this")
        // Encodings are rebuilt only when a transceiver exists and bitrate or frame rate differs
        // from the stored settings.
        if (transceiver != null &&
            (settings.maxBitRate != this.settings.maxBitRate || settings.maxFrameRate != this.settings.maxFrameRate)) {
            val encoding = RtpParameters.Encoding(null, true, null)
            encoding.bitratePriority = 1.0
            // The value is multiplied by 1000, e.g. 400 becomes 400000 bps.
            encoding.maxBitrateBps = settings.maxBitRate * 1000
            encoding.maxFramerate = settings.maxFrameRate
            val params = transceiver!!.sender.parameters
            // Clearing first leaves exactly one encoding on the sender.
            params.encodings.clear()
            params.encodings.add(encoding)
            transceiver!!.sender.setParameters(params)
        }
        (capturer as HMSVideoCapturer).setSettings(settings)
        // Stored last, so if an earlier step throws, the old settings stay, and the next call
        // compares against them.
        this.settings = settings
    }

    internal fun stopCapturing() {
        HMSCoroutineScope.launch {
            capturer.stop()
        }
    }

    /**
     * Returns the launched Job; the outcome goes to the listener.
     */
    fun switchCamera(listener: HMSActionResultListener? = null) = HMSCoroutineScope.launch {
        (capturer as HMSVideoCapturer).switchCamera(listener)
    }

    fun switchCamera(face: HMSVideoTrackSettings.CameraFacing, listener: HMSActionResultListener? = null) = HMSCoroutineScope.launch {
        (capturer as HMSVideoCapturer).switchCamera(face, listener)
    }

    fun switchCamera(deviceId: String, listener: HMSActionResultListener?) = HMSCoroutineScope.launch {
        (capturer as HMSVideoCapturer).switchCamera(deviceId, listener)
    }

    override fun toString(): String {
        return "HMSLocalVideoTrack{trackId=$trackId, isEnabled=$isEnabled, settings=$settings, capturer=$capturer}"
    }

    fun getInputResolutionAndFps(): Pair<Size?, Int?> {
        return (capturer as HMSVideoCapturer).inputResolution
    }

    fun changeInputFps(fps: Int) {
        (capturer as HMSVideoCapturer).changeInputFps(fps)
    }

    fun getTextureHelper(): SurfaceTextureHelper {
        return (capturer as HMSVideoCapturer).surfaceTexture
    }
}
