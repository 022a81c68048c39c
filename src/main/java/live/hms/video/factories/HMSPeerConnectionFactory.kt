package live.hms.video.factories

import android.content.Context
import live.hms.video.error.ErrorFactory
import live.hms.video.utils.HMSLogger
import live.hms.video.utils.SharedEglContext
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.Loggable
import org.webrtc.Logging
import org.webrtc.PeerConnectionFactory

/**
 * The one [PeerConnectionFactory] of the process: it makes the peer connections, sources and
 * tracks. [initialize] must run once before [factory] is read; later calls do nothing.
 */
object HMSPeerConnectionFactory {
    private const val TAG = "HMSPeerConnectionFactory"

    private var peerConnectionFactory: PeerConnectionFactory? = null

    /**
     * WebRTC's own log lines go through HMSLogger, which filters them by its webRTC level.
     */
    private val webRtcLoggable = Loggable { message, severity, tag ->
        HMSLogger.webRTCLog(severity, tag, message)
    }

    val factory: PeerConnectionFactory
        @Synchronized get() = peerConnectionFactory
            ?: throw ErrorFactory.TracksErrors.PeerConnectionFactoryDisposed(
                ErrorFactory.Action.TRACK,
                "HMSPeerConnectionFactory.initialize(context) was not called"
            )

    @Synchronized
    fun initialize(context: Context) {
        if (peerConnectionFactory != null) return

        HMSLogger.d(TAG, "initialize: webRTC log level ${HMSLogger.webRtcLogLevel}")
        val options = PeerConnectionFactory.InitializationOptions.builder(context)
            .setInjectableLogger(webRtcLoggable, webRtcSeverity(HMSLogger.webRtcLogLevel))
            .createInitializationOptions()
        PeerConnectionFactory.initialize(options)

        peerConnectionFactory = PeerConnectionFactory.builder()
            .setVideoEncoderFactory(HMSVideoEncoderFactory(SharedEglContext.context, true, true))
            .setVideoDecoderFactory(DefaultVideoDecoderFactory(SharedEglContext.context))
            .createPeerConnectionFactory()
        HMSLogger.d(TAG, "initialize: PeerConnectionFactory created")
    }

    /**
     * WebRTC has no debug severity, so DEBUG asks for INFO and up (its verbose lines would be
     * dropped by HMSLogger anyway).
     */
    private fun webRtcSeverity(level: HMSLogger.LogLevel): Logging.Severity = when (level) {
        HMSLogger.LogLevel.VERBOSE -> Logging.Severity.LS_VERBOSE
        HMSLogger.LogLevel.DEBUG -> Logging.Severity.LS_INFO
        HMSLogger.LogLevel.INFO -> Logging.Severity.LS_INFO
        HMSLogger.LogLevel.WARN -> Logging.Severity.LS_WARNING
        HMSLogger.LogLevel.ERROR -> Logging.Severity.LS_ERROR
        HMSLogger.LogLevel.OFF -> Logging.Severity.LS_NONE
    }
}
