package live.hms.video.sdk

import org.webrtc.VideoFrame

/**
 * Passed to a plugin with each frame it processes; the plugin hands its result back here, and
 * the result goes on down the video pipeline.
 */
interface HMSPluginResultListener {
    fun onFrameProcessed(videoFrame: VideoFrame)
}
