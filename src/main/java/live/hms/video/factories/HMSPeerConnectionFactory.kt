package live.hms.video.factories

import android.content.Context
import android.media.audiofx.AudioEffect
import live.hms.video.error.ErrorFactory
import live.hms.video.media.settings.HMSAudioTrackSettings
import live.hms.video.utils.AudioEchoCancellationUtils
import live.hms.video.utils.HMSLogger
import live.hms.video.utils.SharedEglContext
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.Loggable
import org.webrtc.Logging
import org.webrtc.PeerConnectionFactory
import org.webrtc.audio.JavaAudioDeviceModule

/**
 * The one [PeerConnectionFactory] of the process: it makes the peer connections, sources and
 * tracks. [initialize] must run once before [factory] is read; later calls do nothing.
 */
object HMSPeerConnectionFactory {
    private const val TAG = "HMSPeerConnectionFactory"

    private var peerConnectionFactory: PeerConnectionFactory? = null

    /**
     * WebRTC's own log lines go through HMSLogger, which filters them by its webRTC level. Every
     * severity is injected, so the level can change after [initialize].
     */
    private val webRtcLoggable = Loggable { message, severity, tag ->
        HMSLogger.webRTCLog(severity, tag, message)
    }

    /**
     * Whether [initialize] made the audio device module with the device's hardware echo canceller.
     */
    var isHardwareAEC = false
        private set

    val factory: PeerConnectionFactory
        @Synchronized get() = peerConnectionFactory
            ?: throw ErrorFactory.TracksErrors.PeerConnectionFactoryDisposed(
                ErrorFactory.Action.TRACK,
                "HMSPeerConnectionFactory.initialize(context) was not called"
            )

    /**
     * The hardware echo canceller is used when [audioSettings] ask for it and the device has one
     * other than the blocklisted AOSP one; callers without settings get none.
     */
    @Synchronized
    fun initialize(context: Context, audioSettings: HMSAudioTrackSettings? = null) {
        if (peerConnectionFactory != null) return

        val options = PeerConnectionFactory.InitializationOptions.builder(context)
            .setInjectableLogger(webRtcLoggable, Logging.Severity.LS_VERBOSE)
            .createInitializationOptions()
        PeerConnectionFactory.initialize(options)

        isHardwareAEC = audioSettings?.useHardwareAcousticEchoCanceler == true &&
            AudioEchoCancellationUtils.isEffectTypeAvailable(
                AudioEffect.EFFECT_TYPE_AEC, AudioEchoCancellationUtils.AOSP_ACOUSTIC_ECHO_CANCELER
            )
        peerConnectionFactory = PeerConnectionFactory.builder()
            .setAudioDeviceModule(
                JavaAudioDeviceModule.builder(context).setUseHardwareAcousticEchoCanceler(isHardwareAEC)
                    .createAudioDeviceModule()
            )
            .setVideoEncoderFactory(HMSVideoEncoderFactory(SharedEglContext.context, true, true))
            .setVideoDecoderFactory(DefaultVideoDecoderFactory(SharedEglContext.context))
            .createPeerConnectionFactory()
        HMSLogger.d(TAG, "initialize: PeerConnectionFactory created")
    }
}
