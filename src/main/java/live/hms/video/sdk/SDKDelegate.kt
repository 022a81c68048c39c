/*
 * Coordinates one SDK session on Android. It turns server notifications and transport callbacks
 * into SDKUpdate lists, keeps the shared SDKStore current through one handler object per
 * notification kind, and sends the results to the update, preview and error listeners. Public
 * actions such as preview, join, leave, screenshare, messaging, recording, streaming and role or
 * track requests are passed to the transport layer, mostly inside coroutines on HMSCoroutineScope,
 * and answered through the listener given with each call. A policy change creates local tracks,
 * applies their settings, unpublishes and then publishes, in that order. Flags such as hasJoined,
 * isReconnecting, isScreenShared and transportState decide which paths run, so a call made in the
 * wrong state is refused with an error or only logged.
 */
package live.hms.video.sdk

import android.app.Notification
import android.content.Context
import android.content.Intent

import com.google.gson.JsonObject

import java.util.Date

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.shareIn

import live.hms.video.audio.HMSAudioManager
import live.hms.video.connection.degredation.SubscribeDegradationAnalyticsGenerator
import live.hms.video.connection.degredation.WebRtcStatsMonitor
import live.hms.video.connection.degredation.WebrtcStats
import live.hms.video.connection.subscribe.RemoteTrackFactory
import live.hms.video.error.ErrorFactory
import live.hms.video.error.ErrorFactory.Action
import live.hms.video.error.HMSException
import live.hms.video.events.AnalyticsEventFactory
import live.hms.video.events.IDegradationAnalytics
import live.hms.video.media.settings.HMSTrackSettings
import live.hms.video.media.settings.HMSVideoResolution
import live.hms.video.media.settings.HMSVideoTrackSettings
import live.hms.video.media.streams.HMSStreamFactory
import live.hms.video.media.tracks.HMSLocalAudioTrack
import live.hms.video.media.tracks.HMSLocalTrack
import live.hms.video.media.tracks.HMSLocalVideoTrack
import live.hms.video.media.tracks.HMSTrack
import live.hms.video.media.tracks.HMSTrackType
import live.hms.video.plugin.video.HMSVideoPlugin
import live.hms.video.sdk.managers.ActiveSpeakerManager
import live.hms.video.sdk.managers.BroadcastManager
import live.hms.video.sdk.managers.DegradationRunState
import live.hms.video.sdk.managers.HLSUpdateManager
import live.hms.video.sdk.managers.InitialPeerListManager
import live.hms.video.sdk.managers.OnPeerJoinManager
import live.hms.video.sdk.managers.OnPeerLeaveManager
import live.hms.video.sdk.managers.OnPeerRemovedManager
import live.hms.video.sdk.managers.OnPeerUpdateManager
import live.hms.video.sdk.managers.OnPolicyChangeManager
import live.hms.video.sdk.managers.OnRoleChangeRequestManager
import live.hms.video.sdk.managers.OnTrackAddManager
import live.hms.video.sdk.managers.OnTrackRemoveManager
import live.hms.video.sdk.managers.OnTrackUpdateManager
import live.hms.video.sdk.managers.ReconnectPeerListManager
import live.hms.video.sdk.managers.RecordingUpdateManager
import live.hms.video.sdk.managers.RtmpUpdateManager
import live.hms.video.sdk.managers.TrackDegradationManager
import live.hms.video.sdk.managers.TrackUpdateRequestedManager
import live.hms.video.sdk.managers.local.muteonphonecall.CentralTrackStatus
import live.hms.video.sdk.managers.local.muteonphonecall.MuteOnPhoneCallManager
import live.hms.video.sdk.managers.local.muteonphonecall.helpers.audioFocusFlow
import live.hms.video.sdk.models.HMSConfig
import live.hms.video.sdk.models.HMSHLSConfig
import live.hms.video.sdk.models.HMSLocalPeer
import live.hms.video.sdk.models.HMSMessage
import live.hms.video.sdk.models.HMSMessageRecipient
import live.hms.video.sdk.models.HMSNotifications
import live.hms.video.sdk.models.HMSPeer
import live.hms.video.sdk.models.HMSRecordingConfig
import live.hms.video.sdk.models.HMSRemotePeer
import live.hms.video.sdk.models.HMSRemovedFromRoom
import live.hms.video.sdk.models.HMSRoleChangeRequest
import live.hms.video.sdk.models.SDKUpdate
import live.hms.video.sdk.models.enums.HMSAnalyticsEventLevel
import live.hms.video.sdk.models.enums.HMSMessageRecipientType
import live.hms.video.sdk.models.enums.HMSPeerUpdate
import live.hms.video.sdk.models.enums.HMSTrackUpdate
import live.hms.video.sdk.models.role.HMSRole
import live.hms.video.sdk.models.trackchangerequest.HMSChangeTrackStateRequest
import live.hms.video.transport.HMSTransport
import live.hms.video.transport.ITransport
import live.hms.video.transport.ITransportObserver
import live.hms.video.transport.models.TransportState
import live.hms.video.utils.HMSCoroutineScope
import live.hms.video.utils.HMSLogger
import live.hms.video.utils.MicrophoneUtils

import org.webrtc.Size

/**
 * Owns the transport, the notification handlers and the degradation and stats machinery for a
 * session. Construction order matters: the fields used by the transport's constructor must exist
 * before the stats monitor forces the lazy transport to be created.
 */
class SDKDelegate internal constructor(
    private val applicationContext: Context,
    private val hmsTrackSettings: HMSTrackSettings,
    internal val store: SDKStore,
    analyticsEventLevel: HMSAnalyticsEventLevel,
) {

    /**
     * Set on the first Reconnecting state and cleared on Joined. While it is true, a peer-list
     * notification goes to the reconnect handler instead of the initial one, and onJoin is not
     * fired again.
     */
    internal var isReconnecting = false
    /**
     * Set after a screenshare publish succeeds and cleared after unpublishing. It makes
     * startScreenshare refuse a second share, and it makes leave stop the share before leaving the
     * meeting.
     */
    var isScreenShared: Boolean = false
    /**
     * Receives in-call events. Peer and room updates fall back to the preview listener only while
     * this is null.
     */
    internal var hmsUpdateListener: HMSUpdateListener? = null
    internal var hmsPreviewListener: HMSPreviewListener? = null
    /**
     * Assigned the join listener, or the preview listener if preview runs before join. Receives
     * transport non-fatal errors and track publish failures.
     */
    internal var errorListener: IErrorListener? = null
    /**
     * Reset by each preview call, so that onPreview fires at most once per preview.
     */
    internal var isPreviewListenerCalled: Boolean = false
    /**
     * Read by join to reject a second join, by preview to keep the join error listener, and by the
     * policy-change flow to choose between preview-only handling and unpublish/publish.
     */
    internal var hasJoined = false

    /**
     * Restoration and flush events from subscribe degradation are forwarded into the transport's
     * analytics queue. transportLayer is only touched when a callback runs, so building this
     * object does not need the transport.
     */
    internal val subscribeDegradationAnalyticsGenerator =
        SubscribeDegradationAnalyticsGenerator(object :
            IDegradationAnalytics {
            override fun flush() {
                transportLayer.analyticsEventsService.flush()
            }

            override fun restoration(
                peerEntryTs: Long,
                trackId: String,
                downlinkQualityBeforeRestore: Long,
                poorIntervalsBeforeRestore: Long,
                isVideo: Boolean
            ) {
                // Queues one restoration event carrying the peer entry timestamp, the track id,
                // the downlink quality and the count of poor intervals before the restore.
                transportLayer.analyticsEventsService.queue(
                    AnalyticsEventFactory.restoration(
                        peerEntryTs,
                        trackId,
                        downlinkQualityBeforeRestore,
                        poorIntervalsBeforeRestore,
                        isVideo
                    )
                )
            }
        })

    /**
     * The same status object goes to the remote track factory and to trackDegradationManager, so
     * both see one view of the subscribed tracks.
     */
    private val centralTrackStatus = CentralTrackStatus(subscribeDegradationAnalyticsGenerator)

    private val trackFactory = RemoteTrackFactory(
        centralTrackStatus,
    )

    /**
     * Receives every callback from the transport. Notifications are decoded, routed by method name
     * to a handler that updates the store, and the SDKUpdate list each handler returns is passed
     * to fireUpdates.
     */
    private val transportObserver = object : ITransportObserver {
        override fun onNotification(message: JsonObject) {
            HMSLogger.v(
                TAG,
                "onNotification :: $message"
            )
            // The message is expected to carry a string "method" and an object "params"; they are
            // decoded together into a typed notification.
            val method = message["method"].asString
            val notifications = HMSNotifications.from(method, message["params"].asJsonObject)

            // Unsupported notifications are dropped before the Failed-state check and before any
            // handler runs.
            when (notifications) {

                is HMSNotifications.Unsupported -> {
                    HMSLogger.w(
                        TAG,
                        "Ignoring unsupported notification: $message"
                    )
                    return
                }
                else -> {}
            }
            // transportState still holds the state set by the last onStateChange. Once it is
            // Failed, every later notification is dropped until a new state is reported.
            if (transportState == TransportState.Failed) {
                HMSLogger.w(
                    TAG,
                    "Ignoring notification as transport layer has failed & maybe in progress"
                )
                return
            }

            HMSLogger.d(TAG, "method=$method params=$notifications")

            // Each branch casts to the notification type expected for its method name and returns
            // the updates to fire. A method with no branch yields an empty list, so fireUpdates
            // does nothing for it.
            val updates: List<SDKUpdate> = when (method) {
                "peer-list" -> {
                    // A peer list that arrives during reconnection goes to the reconnect handler.
                    // Outside reconnection, it is treated as the first room snapshot and is
                    // followed by the onJoin callback.
                    if (this@SDKDelegate.isReconnecting) {
                        reconnectPeerListManager.manage(notifications as HMSNotifications.PeerList)
                    } else {
                        val list =
                            initialPeerListManager.manage(notifications as HMSNotifications.PeerList)
                        // Launched only after the initial handler has filled the store, so the
                        // onJoin callback sees the room that was just loaded. The returned Job is
                        // not awaited, so onJoin may run after fireUpdates below.
                        onPeerListNotificationHandled()
                        list
                    }
                }
                "room-state" -> {
                    // Room-state notifications share the reconnect handler with the reconnect peer
                    // list.
                    reconnectPeerListManager.manage(notifications as HMSNotifications.PeerList)
                }
                "active-speakers" -> {
                    activeSpeakerManager.manage(notifications as HMSNotifications.SpeakerList)
                }
                "on-broadcast" -> {
                    broadcastManager.manage(notifications as HMSNotifications.OnBroadcast)
                }
                "on-change-track-mute-state-request" -> {
                    onTrackUpdateRequestedManager.manage(notifications as HMSNotifications.ChangeTrackMuteRequest)

                }
                "on-track-update-request" -> {
                    onTrackUpdateRequestedManager.manage(notifications as HMSNotifications.TrackUpdateRequest)
                }
                "on-peer-join" -> {
                    onPeerJoinManager.manage(notifications as HMSNotifications.PeerJoin)
                }
                "on-peer-leave" -> {
                    onPeerLeaveManager.manage(notifications as HMSNotifications.PeerLeave)
                }
                "on-peer-update" -> {
                    onPeerUpdateManager.manage(notifications as HMSNotifications.Peer)
                }
                "on-policy-change" -> {
                    // The handler updates the role in the store first; the also block then starts
                    // the asynchronous track and publish work that depends on that role.
                    onPolicyChangeManager.manage(notifications as HMSNotifications.PolicyChange)
                        .also {
                            onPolicyChangeHandled()
                        }
                }
                "on-role-change-request" -> {
                    onRoleChangeRequestManager.manage(notifications as HMSNotifications.OnRoleChangeRequest)
                }
                "on-track-add" -> {
                    onTrackAddManager.manage(notifications as HMSNotifications.TrackMetadata)
                }
                "on-track-update" -> {
                    onTrackUpdateManager.manage(notifications as HMSNotifications.TrackMetadata)
                }
                "on-peer-leave-request" -> {
                    onPeerRemovedManager.manage(notifications as HMSNotifications.PeerRemoved)
                }
                "on-rtmp-start" -> {
                    onRtmpUpdateManager.manage(notifications as HMSNotifications.RtmpUpdatedNotification.Start)
                }
                "on-rtmp-stop" -> {
                    onRtmpUpdateManager.manage(notifications as HMSNotifications.RtmpUpdatedNotification.Stop)
                }
                "on-hls-start" -> {
                    // Start and stop share one notification type; the started flag set here is the
                    // only thing that tells the handler which event arrived.
                    val hlsNotif =
                        notifications as HMSNotifications.HLSStateChangeNotification
                    hlsNotif.started = true
                    onHLSUpdateManager.manage(hlsNotif)
                }
                "on-hls-stop" -> {
                    val hlsNotif =
                        notifications as HMSNotifications.HLSStateChangeNotification
                    hlsNotif.started = false
                    onHLSUpdateManager.manage(hlsNotif)
                }
                "on-record-stop" -> {
                    onRecordingUpdateManager.manage(notifications as HMSNotifications.RecordingStateChangeNotification.Stop)
                }
                "on-record-start" -> {
                    onRecordingUpdateManager.manage(notifications as HMSNotifications.RecordingStateChangeNotification.Start)
                }
                else -> {
                    HMSLogger.e(
                        TAG,
                        "Ignoring unknown method=${message["method"].asString} received"
                    )
                    listOf()
                }
            }
            // Fires on the calling thread, in the order the handler returned the updates.
            fireUpdates(updates)
        }

        override fun onNonFatalError(error: HMSException) {
            // Non-fatal errors go only to errorListener, not to the update or preview listener.
            this@SDKDelegate.errorListener?.onError(error)
        }

        // Turns transport states into reconnect and failure callbacks. Each branch reads the old
        // transportState, because the new state is stored only at the end.
        override fun onStateChange(state: TransportState, error: HMSException?) {
            HMSLogger.d(TAG, "onStateChange :: $state")
            when (state) {
                TransportState.Joined -> {
                    // Only a Joined that follows a Reconnecting reports onReconnected and resumes
                    // the degradation checks that were paused there. The first Joined only clears
                    // the flag.
                    if (isReconnecting) {
                        this@SDKDelegate.hmsUpdateListener?.onReconnected()
                        this@SDKDelegate.trackDegradationManager.setDegradationRunState(
                            DegradationRunState.RUNNING
                        )
                    }
                    isReconnecting = false
                }
                TransportState.Failed -> {
                    // A Failed state is expected to carry a non-null error. Both listeners are
                    // told before the teardown starts in the background.
                    hmsUpdateListener?.onError(error!!)
                    hmsPreviewListener?.onError(error!!)
                    HMSCoroutineScope.launch {
                        runStateChangeTearDown()
                    }
                }
                TransportState.Reconnecting -> {
                    // Repeated Reconnecting states while already reconnecting do not call
                    // onReconnecting again or pause the degradation checks again.
                    if (!isReconnecting) {
                        isReconnecting = true
                        this@SDKDelegate.hmsUpdateListener?.onReconnecting(error!!)
                        this@SDKDelegate.trackDegradationManager.setDegradationRunState(
                            DegradationRunState.PAUSED
                        )
                    }
                }
                else -> {

                }
            }
            // Stored last, so the notification filter and stopScreenshare see the new state only
            // after the listeners have been called.
            this@SDKDelegate.transportState = state
        }

        override fun onTrackAdd(track: HMSTrack) {
            HMSLogger.d(TAG, "onTrackAdd received :: $track")
            // Remote tracks from the media connection go through the same add handler as track-add
            // notifications, and then through fireUpdates.
            val updates = onTrackAddManager.manage(track)
            fireUpdates(updates)
        }

        override fun onTrackRemove(track: HMSTrack) {
            HMSLogger.d(TAG, "onTrackRemove received :: $track")
            val updates = onTrackRemoveManager.manage(track)
            fireUpdates(updates)
        }

        override fun onTrackMuteChange(localTrack: HMSLocalTrack) {
            // trackMuteUpdate may return null, for example when the store cannot match the track;
            // then nothing is fired.
            SDKUpdate.trackMuteUpdate(localTrack as HMSTrack, store)?.let {
                fireUpdates(listOf(it))
            }
        }

        override fun onStopScreenshare() {
            // Follows the same path as a user-initiated stop, so it only unpublishes while the
            // transport is Joined.
            stopScreenshare(ScreenshareStopListener())
        }
    }

    /**
     * Creates the transport with the observer above, so all transport events route back into this
     * delegate. Although lazy, it is first read while webrtcStatsMonitor is built, so it exists
     * once construction finishes; trackFactory and transportObserver must be declared before that
     * point.
     */
    internal val transportLayer: ITransport by lazy {
        HMSTransport(
            applicationContext,
            transportObserver,
            analyticsEventLevel,
            hmsTrackSettings,
            trackFactory
        )
    }

    /**
     * Built on first use; it shares the transport's analytics service and the store.
     */
    internal val inconsistencyDetector: InconsistencyDetector by lazy {
        InconsistencyDetector(transportLayer.analyticsEventsService, this.store)
    }

    /**
     * Starts as Disconnected and changes only in onStateChange.
     */
    internal var transportState: TransportState = TransportState.Disconnected

    /**
     * One handler per notification kind, all created in init over the same store. Each converts
     * its notification into store changes plus the SDKUpdate list to fire.
     */
    private val onPeerJoinManager: OnPeerJoinManager
    private val onPeerLeaveManager: OnPeerLeaveManager
    private val onPolicyChangeManager: OnPolicyChangeManager
    private val onRoleChangeRequestManager: OnRoleChangeRequestManager
    private val onPeerUpdateManager: OnPeerUpdateManager
    private val onTrackAddManager: OnTrackAddManager
    private val onTrackRemoveManager: OnTrackRemoveManager
    private val onTrackUpdateManager: OnTrackUpdateManager
    private val onPeerRemovedManager: OnPeerRemovedManager
    private val onTrackUpdateRequestedManager: TrackUpdateRequestedManager

    internal val activeSpeakerManager: ActiveSpeakerManager
    private val broadcastManager: BroadcastManager
    private val onRecordingUpdateManager: RecordingUpdateManager
    private val onRtmpUpdateManager: RtmpUpdateManager
    private val onHLSUpdateManager: HLSUpdateManager

    /**
     * The peer-list handlers reuse the single-event handlers above, so a full list and a single
     * join or track-add update the store in the same way.
     */
    private val initialPeerListManager: InitialPeerListManager
    private val reconnectPeerListManager: ReconnectPeerListManager

    /**
     * Every handler gets the shared store. The two peer-list handlers are created last because
     * they take other handlers as constructor arguments.
     */
    init {
        activeSpeakerManager = ActiveSpeakerManager(store)
        broadcastManager = BroadcastManager(store)
        onPeerJoinManager = OnPeerJoinManager(store)
        onPeerLeaveManager = OnPeerLeaveManager(store)
        onPolicyChangeManager = OnPolicyChangeManager(store)
        onRoleChangeRequestManager = OnRoleChangeRequestManager(store)
        onPeerUpdateManager = OnPeerUpdateManager(store)
        onTrackAddManager = OnTrackAddManager(store)
        onTrackRemoveManager = OnTrackRemoveManager(store)
        onTrackUpdateManager = OnTrackUpdateManager(store)
        onPeerRemovedManager = OnPeerRemovedManager(store)
        onTrackUpdateRequestedManager = TrackUpdateRequestedManager(store)
        onRecordingUpdateManager = RecordingUpdateManager(store)
        onRtmpUpdateManager = RtmpUpdateManager(store)
        onHLSUpdateManager = HLSUpdateManager(store)

        initialPeerListManager = InitialPeerListManager(
            store,
            onTrackAddManager,
            onPeerJoinManager
        )

        // The reconnect handler also gets the leave, remove and update handlers, because a
        // snapshot after reconnecting can also contain removals and changes, not only additions.
        reconnectPeerListManager = ReconnectPeerListManager(
            store,
            onTrackAddManager,
            onTrackRemoveManager,
            onPeerJoinManager,
            onPeerLeaveManager,
            onTrackUpdateManager,
            onPeerUpdateManager,
        )
    }

    /**
     * Reads transportLayer here, which forces the lazy transport to be created during
     * construction. The monitor's flow feeds both trackDegradationManager and statsFlow.
     */
    private val webrtcStatsMonitor =
        WebRtcStatsMonitor(transportLayer, coroutineScope = CoroutineScope(Dispatchers.Default))

    /**
     * Passes through to the active speaker handler, so the observer lives there and not on this
     * class.
     */
    var audioObserver: HMSAudioListener?
        get() = activeSpeakerManager.audioObserver
        set(value) {
            activeSpeakerManager.audioObserver = value
        }

    /**
     * Watches the stats flow for degraded subscribed tracks and reports changes through
     * fireUpdates. It is paused while reconnecting, resumed on rejoin, started by onJoin after the
     * first peer list, and closed on leave.
     */
    internal val trackDegradationManager: TrackDegradationManager = TrackDegradationManager(
        store,
        webrtcStatsMonitor.getFlow(),
        centralTrackStatus,
        this::fireUpdates,
        subscribeDegradationAnalyticsGenerator
    )

    // Extra stats are collected only while the shared flow is being collected
    internal val statsFlow: SharedFlow<Map<String, WebrtcStats>> = webrtcStatsMonitor.getFlow()
        .onStart {
            // With SharingStarted.WhileSubscribed, onStart runs when the first subscriber makes
            // sharing begin.
            webrtcStatsMonitor.allowExtraStatsCollection(true)
        }.onCompletion {
            // Runs when the last subscriber leaves and the upstream collection is cancelled.
            // replay = 0 means a new subscriber only sees stats emitted after it subscribes.
            webrtcStatsMonitor.allowExtraStatsCollection(false)
        }.let { StatsFlowMapper(it) }.shareIn(
            CoroutineScope(Dispatchers.Default),
            SharingStarted.WhileSubscribed(),
            replay = 0
        )

    /**
     * Built on first access; reading muteOnPhoneCalManager also triggers it.
     */
    internal val hmsAudioManager by lazy {
        HMSAudioManager(applicationContext, transportLayer.analyticsEventsService)
    }

    /**
     * Built on first access from the store, the analytics service and an audio focus flow taken
     * from hmsAudioManager.
     */
    internal val muteOnPhoneCalManager by lazy {
        MuteOnPhoneCallManager(
            store,
            transportLayer.analyticsEventsService,
            hmsAudioManager.audioFocusFlow(
                transportLayer.analyticsEventsService
            )
        )
    }

    /**
     * Copies the role's publish parameters into the local peer's existing tracks. Video takes
     * bitrate, frame rate and resolution; audio takes only bitrate. The role is assigned to the
     * peer before the null check, and a missing param block or track only logs, so the other half
     * is still applied.
     */
    private suspend fun applyRoleSettings(role: HMSRole) {
        HMSLogger.d(
            "OnPolicyChangeManager",
            "applyRoleSettings with role = $role"
        )
        val localPeer = this.store.localPeer
        localPeer?.hmsRole = role
        if (localPeer == null) {
            HMSLogger.e("OnPolicyChangeManager", "Local Peer is null")
            return
        }

        // set video params
        role.publishParams?.video?.let { videoPublishParams ->
            localPeer.videoTrack?.let { videoTrack ->
                val trackSettingsBuilder = videoTrack.settings.builder()
                // Starts from the track's current settings, so fields the role does not set keep
                // their values. For example, a role with width 640, height 360 and frame rate 24
                // yields a resolution of 640x360 at 24 fps.
                val videoSettings = trackSettingsBuilder.maxBitrate(videoPublishParams.bitRate)
                    .maxFrameRate(videoPublishParams.frameRate)
                    .resolution(
                        HMSVideoResolution(
                            videoPublishParams.width,
                            videoPublishParams.height
                        )
                    ).build()
                videoTrack.setSettings(videoSettings)
            } ?: run {
                HMSLogger.e(
                    "OnPolicyChangeManager",
                    "Video Track of Local Peer is null"
                )
            }

        } ?: run {
            HMSLogger.e(
                "OnPolicyChangeManager",
                "Publish Params or Video params is null"
            )

        }

        // set audio params
        role.publishParams?.audio?.let { audioPublishParams ->
            localPeer.audioTrack?.let { audioTrack ->
                val trackSettingsBuilder = audioTrack.settings.builder()
                val audioSettings =
                    trackSettingsBuilder.maxBitrate(audioPublishParams.bitRate).build()
                audioTrack.setSettings(audioSettings)
            } ?: run {
                HMSLogger.e(
                    "OnPolicyChangeManager",
                    "Audio Track of Local Peer is null"
                )
            }

        } ?: run {
            HMSLogger.e(
                "OnPolicyChangeManager",
                "Publish Params or Audio params is null"
            )

        }
    }

    /**
     * Derives a plugin frame rate from the camera input. At a height of 360 or less, the input fps
     * is halved; above that, it is divided by three. For example, 640x360 at 30 fps gives 15, and
     * 1280x720 at 30 fps gives 10. A zero or negative dimension returns 0. Integer division rounds
     * down, so an input of 2 fps at 720p also gives 0.
     */
    private fun setPluginFpsBasedOnResolution(resolutionAndFps: Pair<Size, Int>): Int {
        if (resolutionAndFps.first.width > 0 && resolutionAndFps.first.height > 0) {
            return if (resolutionAndFps.first.height <= 360) {
                resolutionAndFps.second / 2
            } else {
                resolutionAndFps.second / 3
            }
        }

        return 0
    }

    /**
     * Tracks are created before any settings are applied, so applyRoleSettings finds the new
     * tracks. With a null role nothing is created, because both publish checks fail, and nothing
     * is applied.
     */
    private suspend fun getLocalTracksByRoleAndApplySettings() {

        try {
            val role = store.role
            initLocalTracks(role)
            if (role == null) {
                HMSLogger.e(TAG, " No role found to apply publish-params")
                return
            }
            applyRoleSettings(role)
        } catch (ex: HMSException) {
            HMSLogger.e("OnPolicyChangeManager", "getLocalTracksByRoleAndApplySettings :: ${ex.message}")
            sendErrorCallback(ex)
        }

    }

    /**
     * Creates only the kinds the role allows and the peer does not already hold. For example,
     * allowed = ["audio"] with no audio track creates only audio. A failure in one kind is
     * reported through sendErrorCallback and does not stop the other. Each created track is also
     * added to the store.
     */
    private suspend fun initLocalTracks(role: HMSRole?) {
        val localPeer = store.localPeer

        if (localPeer == null) {
            HMSLogger.e(TAG, "initLocalTracks() :: Local Peer is null")
            return
        }

        val canPublishAudio = role?.publishParams?.allowed?.contains("audio") == true
        if (canPublishAudio && localPeer.audioTrack == null) {
            // try creating local audio track with input settings
            try {
                // The microphone permission is checked before capture. Without it, a publish-fail
                // analytics event is queued and flushed at once, the error goes to the listeners,
                // and the peer stays without an audio track.
                val canAccess = MicrophoneUtils.isMicrophoneAccessAvailable(applicationContext)
                HMSLogger.d(TAG, "Mic access available?: $canAccess")
                if(!canAccess) {
                    val ex = ErrorFactory.TracksErrors.CantAccessCaptureDevice(
                        Action.TRACK,
                        "microphone",
                        "Microphone was not available",
                        false,
                    )
                    localPeer.audioTrack = null
                    transportLayer.analyticsEventsService.queue(
                        AnalyticsEventFactory.publishFail(ex)
                    ).flush()
                    sendErrorCallback(ex)
                } else {
                    localPeer.audioTrack = transportLayer.getLocalTrackByType(
                        applicationContext,
                        this.hmsTrackSettings,
                        HMSTrackType.AUDIO,
                    ) as HMSLocalAudioTrack
                }
            } catch (ex: HMSException) {
                // donot throw or break
                HMSLogger.e(TAG, "Error in creating local audio track :: $ex")
                localPeer.audioTrack = null
                sendErrorCallback(ex)
            }
            localPeer.audioTrack?.let {
                store.add(it)
            }
        }

        val canPublishVideo = role?.publishParams?.allowed?.contains("video") == true

        if (canPublishVideo && localPeer.videoTrack == null) {
            try {
                localPeer.videoTrack = transportLayer.getLocalTrackByType(
                    applicationContext,
                    this.hmsTrackSettings,
                    HMSTrackType.VIDEO,
                ) as HMSLocalVideoTrack
            } catch (ex: HMSException) {
                // donot throw or break
                HMSLogger.e(TAG, "Error in creating local video track :: $ex")
                localPeer.videoTrack = null
                sendErrorCallback(ex)
            }
            localPeer.videoTrack?.let {
                store.add(it)
            }
        }
    }

    /**
     * Reports whether the stored role allows video or audio that the peer lacks. Video is checked
     * first. A null peer counts as lacking both tracks, and a null role needs nothing.
     */
    private fun isFetchingLocalTracksNeeded(peer: HMSLocalPeer?): Boolean {
        val role = this.store.role

        val canPublishVideo = role?.publishParams?.allowed?.contains("video") == true
        if (canPublishVideo && peer?.videoTrack == null) {
            return true
        }

        val canPublishAudio = role?.publishParams?.allowed?.contains("audio") == true
        if (canPublishAudio && peer?.audioTrack == null) {
            return true
        }

        return false
    }

    /**
     * Dispatches each update to the matching listener callback, in list order. Peer and room
     * updates go to the update listener, or to the preview listener only when no update listener
     * is set; the other kinds need the update listener. An empty list does nothing.
     */
    internal fun fireUpdates(updates: List<SDKUpdate>) = updates.forEach { update ->
        when (update) {
            is SDKUpdate.Peer -> {
                hmsUpdateListener?.onPeerUpdate(update.type, update.peer) ?: run {
                    hmsPreviewListener?.onPeerUpdate(update.type, update.peer)
                }
            }
            is SDKUpdate.Track -> {
                if (update.type == HMSTrackUpdate.TRACK_REMOVED) {
                    // The degradation analytics generator forgets a removed track before the
                    // listener is told about the removal.
                    subscribeDegradationAnalyticsGenerator.trackRemoved(update.track.trackId)
                }
                hmsUpdateListener?.onTrackUpdate(update.type, update.track, update.peer)
            }
            is SDKUpdate.Broadcast -> {
                hmsUpdateListener?.onMessageReceived(update.message)
            }
            is SDKUpdate.Room -> {
                val room = this.store._room
                // When the store has no room yet, only this update is skipped; the loop goes on
                // with the next one.
                room ?: return@forEach

                hmsUpdateListener?.onRoomUpdate(update.type, room) ?: run {
                    hmsPreviewListener?.onRoomUpdate(update.type, room)
                }
            }
            is SDKUpdate.HMSRoleChangeRequest -> {
                hmsUpdateListener?.onRoleChangeRequest(
                    HMSRoleChangeRequest(
                        update.requestedBy, update.suggestedRole, update.token
                    )
                )
            }
            is SDKUpdate.HMSPeerRemoved -> {
                hmsUpdateListener?.onRemovedFromRoom(
                    HMSRemovedFromRoom(
                        update.reason,
                        update.removedBy,
                        update.roomWasEnded,
                    )
                )
                // After the removed-from-room callback, the whole leave flow runs in the
                // background, including stopping an active screenshare.
                HMSCoroutineScope.launch {
                    leave()
                }
            }
            is SDKUpdate.HMSTrackStateUpdate -> hmsUpdateListener?.onChangeTrackStateRequest(HMSChangeTrackStateRequest(
                track = update.track,
                requestedBy = update.requestedBy,
                mute = update.mute
            ))
        }
    }

    /**
     * Calls onPreview with the room and all local tracks once per preview call. It returns without
     * calling anything when the preview listener, the room or the local peer is missing.
     */
    private fun sendPreviewListnerUpdate(localPeer: HMSLocalPeer?) {
        val previewListener = this.hmsPreviewListener

        val room = this.store._room

        if (previewListener == null || room == null || localPeer == null) {
            HMSLogger.e(TAG, "onRoleChangeHandled() :: hmsPreviewListener is null")
            return
        }

        // call preview only once. (for the first time)
        if (!(this.isPreviewListenerCalled)) {
            previewListener.onPreview(
                room,
                localPeer.getAllTracks(),
            )
            this.isPreviewListenerCalled = true

        }
    }

    /**
     * First checks that the store's entry for the local peer id is marked local; if not, it sends
     * an inconsistency event with both names. It then publishes every local track and fires
     * TRACK_ADDED only for the tracks the transport reports as published. A failure goes to
     * errorListener, or is only logged when no listener is set.
     */
    suspend fun publishLocalTracks(localPeer: HMSLocalPeer?) {

        val localPeerId = store.nullableLocalPeerId

        val storedLocalPeer: HMSPeer? =
            if (localPeerId == null) null else store.getPeerById(localPeerId)

        if (storedLocalPeer != null && !storedLocalPeer.isLocal) {
            transportLayer.analyticsEventsService.queue(
                AnalyticsEventFactory.localPeerIdInconsistency(
                    storedLocalPeer.name,
                    localPeer?.name,
                    localPeer?.peerID,
                )
            ).flush()
        }

        // The inconsistency check above runs even when the caller passes a null peer.
        if (localPeer == null) {
            HMSLogger.e(TAG, "onPeerListNotificationHandled() :: Local Peer is null")
            return
        }

        try {
            val tracksToPublish = localPeer.getAllTracks()
            val publishedTracks = transportLayer.publish(tracksToPublish)

            val updates = ArrayList<SDKUpdate>()
            publishedTracks.forEach {
                updates.add(
                    SDKUpdate.Track(
                        HMSTrackUpdate.TRACK_ADDED, it, localPeer
                    )
                )
            }
            fireUpdates(updates)
        } catch (ex: HMSException) {
            errorListener?.onError(ex)
                ?: HMSLogger.e(TAG, "onPeerListNotificationHandled() :: Local Peer is null")
        }
    }

    /**
     * Removes every track kind that the peer's role no longer allows, including when publishParams
     * is null. The peer's field is cleared and the transport is asked to unpublish. One
     * TRACK_REMOVED update is fired per removed track. The transport is called even when the array
     * is empty.
     */
    private suspend fun unpublishIfNeeded(localPeer: HMSLocalPeer) {
        val tracksToUnPublish = mutableListOf<HMSTrack>()
        // cannot publish video
        if (localPeer.hmsRole.publishParams?.allowed?.contains("video") != true) {
            // video needs unpublish
            // if any, also set video track to null

            localPeer.videoTrack?.let {
                tracksToUnPublish.add(it)
            }
            localPeer.videoTrack = null
        }

        // cannot publish audio
        if (localPeer.hmsRole.publishParams?.allowed?.contains("audio") != true) {
            localPeer.audioTrack?.let {
                tracksToUnPublish.add(it)
            }
            localPeer.audioTrack = null
        }

        transportLayer.unpublish(tracksToUnPublish.toTypedArray())

        val updates = ArrayList<SDKUpdate>()

        tracksToUnPublish.forEach {
            updates.add(SDKUpdate.Track(HMSTrackUpdate.TRACK_REMOVED, it, localPeer))
        }
        fireUpdates(updates)
    }

    /**
     * Publishes a screen track. Only after the transport succeeds does it report success, set
     * isScreenShared, add the track to the local peer's auxiliary tracks and fire TRACK_ADDED. On
     * failure, the listener gets the error and the flag stays false.
     */
    private suspend fun publishScreenShareTrack(
        track: HMSTrack,
        listener: HMSActionResultListener,
    ) {
        try {
            transportLayer.publishScreenshare(track)

            listener.onSuccess()
            isScreenShared = true

            store.localPeer?.let { localpeer ->
                localpeer.auxiliaryTracks.add(track)
                fireUpdates(
                    listOf(
                        SDKUpdate.Track(
                            HMSTrackUpdate.TRACK_ADDED,
                            track,
                            localpeer,
                        )
                    )
                )
            }
        } catch (ex: HMSException) {
            listener.onError(ex)
        }
    }

    /**
     * Runs the role-change work in order. First tracks are created and settings applied. Before
     * join it only updates the preview. After join, tracks of disallowed kinds are unpublished and
     * their fields cleared before publishLocalTracks gathers the peer's tracks, and then the
     * preview update is attempted.
     */
    private fun onPolicyChangeHandled() {
        HMSCoroutineScope.launch {
            // set new params
            getLocalTracksByRoleAndApplySettings()
            // unpublish not allowed stuff
            if (!hasJoined) {
                sendPreviewListnerUpdate(store.localPeer)
                return@launch
            }

            val localPeer = store.localPeer

            if (localPeer == null) {

                sendPreviewListnerUpdate(store.localPeer)

                return@launch
            }
            unpublishIfNeeded(localPeer)

            // publish changed stuff
            publishLocalTracks(localPeer)

            sendPreviewListnerUpdate(store.localPeer)

        }

    }

    /**
     * Runs on the main dispatcher. It refuses to start when the socket is already open, resets the
     * once-only preview flag, loads the config into the store, and then hands off to
     * previewMeeting on the SDK scope. A config error goes straight to this listener.
     */
    suspend fun preview(config: HMSConfig, listener: HMSPreviewListener) {
        withContext(Dispatchers.Main) {
            // Before join, preview errors go to the preview listener. After join, errorListener
            // keeps pointing at the join listener.
            if (!this@SDKDelegate.hasJoined) {
                this@SDKDelegate.errorListener = listener
            }
            if (transportLayer.isSocketConnectionOpen) {
                val exception = ErrorFactory.WebsocketMethodErrors.PreviewAlreadyStarted(Action.PREVIEW)
                listener.onError(
                    exception
                )
                return@withContext
            }
            this@SDKDelegate.isPreviewListenerCalled = false
            // Set initials
            try {
                store.initWithConfig(config)
            } catch (ex: HMSException) {
                listener.onError(ex)
                return@withContext
            }

            val localPeer = store.localPeer
            withContext(HMSCoroutineScope.coroutineContext) {
                previewMeeting(localPeer, listener, config)
            }
        }
    }

    /**
     * Runs on the main dispatcher. A second join gets AlreadyJoined. Both listener fields are
     * pointed at this listener before the config is loaded, so config errors and later events
     * reach it. If the store has no local peer after loading, the call only logs and returns
     * without a callback.
     */
    suspend fun join(config: HMSConfig, listener: HMSUpdateListener) {
        withContext(Dispatchers.Main) {
            if (this@SDKDelegate.hasJoined) {
                listener.onError(ErrorFactory.WebsocketMethodErrors.AlreadyJoined(Action.JOIN))
                return@withContext
            }
            this@SDKDelegate.errorListener = listener
            this@SDKDelegate.hmsUpdateListener = listener
            try {
                store.initWithConfig(config)
            } catch (ex: HMSException) {
                listener.onError(ex)
                return@withContext
            }

            // Set initials
            val localPeer = store.localPeer
            if (localPeer == null) {
                HMSLogger.e(
                    TAG, "Local Peer is null"
                )
                return@withContext
            }
            withContext(HMSCoroutineScope.coroutineContext) {
                joinMeeting(config, localPeer, listener)
            }
        }
    }

    /**
     * When a screenshare is active, the stop path is taken with SDKDelegateLeaveListener;
     * otherwise leaveMeeting runs directly.
     */
    suspend fun leave() {
        withContext(HMSCoroutineScope.coroutineContext) {
            if (isScreenShared) {
                stopScreenshare(SDKDelegateLeaveListener(this@SDKDelegate))
            } else {
                leaveMeeting()
            }
        }
    }

    /**
     * Degradation tracking and its analytics are closed before the transport leaves. The delegate
     * is then torn down and the stream factory cleaned, in that order.
     */
    suspend fun leaveMeeting() {
        this@SDKDelegate.trackDegradationManager.close()
        this@SDKDelegate.subscribeDegradationAnalyticsGenerator.onCallEnded()
        transportLayer.leave()
        tearDownSDKDelegate()
        HMSStreamFactory.clean()
    }

    /**
     * Sends onJoin when the store holds a room, and then starts degradation tracking even when no
     * room was found.
     */
    private fun onPeerListNotificationHandled(): Job {
        return HMSCoroutineScope.launch {
            val roomObj = store._room
            if (roomObj != null) {
                hmsUpdateListener?.onJoin(
                    roomObj
                )
            }
            trackDegradationManager.onJoin()
        }
    }

    /**
     * Runs runTearDownSteps on the main dispatcher, nested inside the SDK scope's context.
     */
    internal suspend fun tearDownSDKDelegate() {
        withContext(HMSCoroutineScope.coroutineContext) {
            withContext(Dispatchers.Main) {
                runTearDownSteps()
            }
        }
    }

    /**
     * Read from HMSStreamFactory on every access; this class keeps no copy of its own.
     */
    val plugins: ArrayList<HMSVideoPlugin>
        get() = HMSStreamFactory.getPlugins()

    /**
     * Chooses the plugin fps from the local camera's input. The value from
     * setPluginFpsBasedOnResolution is used when it is between 1 and maxFps; otherwise maxFps is
     * used. For example, 720p at 30 fps gives 10, which stays 10 when maxFps is 15 and becomes 8
     * when maxFps is 8. The input frame rate is passed separately. It needs a local video track
     * that reports both size and frame rate.
     */
    fun addPlugin(plugin: HMSVideoPlugin, resultListener: HMSActionResultListener, maxFps: Int) {
        try {
            val localPeer = this.store.localPeer
            val (size, frameRate) = localPeer?.videoTrack?.getInputResolutionAndFps()!!
            val resolutionAndFrameRate = Pair(size!!, frameRate!!)
            val fps = setPluginFpsBasedOnResolution(resolutionAndFrameRate)

            if (fps in 1..maxFps) {
                HMSStreamFactory.addPlugin(
                    plugin,
                    resultListener,
                    resolutionAndFrameRate.second,
                    fps,
                    transportLayer.analyticsEventsService,
                )
            } else {
                HMSStreamFactory.addPlugin(
                    plugin,
                    resultListener,
                    resolutionAndFrameRate.second,
                    maxFps,
                    transportLayer.analyticsEventsService,
                )
            }

        } catch (ex: HMSException) {
            HMSLogger.e(TAG, "addPlugin :: Cannot add virtual background plugin")
            resultListener.onError(ex)
        }
    }

    /**
     * Success is reported right after HMSStreamFactory.removePlugin returns; an HMSException goes
     * to the listener instead.
     */
    fun removePlugin(plugin: HMSVideoPlugin, resultListener: HMSActionResultListener) {
        try {
            HMSStreamFactory.removePlugin(plugin)
            resultListener.onSuccess()
        } catch (ex: HMSException) {
            HMSLogger.e(TAG, "removePlugin :: Cannot remove virtual background plugin")
            resultListener.onError(ex)
        }
    }

    /**
     * Returns at once. The transport request runs on the SDK scope, and the listener is told the
     * outcome from there.
     */
    fun startRtmpOrRecording(
        config: HMSRecordingConfig,
        hmsActionResultListener: HMSActionResultListener,
    ) {
        HMSCoroutineScope.launch {
            try {
                transportLayer.startRtmpOrRecording(config)
                hmsActionResultListener.onSuccess()
            } catch (ex: HMSException) {
                hmsActionResultListener.onError(ex)
            }
        }
    }

    /**
     * Returns at once; success or the HMSException from the transport reaches the listener from
     * the coroutine.
     */
    fun startHLSStreaming(
        config: HMSHLSConfig,
        hmsActionResultListener: HMSActionResultListener) {
        HMSCoroutineScope.launch {
            try {
                transportLayer.startHLSStreaming(config)
                hmsActionResultListener.onSuccess()
            } catch (ex: HMSException) {
                hmsActionResultListener.onError(ex)
            }
        }
    }

    /**
     * Asynchronous like startRtmpOrRecording; one call stops both RTMP and recording.
     */
    fun stopRtmpAndRecording(hmsActionResultListener: HMSActionResultListener) {
        HMSCoroutineScope.launch {
            try {
                transportLayer.stopRtmpAndRecording()
                hmsActionResultListener.onSuccess()
            } catch (ex: HMSException) {
                hmsActionResultListener.onError(ex)
            }
        }
    }

    /**
     * A null config is passed to the transport as it is.
     */
    fun stopHLSStreaming(
        config: HMSHLSConfig?,
        hmsActionResultListener: HMSActionResultListener) {
        HMSCoroutineScope.launch {
            try {
                transportLayer.stopHLSStreaming(config)
                hmsActionResultListener.onSuccess()
            } catch (ex: HMSException) {
                hmsActionResultListener.onError(ex)
            }
        }
    }

    /**
     * The server is updated first. Only after it succeeds is the local peer's metadata set and
     * METADATA_CHANGED fired, so a failure leaves the local state unchanged. Success is reported
     * even when there is no local peer.
     */
    fun changeMetadata(metadata: String, hmsActionResultListener: HMSActionResultListener) {
        HMSCoroutineScope.launch {

            try {
                transportLayer.changeMetadata(metadata)

                val localPeer = store.localPeer
                if (localPeer != null) {
                    localPeer.metadata = metadata
                    fireUpdates(
                        listOf(
                            SDKUpdate.Peer(
                                HMSPeerUpdate.METADATA_CHANGED,
                                localPeer,
                            )
                        )
                    )
                }

                hmsActionResultListener.onSuccess()
            } catch (ex: HMSException) {
                hmsActionResultListener.onError(ex)
            }
        }
    }

    /**
     * Follows the same order as changeMetadata: the server first, then the local name and
     * NAME_CHANGED, then success.
     */
    fun changeName(name: String, hmsActionResultListener: HMSActionResultListener) {
        HMSCoroutineScope.launch {
            try {
                transportLayer.changeName(name)

                val localPeer = store.localPeer
                if (localPeer != null) {
                    localPeer.name = name
                    fireUpdates(
                        listOf(
                            SDKUpdate.Peer(
                                HMSPeerUpdate.NAME_CHANGED,
                                localPeer,
                            )
                        )
                    )
                }

                hmsActionResultListener.onSuccess()
            } catch (ex: HMSException) {
                hmsActionResultListener.onError(ex)
            }
        }
    }

    /**
     * Sends the error to both listeners, preview first; either one may be null.
     */
    fun sendErrorCallback(ex: HMSException) {
        hmsPreviewListener?.onError(ex)
        hmsUpdateListener?.onError(ex)
    }

    /**
     * Builds a message without an explicit recipient, timestamped when this is called. Without a
     * local peer, it fails at once with CannotSendMessage.
     */
    fun sendMessage(
        type: String,
        message: String,
        hmsMessageResultListener: HMSMessageResultListener,
    ) {
        val localPeer = store.localPeer
        if (localPeer == null) {
            hmsMessageResultListener.onError(ErrorFactory.GenericErrors.CannotSendMessage())
            return
        }
        this.send(
            HMSMessage(
                message,
                type,
                time = Date(),
                sender = localPeer
            ), hmsMessageResultListener
        )
    }

    /**
     * Same as the overload above, but with a recipient of type PEER.
     */
    fun sendMessage(
        type: String,
        message: String,
        peerTo: HMSPeer,
        hmsMessageResultListener: HMSMessageResultListener,
    ) {
        val localPeer = store.localPeer
        if (localPeer == null) {
            hmsMessageResultListener.onError(ErrorFactory.GenericErrors.CannotSendMessage())
            return
        }
        this.send(
            HMSMessage(
                message,
                type,
                recipient = HMSMessageRecipient(
                    recipientPeer = peerTo,
                    recipientType = HMSMessageRecipientType.PEER
                ),
                time = Date(),
                sender = localPeer
            ),
            hmsMessageResultListener = hmsMessageResultListener
        )
    }

    /**
     * Same checks; the message is addressed to every listed role through a ROLES recipient.
     */
    fun sendMessage(
        type: String,
        message: String,
        rolesTo: List<HMSRole>,
        hmsMessageResultListener: HMSMessageResultListener,
    ) {
        val localPeer = store.localPeer
        if (localPeer == null) {
            hmsMessageResultListener.onError(ErrorFactory.GenericErrors.CannotSendMessage())
            return
        }
        this.send(
            HMSMessage(
                message,
                type,
                HMSMessageRecipient(
                    recipientRoles = rolesTo,
                    recipientType = HMSMessageRecipientType.ROLES
                ),
                time = Date(),
                sender = localPeer
            ), hmsMessageResultListener
        )
    }

    /**
     * All sendMessage overloads end here. Sending runs in the background and reports through the
     * result listener.
     */
    fun send(hmsMessage: HMSMessage, hmsMessageResultListener: HMSMessageResultListener) {
        HMSCoroutineScope.launch { sendMessageBroadcast(hmsMessage, hmsMessageResultListener) }
    }

    /**
     * Returns at once; requestRoleChange runs on the SDK scope.
     */
    fun roleChangeRequest(
        forPeer: HMSPeer,
        toRole: HMSRole,
        force: Boolean,
        hmsActionResultListener: HMSActionResultListener,
    ) {
        HMSCoroutineScope.launch {
            requestRoleChange(
                forPeer,
                toRole,
                force,
                hmsActionResultListener
            )
        }
    }

    /**
     * Mute/Un-mute multiple tracks at once
     * @param mute to mute. otherwise, un-mutes
     * @param type of track : VIDEO or AUDIO
     * @param source of track
     * @param roles whose tracks are changed
     */
    fun changeTrackState(
        mute: Boolean,
        type: HMSTrackType?,
        source: String?,
        roles: List<String>?,
        hmsActionResultListener: HMSActionResultListener,
    ) {
        // The local peer id is sent as the requester. Null type, source or roles are passed
        // through to the transport as they are.
        HMSCoroutineScope.launch {
            try {
                val requestedBy = this@SDKDelegate.store.localPeerId
                transportLayer.changeTrackState(
                    mute,
                    type,
                    source,
                    roles,
                    requestedBy,
                )
                hmsActionResultListener.onSuccess()
            } catch (ex: HMSException) {
                hmsActionResultListener.onError(ex)
            }
        }
    }

    fun changeTrackState(
        hmsTrack: HMSTrack,
        mute: Boolean,
        hmsActionResultListener: HMSActionResultListener,
    ) {
        HMSCoroutineScope.launch {
            try {
                // When no peer in the store owns the track, the coroutine ends and neither
                // callback is invoked.
                val peer = this@SDKDelegate.store.getPeerByTrackId(hmsTrack.trackId) ?: return@launch

                transportLayer.changeTrackState(hmsTrack, peer.peerID, mute)
                hmsActionResultListener.onSuccess()
            } catch (ex: HMSException) {
                hmsActionResultListener.onError(ex)
            }
        }
    }

    fun endRoom(
        reason: String,
        lock: Boolean,
        hmsActionResultListener: HMSActionResultListener,
    ) {
        HMSCoroutineScope.launch {
            try {
                // Leaving happens only when the transport reports true, and success is sent after
                // leave finishes. A false result invokes neither callback.
                if (transportLayer.endRoom(reason, lock)) {
                    leave()
                    hmsActionResultListener.onSuccess()
                }
            } catch (ex: HMSException) {
                hmsActionResultListener.onError(
                    ex
                )
            }
        }
    }

    fun removePeer(
        peer: HMSRemotePeer,
        reason: String,
        hmsActionResultListener: HMSActionResultListener,
    ) {
        HMSCoroutineScope.launch {
            try {
                // Sends only the peer id and the reason; the store is not changed here.
                transportLayer.removePeerRequest(peer.peerID, reason)
                hmsActionResultListener.onSuccess()
            } catch (ex: HMSException) {
                hmsActionResultListener.onError(
                    ex
                )
            }
        }
    }

    fun roleChangeAccept(
        hmsRoleChangeRequest: HMSRoleChangeRequest,
        hmsActionResultListener: HMSActionResultListener,
    ) {
        // Roles are compared by name. When the suggested name matches the current role, the call
        // only logs and no callback is made.
        if (hmsRoleChangeRequest.suggestedRole.name != store.role?.name) {
            HMSCoroutineScope.launch {
                try {
                    transportLayer.roleChangeAccept(
                        hmsRoleChangeRequest.token,
                        hmsRoleChangeRequest.suggestedRole.name,
                    )
                    hmsActionResultListener.onSuccess()
                } catch (ex: HMSException) {
                    hmsActionResultListener.onError(ex)
                }
            }
        } else {
            HMSLogger.e(TAG, "Cannot change Role to exisiting role")
        }
    }

    /**
     * Builds screen capture settings from the role's screen params. The defaults are 30 fps and
     * 1920x1080 when they are absent, so a role with screen width 1280 and no height gives
     * 1280x1080. When the transport returns no track, nothing is published and the listener is not
     * called. A second call while sharing only logs.
     */
    fun startScreenshare(
        resultListener: HMSActionResultListener,
        intent: Intent?,
        notification: Notification?,
    ) {
        if (!isScreenShared) {
            HMSCoroutineScope.launch {
                val role = store.role
                val localScreenTrackSettings = HMSTrackSettings.Builder()
                    .video(
                        HMSVideoTrackSettings.Builder()
                            .maxFrameRate(role?.publishParams?.screen?.frameRate ?: 30)
                            .resolution(
                                HMSVideoResolution(
                                    role?.publishParams?.screen?.width ?: 1920,
                                    role?.publishParams?.screen?.height ?: 1080
                                )
                            ).build()
                    ).build()

                val localScreenTrack: HMSTrack? = transportLayer.getScreenShareTrack(
                    applicationContext,
                    localScreenTrackSettings,
                    intent,
                    notification,
                )

                // try publish the track
                localScreenTrack?.let { track ->
                    this@SDKDelegate.publishScreenShareTrack(track, resultListener)
                }
            }
        } else {
            HMSLogger.e(TAG, "Cannot start screenshare again as it is already shared")
        }
    }

    /**
     * Works only while the transport is Joined. Otherwise the listener gets a GenericTrack error.
     * The flag is cleared and success reported only after the transport unpublishes.
     */
    fun stopScreenshare(resultListener: HMSActionResultListener) {
        HMSLogger.d(TAG, "transport state : " + this.transportState)
        if (this.transportState == TransportState.Joined) {
            HMSCoroutineScope.launch {
                transportLayer.unpublishScreenshare()
                isScreenShared = false
                resultListener.onSuccess()
                store.localPeer?.let {

                    // Only the first auxiliary track whose source is "screen" is removed and
                    // reported as TRACK_REMOVED. When there is none, success has still been
                    // reported.
                    val trackRemoved =
                        it.auxiliaryTracks.filter { track -> track.source == "screen" }
                    if (trackRemoved.isNotEmpty()) {
                        val track = trackRemoved.first()
                        it.auxiliaryTracks.remove(track)
                        fireUpdates(
                            listOf(
                                SDKUpdate.Track(
                                    HMSTrackUpdate.TRACK_REMOVED,
                                    track,
                                    it,
                                )
                            )
                        )
                    }
                }
            }
        } else {
            val errorMessage =
                "stopScreenshare :: Cannot unpublish screenshare because transport" + "is in ${this.transportState} state"
            HMSLogger.e(TAG, errorMessage)
            resultListener.onError(
                ErrorFactory.TracksErrors.GenericTrack(Action.TRACK, errorMessage)
            )

        }
    }

    companion object {
        private const val TAG = "SDKDelegate"
    }
}
