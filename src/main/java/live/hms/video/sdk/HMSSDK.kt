package live.hms.video.sdk

import android.app.Notification
import android.content.Context
import android.content.Intent
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import live.hms.video.connection.degredation.WebrtcStats
import live.hms.video.error.HMSException
import live.hms.video.media.settings.HMSTrackSettings
import live.hms.video.media.tracks.HMSTrack
import live.hms.video.media.tracks.HMSTrackType
import live.hms.video.plugin.video.HMSVideoPlugin
import live.hms.video.sdk.models.HMSConfig
import live.hms.video.sdk.models.HMSHLSConfig
import live.hms.video.sdk.models.HMSLocalPeer
import live.hms.video.sdk.models.HMSPeer
import live.hms.video.sdk.models.HMSRecordingConfig
import live.hms.video.sdk.models.HMSRemotePeer
import live.hms.video.sdk.models.HMSRoleChangeRequest
import live.hms.video.sdk.models.HMSRoom
import live.hms.video.sdk.models.enums.HMSAnalyticsEventLevel
import live.hms.video.sdk.models.role.HMSRole
import live.hms.video.utils.HMSCoroutineScope
import live.hms.video.utils.HMSLogger

/**
 * Entry point for 100ms Video Conferencing SDK.
 */
class HMSSDK(
    val hmsSettings: HMSTrackSettings,
    val hmsLogLevel: HMSLogger.LogLevel,
    private val hmsAnalyticsEventLevel: HMSAnalyticsEventLevel,
    val hmsWebRtcLogLevel: HMSLogger.LogLevel,
    val shouldSkipPIIEvents: Boolean,
    val applicationContext: Context
) {

    /**
     * Shared by join, leave and preview so that only one of them runs at a time.
     */
    private val joinLeavePreviewMutex = Mutex()

    /**
     * Global Store
     */
    private val store = SDKStore()

    /**
     * 100ms Android SDK Delegate
     */
    private val delegate = SDKDelegate(applicationContext, hmsSettings, store, hmsAnalyticsEventLevel)

    /**
     * These are process-wide logger settings, so the most recently constructed HMSSDK sets the
     * levels for every instance. The Builder defaults copy the current global levels, so building
     * without setLogLevel or setWebRtcLogLevel leaves them as they were.
     */
    init {
        HMSLogger.level = hmsLogLevel
        HMSLogger.webRtcLogLevel = hmsWebRtcLogLevel
    }

    /**
     * Get local peer info of the node
     */
    val localPeer: HMSLocalPeer?
        get() = this.store.localPeer

    /**
     * Get available peers in the room
     */
    val peers: Array<HMSPeer>
        get() = this.store.getPeers()

    /**
     * Returns the list of plugins that have been added
     */
    val plugins: ArrayList<HMSVideoPlugin>
        /**
         * This declares the checked exception for Java callers, since Kotlin property getters
         * otherwise declare none.
         */
        @Throws(HMSException::class)
        get() = this.delegate.plugins

    /**
     * Get available remote peers in the room
     */
    val remotePeers: Array<HMSRemotePeer>
        get() = this.store.remotePeers

    /**
     * Get roles of the room
     */
    val roles: List<HMSRole>
        get() = this.store.rolesMap.values.toList()

    /**
     * Retrieve the room that the localPeer is a part of.
     */
    val room: HMSRoom?
        get() = this.store._room

    /**
     * This flow provides WebRTC stats.
     */
    @Unstable
    fun getStats(): Flow<Map<String, WebrtcStats>?> = delegate.statsFlow

    /**
     * Accept a role change request.
     **/
    fun acceptChangeRole(request: HMSRoleChangeRequest, hmsActionResultListener: HMSActionResultListener) =
        delegate.roleChangeAccept(request, hmsActionResultListener)

    /**
     * Attach a listener for audio data
     */
    fun addAudioObserver(observer: HMSAudioListener) {
        // This replaces any previously attached observer rather than adding a second one.
        this.delegate.audioObserver = observer
    }

    /**
     * attach a video plugin to change the pipeline
     */
    fun addPlugin(plugin: HMSVideoPlugin, hmsActionResultListener: HMSActionResultListener, priority: Int = 15) {
        this.delegate.addPlugin(plugin, hmsActionResultListener, priority)
    }

    /**
     * Change the peer metadata
     */
    fun changeMetadata(metadata: String, hmsActionResultListener: HMSActionResultListener) {
        this.delegate.changeMetadata(metadata, hmsActionResultListener)
    }

    /**
     * Change the peer name
     */
    fun changeName(name: String, hmsActionResultListener: HMSActionResultListener) {
        this.delegate.changeName(name, hmsActionResultListener)
    }

    /**
     * Change the role of a peer
     */
    fun changeRole(forPeer: HMSPeer, toRole: HMSRole, force: Boolean, hmsActionResultListener: HMSActionResultListener) =
        this.delegate.roleChangeRequest(forPeer, toRole, force, hmsActionResultListener)

    /**
     * Change the remote track states
     */
    fun changeTrackState(forRemoteTrack: HMSTrack, enabled: Boolean, hmsActionResultListener: HMSActionResultListener) =
        this.delegate.changeTrackState(forRemoteTrack, !enabled, hmsActionResultListener)

    /**
     * End a room
     */
    fun endRoom(reason: String, lock: Boolean, hmsActionResultListener: HMSActionResultListener) {
        this.delegate.endRoom(reason, lock, hmsActionResultListener)
    }

    /**
     * Returns whether the screenshare is running.
     */
    fun isScreenShared(): Boolean {
        return this.delegate.isScreenShared
    }

    /**
     * Joins a room.
     *
     * @param config - Takes [HMSConfig] that has room id and auth token
     * @param hmsUpdateListener - Callback for various stages of join and its results
     */
    fun join(
        config: HMSConfig,
        hmsUpdateListener: HMSUpdateListener
    ) {
        // Runs asynchronously while holding the join/leave/preview mutex.
        HMSCoroutineScope.launch {
            // The call returns at once, and the join runs later once no join, leave or preview on
            // this instance holds the mutex. kotlinx Mutex grants the lock in arrival order, so
            // queued calls run in the order they were made. Results arrive only through
            // hmsUpdateListener.
            joinLeavePreviewMutex.withLock {
                delegate.join(config, hmsUpdateListener)
            }
        }
    }

    /**
     * To disconnect the local peer from the room
     */
    fun leave(listener: HMSActionResultListener? = null) {
        // Errors go to the listener; without a listener they are rethrown in the coroutine.
        HMSCoroutineScope.launch {
            try {
                // Leave waits behind any running join or preview, so calling leave right after
                // join tears down only after that join finishes.
                joinLeavePreviewMutex.withLock {
                    delegate.leave()
                }
                // This runs after the mutex is released, so a queued join or preview may already
                // have started when the listener hears of success.
                listener?.onSuccess()
            } catch (e: HMSException) {
                if (listener != null) {
                    listener.onError(e)
                } else {
                    // With no listener, the failure is rethrown inside the launched coroutine
                    // rather than to the caller of leave, so it surfaces through
                    // HMSCoroutineScope's exception handling.
                    throw e
                }
            }
        }
    }

    /**
     * Preview the room with [HMSConfig].
     *
     * @param config - Takes [HMSConfig] that has room id and auth token
     */
    fun preview(config: HMSConfig, listener: HMSPreviewListener) {
        // Runs asynchronously while holding the join/leave/preview mutex.
        HMSCoroutineScope.launch {
            // Like join, this returns immediately, and the preview waits for any running join or
            // leave to finish first.
            joinLeavePreviewMutex.withLock {
                delegate.preview(config, listener)
            }
        }
    }

    /**
     * Remove the audio data listener
     */
    fun removeAudioObserver() {
        // Passing null detaches the current observer; there is only one audio observer slot.
        this.delegate.audioObserver = null
    }

    /**
     * Remove the specified peer from room
     */
    fun removePeerRequest(peer: HMSRemotePeer, reason: String, hmsActionResultListener: HMSActionResultListener) {
        this.delegate.removePeer(peer, reason, hmsActionResultListener)
    }

    /**
     * Remove a video plugin from the pipeline
     */
    fun removePlugin(plugin: HMSVideoPlugin, hmsActionResultListener: HMSActionResultListener) {
        this.delegate.removePlugin(plugin, hmsActionResultListener)
    }

    /**
     * Send a message that is received by the entire room.
     *
     * @param message - plain text data of the message
     * @param type -  type of the message. You can be use this to filter the message on other clients
     */
    fun sendBroadcastMessage(
        message: String,
        type: String = "chat",
        hmsMessageResultListener: HMSMessageResultListener
    ) {
        // The delegate takes the type before the message, the reverse of this method's parameter
        // order.
        this.delegate.sendMessage(type, message, hmsMessageResultListener)
    }

    /**
     * Send a message to a peer.
     *
     * @param message - plain text data of the message
     * @param type -  type of the message. You can be use this to filter the message on other clients
     * @param peerTo - the peer to whom this message is sent
     */
    fun sendDirectMessage(
        message: String,
        type: String = "chat",
        peerTo: HMSPeer,
        hmsMessageResultListener: HMSMessageResultListener
    ) {
        // As with broadcast, type comes before message in the delegate call.
        this.delegate.sendMessage(type, message, peerTo, hmsMessageResultListener)
    }

    /**
     * Send a message to specific roles.
     *
     * @param message - plain text data of the message
     * @param type -  type of the message. You can be use this to filter the message on other clients
     * @param hmsRolesTo - specific roles who should receive this message
     */
    fun sendGroupMessage(
        message: String,
        type: String = "chat",
        hmsRolesTo: List<HMSRole>,
        hmsMessageResultListener: HMSMessageResultListener
    ) {
        // As with broadcast, type comes before message in the delegate call.
        this.delegate.sendMessage(type, message, hmsRolesTo, hmsMessageResultListener)
    }

    /**
     * To start HLS streaming
     */
    fun startHLSStreaming(
        config: HMSHLSConfig,
        hmsActionResultListener: HMSActionResultListener
    ) = this.delegate.startHLSStreaming(config, hmsActionResultListener)

    /**
     * Starts RTMP streaming or Server side recording
     */
    fun startRtmpOrRecording(
        config: HMSRecordingConfig,
        hmsActionResultListener: HMSActionResultListener
    ) = this.delegate.startRtmpOrRecording(config, hmsActionResultListener)

    /**
     * To start screenshare
     */
    fun startScreenshare(
        hmsActionResultListener: HMSActionResultListener,
        intent: Intent?,
        notification: Notification? = null
    ) = this.delegate.startScreenshare(hmsActionResultListener, intent, notification)

    /**
     * To stop the HLS streaming
     */
    fun stopHLSStreaming(
        config: HMSHLSConfig?,
        hmsActionResultListener: HMSActionResultListener
    ) = this.delegate.stopHLSStreaming(config, hmsActionResultListener)

    /**
     * To stop RTMP and server side recording
     */
    fun stopRtmpAndRecording(
        hmsActionResultListener: HMSActionResultListener
    ) = this.delegate.stopRtmpAndRecording(hmsActionResultListener)

    /**
     * To stop screenshare
     */
    fun stopScreenshare(
        hmsActionResultListener: HMSActionResultListener
    ) = this.delegate.stopScreenshare(hmsActionResultListener)

    /**
     * To change state of tracks for a room
     */
    fun changeTrackState(
        enabled: Boolean,
        type: HMSTrackType?,
        source: String?,
        roles: List<HMSRole>?,
        hmsActionResultListener: HMSActionResultListener
    ) = this.delegate.changeTrackState(!enabled, type, source, roles?.map { it.name }?.toCollection(ArrayList()), hmsActionResultListener)

    /**
     * Builder class for 100ms Video Conferencing SDK. Used to initialize the SDK based on optional builder parameters
     */
    class Builder(
        private val context: Context
    ) {

        private var hmsSettings: HMSTrackSettings = HMSTrackSettings.Builder().build()
        // This captures the global level when the Builder is created, not when build is called.
        private var hmsLogLevel: HMSLogger.LogLevel = HMSLogger.level
        private var hmsWebRtcLogLevel: HMSLogger.LogLevel = HMSLogger.webRtcLogLevel
        private var hmsAnalyticsEventLevel: HMSAnalyticsEventLevel = HMSAnalyticsEventLevel.INFO
        // PII events are skipped unless the caller opts out explicitly.
        private var shouldSkipPIIEvents: Boolean = true

        /**
         * Build/Create the 100ms Video SDK
         */
        fun build(): HMSSDK {
            // Each build creates a separate store, delegate and mutex. The join/leave/preview
            // serialization therefore applies only within one HMSSDK instance, not across
            // instances.
            return HMSSDK(
                hmsSettings,
                hmsLogLevel,
                hmsAnalyticsEventLevel,
                hmsWebRtcLogLevel,
                shouldSkipPIIEvents,
                context
            )
        }

        /**
         * Set the analytic event level, defaults to AnalyticEventLevel.INFO
         */
        fun setAnalyticEventLevel(level: HMSAnalyticsEventLevel) = apply {
            this.hmsAnalyticsEventLevel = level
        }

        /**
         * Set the log level
         */
        fun setLogLevel(level: HMSLogger.LogLevel) = apply {
            this.hmsLogLevel = level
        }

        /**
         * Set the [HMSTrackSettings]
         */
        fun setTrackSettings(trackSettings: HMSTrackSettings) = apply {
            this.hmsSettings = trackSettings
        }

        /**
         * Set the WebRTC log level
         */
        fun setWebRtcLogLevel(level: HMSLogger.LogLevel) = apply {
            this.hmsWebRtcLogLevel = level
        }

        // This returns the Builder for chaining, like the other setters.
        fun shouldSkipPIIEvents(shouldSkipPIIEvents: Boolean) = apply {
            this.shouldSkipPIIEvents = shouldSkipPIIEvents
        }
    }
}
