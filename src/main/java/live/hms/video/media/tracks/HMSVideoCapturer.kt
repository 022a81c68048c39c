/*
 * Owns one camera capturer for its whole life: construction picks and initialises a camera, start
 * and stop toggle capture, and dispose releases it for good. Resolution and frame rate live in
 * fields shared by start, setSettings, changeInputFps and the inputResolution getter, all
 * synchronized on the instance, so a format change cannot interleave with a start or stop. Camera
 * switches go straight to the WebRTC capturer, which reports back through a per-call handler that
 * forwards to the caller's listener.
 */
package live.hms.video.media.tracks

import android.content.Context
import live.hms.video.error.ErrorFactory
import live.hms.video.media.settings.HMSVideoTrackSettings
import live.hms.video.sdk.HMSActionResultListener
import live.hms.video.utils.HMSLogger
import live.hms.video.utils.HmsCameraEnumerator
import live.hms.video.utils.SharedEglContext
import org.webrtc.CameraVideoCapturer
import org.webrtc.Size
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoSource

/**
 * The camera behind a local video track: it captures at the settings' resolution and frame rate
 * into [videoSource] while started. The front camera is opened first, or else the first one.
 */
internal class HMSVideoCapturer(
    context: Context,
    videoSource: VideoSource,
    settings: HMSVideoTrackSettings
) : HMSCapturer {

    private val enumerator = HmsCameraEnumerator(context)

    private var resolution = settings.resolution
    private var frameRate = settings.maxFrameRate
    /**
     * Makes repeated start or stop calls no-ops, and decides whether a new format is applied now
     * or kept for the next start.
     */
    private var isCapturing = false

    private val capturer: CameraVideoCapturer

    /**
     * Frames are captured on this helper's thread with the shared EGL context; it is created
     * before a camera is chosen, so init must free it when none is found.
     */
    val surfaceTexture: SurfaceTextureHelper =
        SurfaceTextureHelper.create(CAPTURE_THREAD_NAME, SharedEglContext.context)

    /**
     * The size and frame rate frames are captured at.
     */
    val inputResolution: Pair<Size?, Int?>
        /**
         * Builds a new Size from the stored values on each call; for example, 1280x720 at 30 fps
         * gives (1280x720, 30).
         */
        @Synchronized get() = Pair(Size(resolution.width, resolution.height), frameRate)

    init {
        // Falls back to the first listed device when no front camera exists; the result is null
        // only when the enumerator lists no devices at all.
        val cameraName = findCamera(HMSVideoTrackSettings.CameraFacing.FRONT) ?: enumerator.deviceNames.firstOrNull()
        if (cameraName == null) {
            // The constructor is about to throw, so no caller will ever hold this object to
            // dispose the helper.
            surfaceTexture.dispose()
            throw ErrorFactory.TracksErrors.GenericTrack(ErrorFactory.Action.TRACK, "No camera found")
        }
        HMSLogger.d(TAG, "Opening camera $cameraName")
        capturer = enumerator.createCapturer(cameraName, null)
        // Frames go to the video source's observer, so the track receives them once capture
        // starts.
        capturer.initialize(surfaceTexture, context, videoSource.capturerObserver)
    }

    /**
     * Returns the first listed device with the requested facing, or null when none has it.
     */
    private fun findCamera(facing: HMSVideoTrackSettings.CameraFacing): String? =
        enumerator.deviceNames.firstOrNull {
            when (facing) {
                HMSVideoTrackSettings.CameraFacing.FRONT -> enumerator.isFrontFacing(it)
                HMSVideoTrackSettings.CameraFacing.BACK -> enumerator.isBackFacing(it)
            }
        }

    @Synchronized
    override fun start() {
        if (isCapturing) return
        HMSLogger.d(TAG, "start: ${resolution.width}x${resolution.height}@$frameRate")
        capturer.startCapture(resolution.width, resolution.height, frameRate)
        isCapturing = true
    }

    @Synchronized
    override fun stop() {
        if (!isCapturing) return
        HMSLogger.d(TAG, "stop")
        capturer.stopCapture()
        isCapturing = false
    }

    /**
     * New resolution and frame rate apply at once while capturing, else at the next start.
     */
    @Synchronized
    fun setSettings(settings: HMSVideoTrackSettings) {
        resolution = settings.resolution
        frameRate = settings.maxFrameRate
        if (isCapturing) capturer.changeCaptureFormat(resolution.width, resolution.height, frameRate)
    }

    /**
     * Changes only the frame rate and keeps the resolution; like setSettings, it applies at once
     * only while capturing.
     */
    @Synchronized
    fun changeInputFps(fps: Int) {
        frameRate = fps
        if (isCapturing) capturer.changeCaptureFormat(resolution.width, resolution.height, frameRate)
    }

    /**
     * Moves to the next camera the enumerator lists.
     */
    fun switchCamera(listener: HMSActionResultListener?) {
        capturer.switchCamera(switchHandler(listener))
    }

    fun switchCamera(face: HMSVideoTrackSettings.CameraFacing, listener: HMSActionResultListener?) {
        // A missing camera of that facing is reported to the listener instead of thrown, and
        // capture stays on the current camera.
        val cameraName = findCamera(face)
        if (cameraName == null) {
            listener?.onError(
                ErrorFactory.TracksErrors.GenericTrack(ErrorFactory.Action.TRACK, "No $face camera found")
            )
            return
        }
        capturer.switchCamera(switchHandler(listener), cameraName)
    }

    fun switchCamera(deviceId: String, listener: HMSActionResultListener?) {
        // The device id is not checked here; it is passed to the capturer as given.
        capturer.switchCamera(switchHandler(listener), deviceId)
    }

    /**
     * Each switch gets its own handler, so the result reaches only that call's listener, which may
     * be null.
     */
    private fun switchHandler(listener: HMSActionResultListener?) =
        object : CameraVideoCapturer.CameraSwitchHandler {
            override fun onCameraSwitchDone(isFrontCamera: Boolean) {
                HMSLogger.d(TAG, "Camera switched, front facing: $isFrontCamera")
                listener?.onSuccess()
            }

            override fun onCameraSwitchError(errorDescription: String) {
                HMSLogger.e(TAG, "Camera switch failed: $errorDescription")
                listener?.onError(
                    ErrorFactory.TracksErrors.GenericTrack(ErrorFactory.Action.TRACK, errorDescription)
                )
            }
        }

    /**
     * Stops capturing and frees the camera; the capturer cannot be started again.
     */
    @Synchronized
    fun dispose() {
        // Capture is stopped first so that the camera and its texture helper are released only
        // after frames have stopped.
        stop()
        capturer.dispose()
        surfaceTexture.dispose()
    }

    override fun toString(): String =
        "HMSVideoCapturer{resolution=${resolution.width}x${resolution.height}, frameRate=$frameRate, isCapturing=$isCapturing}"

    companion object {
        private const val TAG = "HMSVideoCapturer"
        private const val CAPTURE_THREAD_NAME = "HMSCaptureThread"
    }
}
