package live.hms.video.plugin.video

import live.hms.video.sdk.HMSPluginResultListener
import org.webrtc.VideoFrame

/**
 * Any plugin that should be capable of running within HMS must extend this.
 */
interface HMSVideoPlugin {
    fun getName(): String

    fun getPluginType(): HMSVideoPluginType

    fun init()
    fun isSupported(): Boolean
    fun stop()

    /**
     * isMLProcessingEnabled is nullable, so a caller may pass no preference.
     */
    fun processVideoFrame(videoFrame: VideoFrame, hmsPluginResultListener: HMSPluginResultListener, isMLProcessingEnabled: Boolean?)
}
