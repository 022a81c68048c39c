package live.hms.video.media.streams

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.media.projection.MediaProjection
import java.util.concurrent.TimeUnit
import live.hms.video.error.ErrorFactory
import live.hms.video.error.HMSAction
import live.hms.video.error.HMSException
import live.hms.video.events.AnalyticsEventsService
import live.hms.video.factories.HMSPeerConnectionFactory
import live.hms.video.factories.MediaConstraintsFactory
import live.hms.video.media.settings.HMSAudioTrackSettings
import live.hms.video.media.settings.HMSVideoTrackSettings
import live.hms.video.media.tracks.HMSCapturer
import live.hms.video.media.tracks.HMSLocalAudioTrack
import live.hms.video.media.tracks.HMSLocalVideoTrack
import live.hms.video.media.tracks.HMSVideoCapturer
import live.hms.video.plugin.video.HMSVideoPlugin
import live.hms.video.plugin.video.HMSVideoPluginAnalytics
import live.hms.video.sdk.HMSActionResultListener
import live.hms.video.sdk.HMSPluginResultListener
import live.hms.video.utils.HMSLogger
import live.hms.video.utils.HMSPermissionsChecker
import live.hms.video.utils.IdHelper
import live.hms.video.utils.SharedEglContext
import org.webrtc.MediaSource
import org.webrtc.MediaStreamTrack
import org.webrtc.ScreenCapturerAndroid
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoFrame
import org.webrtc.VideoProcessor
import org.webrtc.VideoSink
import org.webrtc.VideoSource

/**
 * Makes the local tracks: the microphone and camera tracks share one [HMSLocalStream], and a
 * screen share track gets a stream of its own. Only one camera and one screen capture run at a
 * time; making a new one lets the previous one go. It also runs the video plugin on the camera's
 * frames. [clean] releases everything.
 */
object HMSStreamFactory {
    private const val TAG = "HMSStreamFactory"
    private const val REGULAR_SOURCE = "regular"
    internal const val SCREEN_SOURCE = "screen"
    private const val SCREEN_CAPTURE_THREAD_NAME = "HMSScreenCaptureThread"
    private const val SCREEN_SHARE_NOTIFICATION_ID = 0x484d53

    private val permissionsChecker = HMSPermissionsChecker()

    private var localStream: HMSLocalStream? = null
    private val nativeTracks = ArrayList<MediaStreamTrack>()
    private val sources = ArrayList<MediaSource>()

    private var cameraCapturer: HMSVideoCapturer? = null
    private var cameraSource: VideoSource? = null
    private var screenCapturer: ScreenShareCapturer? = null

    private val plugins = ArrayList<HMSVideoPlugin>()
    private var pluginProcessor: PluginFrameProcessor? = null
    private var pluginAnalytics: HMSVideoPluginAnalytics? = null
    private var isAddingPlugin = false

    private fun getLocalStream(): HMSLocalStream =
        localStream ?: HMSLocalStream().also { localStream = it }

    @Synchronized
    @Throws(HMSException::class)
    fun makeLocalAudioTrack(context: Context, settings: HMSAudioTrackSettings): HMSLocalAudioTrack {
        permissionsChecker.checkPermissionAndThrowError(context, Manifest.permission.RECORD_AUDIO)
        HMSPeerConnectionFactory.initialize(context)
        val factory = HMSPeerConnectionFactory.factory

        val audioSource = factory.createAudioSource(MediaConstraintsFactory.makeLocalAudioTrackConstraints())
        sources.add(audioSource)
        val nativeTrack = factory.createAudioTrack(IdHelper.makeAudioMediaStreamTrackId(), audioSource)
        nativeTracks.add(nativeTrack)

        HMSLogger.d(TAG, "makeLocalAudioTrack: ${nativeTrack.id()} with $settings")
        return HMSLocalAudioTrack(getLocalStream(), nativeTrack, settings, REGULAR_SOURCE)
    }

    /**
     * The track starts capturing from the front camera (or the first one) as it is made. A
     * running video plugin is moved onto the new camera's frames.
     */
    @Synchronized
    @Throws(HMSException::class)
    fun makeLocalVideoTrack(context: Context, settings: HMSVideoTrackSettings): HMSLocalVideoTrack {
        permissionsChecker.checkPermissionAndThrowError(context, Manifest.permission.CAMERA)
        HMSPeerConnectionFactory.initialize(context)
        val factory = HMSPeerConnectionFactory.factory

        val videoSource = factory.createVideoSource(false)
        sources.add(videoSource)
        val capturer = HMSVideoCapturer(context, videoSource, settings)

        // A camera can be open only once, so the previous camera track's capturer is let go.
        cameraCapturer?.dispose()
        cameraCapturer = capturer
        cameraSource = videoSource
        pluginProcessor?.let { videoSource.setVideoProcessor(it) }

        val nativeTrack = factory.createVideoTrack(IdHelper.makeVideoMediaStreamTrackId(), videoSource)
        nativeTracks.add(nativeTrack)

        HMSLogger.d(TAG, "makeLocalVideoTrack: ${nativeTrack.id()} with $settings")
        return HMSLocalVideoTrack(getLocalStream(), nativeTrack, settings, capturer, REGULAR_SOURCE)
    }

    /**
     * Captures the screen that the MediaProjection permission result [intent] grants. The
     * [notification] is shown while the screen is captured. [onStopped] runs when the projection
     * reports it has stopped.
     */
    @Synchronized
    fun makeScreenShareTrack(
        context: Context,
        settings: HMSVideoTrackSettings,
        intent: Intent?,
        notification: Notification?,
        onStopped: () -> Unit
    ): HMSLocalVideoTrack {
        HMSPeerConnectionFactory.initialize(context)
        val factory = HMSPeerConnectionFactory.factory

        val videoSource = factory.createVideoSource(true)
        sources.add(videoSource)

        screenCapturer?.dispose()
        val capturer = ScreenShareCapturer(context, videoSource, settings, intent, notification, onStopped)
        screenCapturer = capturer

        val nativeTrack = factory.createVideoTrack(IdHelper.makeVideoMediaStreamTrackId(), videoSource)
        nativeTracks.add(nativeTrack)

        HMSLogger.d(TAG, "makeScreenShareTrack: ${nativeTrack.id()} with $settings")
        return HMSLocalVideoTrack(HMSLocalStream(), nativeTrack, settings, capturer, SCREEN_SOURCE)
    }

    @Synchronized
    fun getPlugins(): ArrayList<HMSVideoPlugin> = ArrayList(plugins)

    /**
     * Initialises [plugin] and passes the camera's frames to it at [pluginFps]; the frames it
     * hands back go on to the camera track. One plugin runs at a time: adding while one is added
     * (or being added) fails with AddAlreadyInProgress. Failures are thrown, success goes to
     * [listener].
     */
    @Throws(HMSException::class)
    fun addPlugin(
        plugin: HMSVideoPlugin,
        listener: HMSActionResultListener,
        inputFps: Int,
        pluginFps: Int,
        analytics: AnalyticsEventsService
    ) {
        val name = plugin.getName()
        if (!plugin.isSupported()) {
            throw ErrorFactory.MediaPluginErrors.PlatformNotSupported(
                HMSAction.VIDEO_PLUGINS,
                "$name is not supported on this device"
            )
        }

        val videoPluginAnalytics = synchronized(this) {
            if (isAddingPlugin || plugins.isNotEmpty()) {
                throw ErrorFactory.MediaPluginErrors.AddAlreadyInProgress(
                    HMSAction.VIDEO_PLUGINS,
                    "Cannot add $name while ${plugins.firstOrNull()?.getName() ?: "another plugin"} is added"
                )
            }
            isAddingPlugin = true
            (pluginAnalytics ?: HMSVideoPluginAnalytics(analytics)).also {
                it.analyticsEventsService = analytics
                pluginAnalytics = it
            }
        }

        try {
            videoPluginAnalytics.added(name, inputFps, pluginFps)
            // The plugin's init may take long, so it runs outside the lock.
            videoPluginAnalytics.initWithTime(name) { plugin.init() }

            val processor = PluginFrameProcessor(plugin, pluginFps, videoPluginAnalytics)
            synchronized(this) {
                cameraSource?.setVideoProcessor(processor)
                pluginProcessor = processor
                plugins.add(plugin)
            }
        } finally {
            synchronized(this) { isAddingPlugin = false }
        }

        HMSLogger.i(TAG, "addPlugin: $name at $pluginFps of $inputFps fps")
        listener.onSuccess()
    }

    /**
     * Camera frames go straight to the track again, then the plugin is stopped.
     */
    @Synchronized
    fun removePlugin(plugin: HMSVideoPlugin) {
        if (!plugins.remove(plugin)) {
            HMSLogger.w(TAG, "removePlugin: ${plugin.getName()} was not added")
            return
        }
        pluginProcessor?.isActive = false
        cameraSource?.setVideoProcessor(null)
        pluginProcessor = null
        plugin.stop()
        pluginAnalytics?.removed(plugin.getName())
        HMSLogger.i(TAG, "removePlugin: ${plugin.getName()}")
    }

    /**
     * Removes the plugin, stops the capturers, and disposes every track and source made here.
     */
    @Synchronized
    fun clean() {
        HMSLogger.d(TAG, "clean")
        plugins.toList().forEach { removePlugin(it) }

        cameraCapturer?.dispose()
        cameraCapturer = null
        cameraSource = null
        screenCapturer?.dispose()
        screenCapturer = null

        nativeTracks.forEach { it.dispose() }
        nativeTracks.clear()
        sources.forEach { it.dispose() }
        sources.clear()

        localStream = null
    }

    /**
     * Captures the screen into [videoSource] at the settings' resolution and frame rate, showing
     * [notification] while it does.
     */
    private class ScreenShareCapturer(
        private val context: Context,
        videoSource: VideoSource,
        private val settings: HMSVideoTrackSettings,
        intent: Intent?,
        private val notification: Notification?,
        onStopped: () -> Unit
    ) : HMSCapturer {
        private val capturer = ScreenCapturerAndroid(intent, object : MediaProjection.Callback() {
            override fun onStop() {
                HMSLogger.d(TAG, "Screen capture stopped by the MediaProjection")
                onStopped()
            }
        })
        private val surfaceTexture =
            SurfaceTextureHelper.create(SCREEN_CAPTURE_THREAD_NAME, SharedEglContext.context)
        private var isCapturing = false

        init {
            capturer.initialize(surfaceTexture, context, videoSource.capturerObserver)
        }

        private fun notificationManager() =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        @Synchronized
        override fun start() {
            if (isCapturing) return
            notification?.let { notificationManager().notify(SCREEN_SHARE_NOTIFICATION_ID, it) }
            capturer.startCapture(settings.resolution.width, settings.resolution.height, settings.maxFrameRate)
            isCapturing = true
        }

        @Synchronized
        override fun stop() {
            if (!isCapturing) return
            capturer.stopCapture()
            notification?.let { notificationManager().cancel(SCREEN_SHARE_NOTIFICATION_ID) }
            isCapturing = false
        }

        @Synchronized
        fun dispose() {
            stop()
            capturer.dispose()
            surfaceTexture.dispose()
        }

        override fun toString(): String =
            "ScreenShareCapturer{resolution=${settings.resolution.width}x${settings.resolution.height}, isCapturing=$isCapturing}"
    }

    /**
     * Sits between the camera and its track. A frame goes to the plugin when the next plugin frame
     * is due at [pluginFps]; the camera frames in between are dropped, so the track carries only
     * processed frames, at the plugin's rate. What the plugin hands back goes on to the track.
     */
    private class PluginFrameProcessor(
        private val plugin: HMSVideoPlugin,
        pluginFps: Int,
        private val analytics: HMSVideoPluginAnalytics
    ) : VideoProcessor {
        @Volatile
        private var sink: VideoSink? = null

        @Volatile
        var isActive = true

        private val frameIntervalNs = TimeUnit.SECONDS.toNanos(1) / pluginFps.coerceAtLeast(1)
        private var nextFrameDueNs: Long? = null

        private val resultListener = object : HMSPluginResultListener {
            override fun onFrameProcessed(videoFrame: VideoFrame) {
                sink?.onFrame(videoFrame)
            }
        }

        override fun setSink(sink: VideoSink?) {
            this.sink = sink
        }

        override fun onCapturerStarted(success: Boolean) {
            nextFrameDueNs = null
        }

        override fun onCapturerStopped() {
            nextFrameDueNs = null
        }

        override fun onFrameCaptured(frame: VideoFrame) {
            if (!isActive) return
            val timestampNs = frame.timestampNs
            val due = nextFrameDueNs
            // A tenth of an interval of slack keeps capture-time jitter from skipping a due frame.
            if (due != null && timestampNs < due - frameIntervalNs / 10) return

            // Due times advance by whole intervals, so e.g. 20 of 30 fps keeps two frames in three;
            // after a gap the schedule restarts from this frame.
            nextFrameDueNs = if (due == null || timestampNs - due >= frameIntervalNs) {
                timestampNs + frameIntervalNs
            } else {
                due + frameIntervalNs
            }

            try {
                analytics.processWithTime(plugin.getName()) {
                    plugin.processVideoFrame(frame, resultListener, null)
                }
            } catch (e: HMSException) {
                HMSLogger.e(TAG, "Plugin ${plugin.getName()} failed to process a frame: $e")
            }
        }
    }
}
