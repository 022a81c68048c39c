/*
 * Keeps a client connected to a room over a signal socket and two WebRTC peer connections. connect
 * fetches the init config and opens the socket. join then builds a publish connection and a
 * subscribe connection and runs the first offer/answer, so it needs a successful connect first.
 * publish and unpublish change the local transceivers and wait on a renegotiation callback that
 * negotiatePublish completes. Socket drops, ICE failures and network changes go through
 * scheduleRetry to a RetryScheduler that runs retry. A Failed report from it, leave, or a terminal
 * socket failure calls release, which clears the session state so a later connect starts afresh.
 */
package live.hms.video.transport

import android.app.Notification
import android.content.Context
import android.content.Intent
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.net.URLEncoder
import java.util.Date
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import live.hms.video.connection.HMSConnection
import live.hms.video.connection.models.HMSConfiguration
import live.hms.video.connection.models.HMSConnectionRole
import live.hms.video.connection.models.HMSSessionDescription
import live.hms.video.connection.models.HMSTrickle
import live.hms.video.connection.publish.HMSPublishConnection
import live.hms.video.connection.publish.IPublishConnectionObserver
import live.hms.video.connection.subscribe.HMSSubscribeConnection
import live.hms.video.connection.subscribe.ISubscribeConnectionObserver
import live.hms.video.connection.subscribe.RemoteTrackFactory
import live.hms.video.error.ErrorFactory
import live.hms.video.error.HMSAction
import live.hms.video.error.HMSException
import live.hms.video.events.AnalyticsEventFactory
import live.hms.video.events.AnalyticsEventsService
import live.hms.video.factories.HMSPeerConnectionFactory
import live.hms.video.factories.MediaConstraintsFactory
import live.hms.video.media.settings.HMSSimulcastLayer
import live.hms.video.media.settings.HMSSimulcastSettings
import live.hms.video.media.settings.HMSTrackSettings
import live.hms.video.media.streams.HMSStreamFactory
import live.hms.video.media.tracks.HMSLocalAudioTrack
import live.hms.video.media.tracks.HMSLocalVideoTrack
import live.hms.video.media.tracks.HMSTrack
import live.hms.video.media.tracks.HMSTrackType
import live.hms.video.sdk.models.HMSHLSConfig
import live.hms.video.sdk.models.HMSNotifications
import live.hms.video.sdk.models.HMSRecordingConfig
import live.hms.video.sdk.models.enums.HMSAnalyticsEventLevel
import live.hms.video.signal.ISignal
import live.hms.video.signal.ISignalEventsObserver
import live.hms.video.signal.JSONRpcSignal
import live.hms.video.signal.init.InitConfig
import live.hms.video.signal.init.InitService
import live.hms.video.signal.jsonrpc.models.HMSParams
import live.hms.video.transport.models.ConnectParameters
import live.hms.video.transport.models.JoinParameters
import live.hms.video.transport.models.TransportCallbackTriple
import live.hms.video.transport.models.TransportFailureCategory
import live.hms.video.transport.models.TransportState
import live.hms.video.utils.HMSCoroutineScope
import live.hms.video.utils.HMSLogger
import live.hms.video.utils.NetworkConnectionHelper
import live.hms.video.utils.SDPUtils
import live.hms.video.utils.cMaxTransportRetryTimeMillis
import live.hms.video.utils.cPublishRenegotiationCallback
import live.hms.video.utils.cSubscribeIceRestartWaitTimeout
import live.hms.video.utils.cSubscribeIceRestartWaitTimeoutUnit
import live.hms.video.utils.cSubscribeRenegotiationCallback
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnection
import org.webrtc.RTCStatsReport
import org.webrtc.RtpParameters
import org.webrtc.RtpTransceiver

/**
 * The room connection: the init call and signal socket, a publish connection for the local tracks
 * and a subscribe connection for the remote ones. Its suspend functions are called from
 * HMSCoroutineScope, and every network wait suspends rather than blocks.
 */
internal class HMSTransport(
    context: Context,
    private val observer: ITransportObserver,
    analyticsEventLevel: HMSAnalyticsEventLevel,
    private val trackSettings: HMSTrackSettings,
    private val remoteTrackFactory: RemoteTrackFactory
) : ITransport {

    companion object {
        private const val TAG = "HMSTransport"
    }

    /**
     * Read from signal, connection and network callbacks on other threads. It is written only
     * through setState, which also notifies the observer.
     */
    @Volatile
    override var state: TransportState = TransportState.Disconnected
        private set

    /**
     * Analytics events go out over the signal while it is registered as a transport; flushOrQueue
     * holds them while it is not.
     */
    override val analyticsEventsService = AnalyticsEventsService(analyticsEventLevel)

    /**
     * Socket events come in here: server offers are answered on the subscribe connection, and
     * trickles go to the connection named by their role. A drop starts a retry or ends the
     * session, depending on state.
     */
    private val signalObserver = object : ISignalEventsObserver {
        override suspend fun onOffer(sessionDescription: HMSSessionDescription) {
            answerSubscribeOffer(sessionDescription)
        }

        override fun onNotification(jsonObject: JsonObject) {
            observer.onNotification(jsonObject)
        }

        override fun onTrickle(trickle: HMSTrickle) {
            // Either connection is null before join and after closeConnections, so candidates
            // arriving then are logged and dropped.
            val connection = when (trickle.role) {
                HMSConnectionRole.PUBLISH -> publishConnection
                HMSConnectionRole.SUBSCRIBE -> subscribeConnection
            }
            if (connection == null) {
                HMSLogger.w(TAG, "onTrickle: no ${trickle.role} connection for $trickle")
                return
            }
            val candidate = trickle.candidate.native()
            // Candidates that come before the remote description are added once it is set.
            if (connection.remoteDescription == null) {
                // addPendingCandidates drains this list right after each setRemoteDescription, in
                // joinRoom, negotiatePublish and answerSubscribeOffer.
                connection.candidates.add(candidate)
            } else {
                connection.addIceCandidate(candidate)
            }
        }

        override fun onFailure(error: HMSException) {
            HMSLogger.e(TAG, "onFailure: signal socket dropped in state=$state: $error")
            // Analytics events are queued until the socket is open again.
            analyticsEventsService.removeTransport(signal)
            when {
                // A joined session is mended by a re-join through the retry scheduler (see
                // reconnect).
                state == TransportState.Joined || state == TransportState.Reconnecting ->
                    scheduleRetry(TransportFailureCategory.SignalDisconnect, error)
                // Connected without a join in progress (preview): nothing to re-join, so it ends here.
                state == TransportState.Connected && joinParameters == null -> {
                    // Marked terminal so the observer can tell that this Failed state will not
                    // recover on its own.
                    error.isTerminal = true
                    // release is a suspend function and onFailure is not, so the cleanup and the
                    // Failed state run in a launched coroutine, after this method returns.
                    HMSCoroutineScope.launch {
                        release()
                        setState(TransportState.Failed, error)
                    }
                }
                // A join in progress fails on its own request.
                else -> {}
            }
        }

        // Server errors do not change the state. They only reach the observer as non-fatal errors.
        override fun onServerError(error: HMSException) {
            HMSLogger.e(TAG, "onServerError: $error")
            observer.onNonFatalError(error)
        }
    }

    /**
     * Declared after signalObserver so the observer object already exists when it is passed in.
     * signalObserver's own uses of signal run only later, from events.
     */
    private val signal: ISignal = JSONRpcSignal(signalObserver)

    override val isSocketConnectionOpen: Boolean
        get() = signal.isConnected()

    /**
     * A new scheduler (and job for its retries) is made whenever the transport is released, so
     * retries left from an earlier session neither block nor report into a later one.
     */
    private var retryJob = SupervisorJob()
    /**
     * Its reports are dropped once resetRetries replaces it (see makeRetryScheduler). retryJob is
     * initialised first, so scheduleRetry always has a job to launch into.
     */
    private var retryScheduler = makeRetryScheduler()

    private val networkConnectionHelper = NetworkConnectionHelper(context)
    /**
     * Keeps start and stop paired: the helper is started at most once between stops, even across
     * several joins or reconnects.
     */
    private var isNetworkCallbackStarted = false

    /**
     * Set by openSignal only after the socket opens, and read with !! by joinRoom, so join must
     * follow a successful connect.
     */
    private var initConfig: InitConfig? = null
    /**
     * Together with joinParameters, this is what reconnect replays. Both are null after release,
     * which makes a pending reconnect give up.
     */
    private var connectParameters: ConnectParameters? = null
    /**
     * Non-null only while a join is in progress or done. onFailure reads this to tell a preview
     * session from a joined one.
     */
    private var joinParameters: JoinParameters? = null

    @Volatile
    private var publishConnection: HMSPublishConnection? = null

    @Volatile
    private var subscribeConnection: HMSSubscribeConnection? = null

    /**
     * Local tracks on the publish connection by track id, in the order they were published.
     */
    private val publishedTracks = LinkedHashMap<String, HMSTrack>()
    /**
     * Holds at most one pending publish callback (cPublishRenegotiationCallback) and one
     * subscribe-restart callback (cSubscribeRenegotiationCallback). Each is removed by whatever
     * completes it.
     */
    private val callbacks = HashMap<String, TransportCallbackTriple>()

    /**
     * Offer/answer exchanges on the publish connection run one at a time.
     */
    private val negotiationMutex = Mutex()

    init {
        // Initialised before any connection is made, with the audio settings given to the first
        // transport.
        HMSPeerConnectionFactory.initialize(context, trackSettings.audioSettings)
        HMSLogger.d(TAG, "init: analyticsEventLevel=$analyticsEventLevel trackSettings=$trackSettings")
        // The factory is made once per process, so this reports the echo canceller it was made with.
        analyticsEventsService.flushOrQueue(AnalyticsEventFactory.audioEchoCancellation(HMSPeerConnectionFactory.isHardwareAEC))
    }

    private fun setState(newState: TransportState, error: HMSException? = null) {
        // Each call notifies the observer, even when the state does not change.
        HMSLogger.i(TAG, "state: $state -> $newState ${error ?: ""}")
        state = newState
        observer.onStateChange(newState, error)
    }

    /**
     * Moves Disconnected, then Connecting, then Connected. On an HMSException it records a connect
     * analytics event, goes back to Disconnected and rethrows, so the caller sees the failure too.
     */
    override suspend fun connect(authToken: String, initEndpoint: String, peerId: String): InitConfig {
        setState(TransportState.Connecting)
        try {
            val config = openSignal(ConnectParameters(authToken, peerId, initEndpoint))
            setState(TransportState.Connected)
            return config
        } catch (ex: HMSException) {
            HMSLogger.e(TAG, "connect: failed $ex")
            analyticsEventsService.flushOrQueue(AnalyticsEventFactory.connect(ex))
            setState(TransportState.Disconnected)
            throw ex
        }
    }

    /**
     * Fetches the init config, opens the signal socket with it and makes the signal the analytics
     * transport.
     */
    private suspend fun openSignal(params: ConnectParameters): InitConfig {
        val config = InitService.fetchInitConfig(params.token, params.endpoint)
        // Appends with "&" when the init endpoint already has a query string and with "?"
        // otherwise, so the peer and token parameters are never malformed.
        val separator = if (config.endpoint.contains("?")) "&" else "?"
        signal.open(
            "${config.endpoint}${separator}peer=${URLEncoder.encode(params.peerId, "UTF-8")}" +
                    "&token=${URLEncoder.encode(params.token, "UTF-8")}"
        )
        // Stored only after open succeeds, so a failed open leaves the earlier config and
        // parameters in place.
        initConfig = config
        connectParameters = params
        // Removed first so it is never added twice; events queued while the socket was down go now.
        analyticsEventsService.removeTransport(signal)
        analyticsEventsService.addTransport(signal)
        analyticsEventsService.flush()
        return config
    }

    override suspend fun join(authToken: String, peerId: String, userName: String, metadata: String, initEndpoint: String) {
        val requestedAt = Date()
        val params = JoinParameters(authToken, peerId, userName, metadata, initEndpoint)
        // Set before the exchange, so a socket drop during the join falls to onFailure's no-op
        // branch and the join fails on its own request.
        joinParameters = params
        try {
            joinRoom(params)
        } catch (ex: HMSException) {
            HMSLogger.e(TAG, "join: failed $ex")
            // On failure the partial connections are closed with the join's error, which also
            // rejects any pending publish callback. A join analytics event with the request and
            // failure times is recorded. The state is left as it was, and the error is rethrown.
            joinParameters = null
            closeConnections(ex)
            analyticsEventsService.flushOrQueue(AnalyticsEventFactory.join(requestedAt, Date(), ex))
            throw ex
        }
        // Network monitoring runs only while joined; release stops it.
        startNetworkCallback()
        setState(TransportState.Joined)
    }

    /**
     * Makes both connections and runs the join exchange on the publish one. The subscribe
     * connection exists before the join request, since the server's offers follow its reply.
     */
    private suspend fun joinRoom(params: JoinParameters) {
        // Builds both connections from the init config's settings. The subscribe one must exist
        // before the join reply, because the server's offers can arrive right after it.
        val configuration = HMSConfiguration.from(initConfig!!)
        val publish = makePublishConnection(configuration)
        publishConnection = publish
        subscribeConnection = makeSubscribeConnection(configuration)

        // Holding the mutex makes any renegotiation raised while transceivers exist wait until
        // this join answer is set, rather than sending an offer of its own first.
        negotiationMutex.withLock {
            val offer = publish.createOffer(MediaConstraintsFactory.makePublishOfferConstraints())
            publish.setLocalDescription(offer)
            val answer = signal.join(params.peerName, params.data, HMSSessionDescription.from(offer))
            publish.setRemoteDescription(answer.native())
            // Candidates trickled for the publish role before the answer were queued by onTrickle
            // and are added now.
            addPendingCandidates(publish)
        }
    }

    override suspend fun leave() {
        HMSLogger.d(TAG, "leave: state=$state")
        // Retries are stopped first, so none re-opens what is closed below.
        resetRetries()
        if (signal.isConnected()) {
            // Queued analytics are flushed while the socket is still open. A leave the server does
            // not confirm is only logged, and release and Disconnected happen regardless.
            analyticsEventsService.flush()
            try {
                signal.leave()
            } catch (ex: HMSException) {
                HMSLogger.w(TAG, "leave: server did not confirm the leave: $ex")
            }
        }
        release()
        setState(TransportState.Disconnected)
    }

    /**
     * Closes the connections and the socket and forgets the session, so a later connect and join
     * start afresh.
     */
    private suspend fun release() {
        // Called by leave, by a terminal socket failure and by a Failed retry report. Published
        // tracks are detached so they no longer hold a transceiver or the signal. The next publish
        // after a new join adds them again.
        resetRetries()
        stopNetworkCallback()
        joinParameters = null
        connectParameters = null
        initConfig = null
        closeConnections(null)
        publishedTracks.values.forEach { detach(it) }
        publishedTracks.clear()
        signal.close()
        analyticsEventsService.removeTransport(signal)
    }

    private suspend fun closeConnections(reason: HMSException?) {
        // A publish or unpublish still waiting is woken with this reason, or with NotConnected
        // when none is given. A subscribe ICE-restart wait is completed with false, so retry
        // reports failure without waiting for its timeout.
        callbacks.remove(cPublishRenegotiationCallback)?.deferred?.completeExceptionally(
            reason ?: ErrorFactory.GenericErrors.NotConnected(
                ErrorFactory.Action.PUBLISH, "The publish connection was closed"
            )
        )
        callbacks.remove(cSubscribeRenegotiationCallback)?.deferred?.complete(false)
        val publish = publishConnection
        val subscribe = subscribeConnection
        // Cleared first, so the events of the closing connections are ignored.
        publishConnection = null
        subscribeConnection = null
        publish?.close()
        subscribe?.close()
    }

    private fun addPendingCandidates(connection: HMSConnection) {
        // Cleared after adding, so the same candidate is not added again by a later renegotiation.
        connection.candidates.forEach { connection.addIceCandidate(it) }
        connection.candidates.clear()
    }

    private fun makePublishConnection(configuration: HMSConfiguration): HMSPublishConnection {
        // Its events are launched on HMSCoroutineScope, so they run after this is assigned.
        var connection: HMSPublishConnection? = null
        val connectionObserver = object : IPublishConnectionObserver {
            override suspend fun onRenegotiationNeeded() {
                connection?.let { negotiatePublish(it) }
            }

            override suspend fun onIceConnectionChange(iceConnectionState: PeerConnection.IceConnectionState?) {
                connection?.let { onIceConnectionChange(it, iceConnectionState) }
            }
        }
        return HMSPublishConnection(signal, configuration, connectionObserver).also { connection = it }
    }

    private fun makeSubscribeConnection(configuration: HMSConfiguration): HMSSubscribeConnection {
        var connection: HMSSubscribeConnection? = null
        val connectionObserver = object : ISubscribeConnectionObserver {
            override suspend fun onTrackAdd(track: HMSTrack) {
                // Tracks from a subscribe connection that a reconnect or leave has replaced are
                // not reported.
                if (connection === subscribeConnection) observer.onTrackAdd(track)
            }

            override suspend fun onTrackRemove(track: HMSTrack) {
                if (connection === subscribeConnection) observer.onTrackRemove(track)
            }

            override suspend fun onApiChannelMessage(message: String) {
                // Data-channel messages must be JSON objects. Anything else, including valid JSON
                // that is not an object, is logged and dropped.
                val notification = try {
                    JsonParser.parseString(message).asJsonObject
                } catch (e: Exception) {
                    HMSLogger.e(TAG, "onApiChannelMessage: cannot parse $message", e)
                    return
                }
                observer.onNotification(notification)
            }

            override suspend fun onIceConnectionChange(iceConnectionState: PeerConnection.IceConnectionState?) {
                connection?.let { onIceConnectionChange(it, iceConnectionState) }
            }
        }
        return HMSSubscribeConnection(signal, configuration, connectionObserver, remoteTrackFactory)
            .also { connection = it }
    }

    /**
     * One offer/answer exchange for the publish connection's current tracks, telling whether it
     * succeeded. The pending publish or unpublish callback is taken before the offer is made, so it
     * is completed only by an exchange that includes its change.
     */
    private suspend fun negotiatePublish(
        connection: HMSPublishConnection,
        constraints: MediaConstraints = MediaConstraintsFactory.makePublishOfferConstraints()
    ): Boolean {
        // Serialised with joinRoom and with other renegotiations. A stale connection returns false
        // without touching the pending callback.
        negotiationMutex.withLock {
            if (connection !== publishConnection) return false
            // Removed before the offer is made, so a publish that arrives during this exchange
            // gets a new callback, which a later exchange completes.
            val callback = callbacks.remove(cPublishRenegotiationCallback)
            try {
                // The same snapshot is used for the SDP munging and for the track list sent with
                // the offer, so both describe the same set of tracks.
                val tracks = publishedTracks.values.toTypedArray()
                val offer = SDPUtils.mungePublishSDP(connection.createOffer(constraints), tracks)
                connection.setLocalDescription(offer)
                val answer = signal.offer(
                    HMSSessionDescription.from(offer),
                    tracks.map { HMSNotifications.Track.from(it) }
                )
                connection.setRemoteDescription(answer.native())
                addPendingCandidates(connection)
                callback?.deferred?.complete(true)
                return true
            } catch (e: Exception) {
                val error = e as? HMSException ?: ErrorFactory.TracksErrors.GenericTrack(
                    ErrorFactory.Action.PUBLISH, e.message ?: "Publish negotiation failed", e
                )
                HMSLogger.e(TAG, "negotiatePublish: failed $error", e)
                // Every failure is recorded in analytics. It is then reported to exactly one
                // place: the waiting publish or unpublish caller, nobody, or the observer as a
                // non-fatal error.
                analyticsEventsService.flushOrQueue(AnalyticsEventFactory.publishFail(error))
                when {
                    callback != null -> callback.deferred.completeExceptionally(error)
                    // A connection closed by leave, or a socket down before a reconnect (which
                    // publishes the tracks again), needs no report.
                    connection !== publishConnection || !signal.isConnected() -> {}
                    else -> observer.onNonFatalError(error)
                }
                // False tells the retry path that the ICE restart did not succeed.
                return false
            }
        }
    }

    private suspend fun answerSubscribeOffer(offer: HMSSessionDescription) {
        val connection = subscribeConnection
        if (connection == null) {
            HMSLogger.w(TAG, "answerSubscribeOffer: no subscribe connection, ignoring offer")
            return
        }
        try {
            // Order matters: the remote offer first, then the queued candidates, then the answer.
            // The subscribe callback completes only after the answer is sent, which is what a
            // subscribe ICE-restart retry waits for.
            connection.setRemoteDescription(offer.native())
            addPendingCandidates(connection)
            val answer = connection.createAnswer(MediaConstraintsFactory.makeSubscribeAnswerConstraints())
            connection.setLocalDescription(answer)
            signal.answer(HMSSessionDescription.from(answer))
            callbacks.remove(cSubscribeRenegotiationCallback)?.deferred?.complete(true)
        } catch (ex: HMSException) {
            HMSLogger.e(TAG, "answerSubscribeOffer: failed $ex")
            // A connection closed meanwhile by leave or a reconnect needs no report.
            if (connection === subscribeConnection) {
                analyticsEventsService.flushOrQueue(AnalyticsEventFactory.subscribeFail(ex))
                observer.onNonFatalError(ex)
            }
        }
    }

    private fun makeRetryScheduler(): RetryScheduler {
        // lateinit lets the callback compare its own scheduler with the current one, so reports
        // from a scheduler replaced by resetRetries never change the state.
        lateinit var scheduler: RetryScheduler
        scheduler = RetryScheduler(analyticsEventsService) { newState, error ->
            if (scheduler === retryScheduler) {
                onRetryStateChange(newState, error)
            }
        }
        return scheduler
    }

    private fun resetRetries() {
        retryScheduler.reset()
        // Cancelling the job stops every coroutine that scheduleRetry launched into it, including
        // a retry in progress. The new job and scheduler serve the next session.
        retryJob.cancel()
        retryJob = SupervisorJob()
        retryScheduler = makeRetryScheduler()
    }

    private fun onRetryStateChange(newState: TransportState, error: HMSException?) {
        if (newState == TransportState.Failed) {
            // The Failed state is set at once, while the cleanup runs later in a launched
            // coroutine.
            HMSCoroutineScope.launch { release() }
        }
        setState(newState, error)
    }

    private fun scheduleRetry(category: TransportFailureCategory, error: HMSException) {
        // The current scheduler and job are captured, so this retry stays tied to the session that
        // raised it even if resetRetries runs meanwhile.
        val scheduler = retryScheduler
        val job = retryJob
        HMSCoroutineScope.launch(job) {
            scheduler.schedule(
                category,
                error,
                true,
                {
                    // A retry of a released session ends at once; its scheduler reports to no one.
                    if (scheduler !== retryScheduler) true else withContext(job) { retry(category) }
                },
                cMaxTransportRetryTimeMillis
            )
        }
    }

    /**
     * A dropped socket is mended by a re-join. A failed ICE connection is mended on itself: the
     * publish connection by an ICE-restart offer, the subscribe one by waiting for the server's
     * renegotiation of it.
     */
    private suspend fun retry(category: TransportFailureCategory): Boolean {
        // The two ICE categories are handled on their own connection. Any other category, such as
        // SignalDisconnect, becomes a full reconnect.
        val connection: HMSConnection? = when (category) {
            TransportFailureCategory.PublishIceConnectionFailed -> publishConnection
            TransportFailureCategory.SubscribeIceConnectionFailed -> subscribeConnection
            else -> return reconnect()
        }
        // An ICE failure already mended, or a connection replaced by a re-join, needs nothing more.
        if (connection == null || !isIceFailed(connection.iceConnectionState)) {
            return true
        }
        if (connection is HMSPublishConnection) {
            // The ICE-restart constraints make the new offer ask for fresh ICE credentials. Its
            // result is the retry's result.
            return negotiatePublish(connection, MediaConstraintsFactory.makeIceRestartPublishOfferConstraints())
        }
        // getOrPut lets several concurrent waits share one callback. It is completed by
        // answerSubscribeOffer with true or by closeConnections with false.
        val callback = callbacks.getOrPut(cSubscribeRenegotiationCallback) {
            TransportCallbackTriple(CompletableDeferred(), HMSAction.RestartIce)
        }
        // A null result from withTimeoutOrNull (no server renegotiation within the wait) counts as
        // a failed attempt.
        return withTimeoutOrNull(cSubscribeIceRestartWaitTimeoutUnit.toMillis(cSubscribeIceRestartWaitTimeout)) {
            callback.deferred.await()
        } ?: false
    }

    /**
     * Re-opens the socket and joins again as the same peer, on new connections, with the local
     * tracks published again.
     */
    private suspend fun reconnect(): Boolean {
        // Gives up after release or before any join, since there is nothing to replay.
        val connect = connectParameters ?: return false
        val join = joinParameters ?: return false
        HMSLogger.i(TAG, "reconnect: peer=${join.peerId}")

        // Pending publish callbacks fail with a connection-lost error instead of waiting on a
        // connection that is about to close.
        closeConnections(
            ErrorFactory.WebSocketConnectionErrors.WebSocketConnectionLost(
                ErrorFactory.Action.PUBLISH, "Reconnecting"
            )
        )
        analyticsEventsService.removeTransport(signal)
        signal.close()
        // Any exception from openSignal, joinRoom or publish propagates out of reconnect, to the
        // scheduler that called it.
        openSignal(connect)
        joinRoom(join)

        val tracks = publishedTracks.values.toTypedArray()
        // Cleared so publish treats every earlier track as new and adds it to the fresh publish
        // connection. attach then points each track at its new transceiver.
        publishedTracks.clear()
        if (tracks.isNotEmpty()) {
            publish(tracks)
        }
        return true
    }

    private fun isIceFailed(iceState: PeerConnection.IceConnectionState?) =
        iceState == PeerConnection.IceConnectionState.FAILED

    private fun onIceConnectionChange(connection: HMSConnection, iceState: PeerConnection.IceConnectionState?) {
        if (connection !== publishConnection && connection !== subscribeConnection) return
        if (!isIceFailed(iceState)) return
        // ICE failures during connect or join are not retried here; those calls fail on their own.
        if (state != TransportState.Joined && state != TransportState.Reconnecting) return

        val isPublish = connection === publishConnection
        val error = ErrorFactory.WebrtcErrors.ICEFailure(
            if (isPublish) ErrorFactory.Action.PUBLISH else ErrorFactory.Action.SUBSCRIBE,
            "ICE connection state $iceState"
        )
        scheduleRetry(
            if (isPublish) TransportFailureCategory.PublishIceConnectionFailed
            else TransportFailureCategory.SubscribeIceConnectionFailed,
            error
        )
    }

    private fun startNetworkCallback() {
        if (isNetworkCallbackStarted) return
        networkConnectionHelper.start { isConnected ->
            HMSCoroutineScope.launch { onNetworkStatusChange(isConnected) }
        }
        isNetworkCallbackStarted = true
    }

    private fun stopNetworkCallback() {
        if (!isNetworkCallbackStarted) return
        networkConnectionHelper.stop()
        isNetworkCallbackStarted = false
    }

    /**
     * A lost network is taken as a dropped socket; a regained one while the socket is down starts
     * (or joins) the retry.
     */
    private fun onNetworkStatusChange(isConnected: Boolean) {
        HMSLogger.d(TAG, "onNetworkStatusChange: isConnected=$isConnected state=$state")
        // Examples: network lost while Joined starts a SignalDisconnect retry. Network back with
        // the socket open does nothing. Network back with the socket still down also starts a
        // retry.
        if (state != TransportState.Joined && state != TransportState.Reconnecting) return
        if (isConnected && signal.isConnected()) return
        scheduleRetry(
            TransportFailureCategory.SignalDisconnect,
            ErrorFactory.WebSocketConnectionErrors.WebSocketConnectionLost(
                ErrorFactory.Action.NONE,
                if (isConnected) "Network is back, the socket is not" else "Network connection lost"
            )
        )
    }

    /**
     * Adds the tracks not yet published as send-only transceivers and waits for the negotiation
     * that includes them. Returns only the newly published tracks. With simulcast on, the camera
     * track is sent in the default low, medium and high layers.
     */
    override suspend fun publish(tracks: Array<HMSTrack>): List<HMSTrack> {
        // Tracks are matched by trackId, so passing an already published track is a no-op for it.
        // If nothing is new, the call returns at once without negotiating.
        val newTracks = tracks.filter { !publishedTracks.containsKey(it.trackId) }
        if (newTracks.isEmpty()) return emptyList()
        val connection = publishConnection ?: throw ErrorFactory.GenericErrors.NotConnected(
            ErrorFactory.Action.PUBLISH, "Cannot publish before join"
        )

        // Taken before the transceivers are added, so the negotiation they trigger finds it.
        val callback = renegotiationCallback(HMSAction.Publish)
        for (track in newTracks) {
            val transceiver = connection.addTransceiver(
                track.nativeTrack,
                RtpTransceiver.RtpTransceiverInit(
                    RtpTransceiver.RtpTransceiverDirection.SEND_ONLY,
                    listOf(track.stream.id),
                    sendEncodings(track)
                )
            )
            publishedTracks[track.trackId] = track
            attach(track, transceiver)
        }
        HMSLogger.d(TAG, "publish: ${newTracks.map { it.trackId }}")
        // Suspends until a negotiation that includes these tracks completes. It throws if that
        // negotiation fails or the connection is closed first.
        callback.deferred.await()
        return newTracks
    }

    override suspend fun unpublish(tracks: Array<HMSTrack>) {
        val oldTracks = tracks.filter { publishedTracks.containsKey(it.trackId) }
        if (oldTracks.isEmpty()) return
        // Before join there is no connection and no callback. The tracks are only forgotten and
        // detached.
        val connection = publishConnection

        val callback = connection?.let { renegotiationCallback(HMSAction.Unpublish) }
        for (track in oldTracks) {
            // removeTrack takes the transceiver's sender, so only tracks attached by publish are
            // taken off the connection.
            transceiverOf(track)?.let { connection?.removeTrack(it.sender) }
            publishedTracks.remove(track.trackId)
            detach(track)
        }
        HMSLogger.d(TAG, "unpublish: ${oldTracks.map { it.trackId }}")
        try {
            // A failed renegotiation is reported as a non-fatal error rather than thrown. The
            // tracks stay removed locally either way.
            callback?.deferred?.await()
        } catch (ex: HMSException) {
            observer.onNonFatalError(ex)
        }
    }

    /**
     * The camera track's layers with simulcast on, each named after its layer (the settings'
     * bitrates are in bps); none otherwise, which leaves WebRTC's one encoding.
     */
    private fun sendEncodings(track: HMSTrack): List<RtpParameters.Encoding> {
        // Only a non-screen local video track gets layers, and only with simulcast on. Audio and
        // screen tracks get an empty list.
        if (!trackSettings.simulcast || track !is HMSLocalVideoTrack || track.source == HMSStreamFactory.SCREEN_SOURCE) return emptyList()
        // Uses the builder's defaults, not any layer settings held in trackSettings.
        val layers = HMSSimulcastSettings.Builder().build()
        return listOf(HMSSimulcastLayer.LOW to layers.low, HMSSimulcastLayer.MEDIUM to layers.medium, HMSSimulcastLayer.HIGH to layers.high)
            .map { (layer, item) ->
                RtpParameters.Encoding(layer.name.lowercase(), true, null).apply {
                    maxBitrateBps = item.bitrate
                    maxFramerate = item.frameRate
                }
            }
    }

    /**
     * Publish and unpublish calls made before the next negotiation starts share one callback.
     */
    private fun renegotiationCallback(action: HMSAction): TransportCallbackTriple =
        callbacks.getOrPut(cPublishRenegotiationCallback) {
            TransportCallbackTriple(CompletableDeferred(), action)
        }

    private fun attach(track: HMSTrack, transceiver: RtpTransceiver) {
        when (track) {
            is HMSLocalAudioTrack -> {
                track.transceiver = transceiver
                track.signal = signal
                // Lets the track report its own mute changes through the observer.
                track.sendLocalUpdate = observer::onTrackMuteChange
            }
            is HMSLocalVideoTrack -> {
                track.transceiver = transceiver
                track.signal = signal
                track.sendLocalUpdate = observer::onTrackMuteChange
            }
        }
    }

    private fun detach(track: HMSTrack) {
        when (track) {
            is HMSLocalAudioTrack -> {
                track.transceiver = null
                track.signal = null
            }
            is HMSLocalVideoTrack -> {
                track.transceiver = null
                track.signal = null
            }
        }
    }

    /**
     * Only local audio and video tracks carry a transceiver. Any other track yields null, and
     * unpublish then removes nothing from the connection for it.
     */
    private fun transceiverOf(track: HMSTrack): RtpTransceiver? = when (track) {
        is HMSLocalAudioTrack -> track.transceiver
        is HMSLocalVideoTrack -> track.transceiver
        else -> null
    }

    override suspend fun publishScreenshare(track: HMSTrack) {
        // Uses the same path as any other publish. The list of newly published tracks is
        // discarded.
        publish(arrayOf(track))
    }

    override suspend fun unpublishScreenshare() {
        // Takes the first screen-source track in publish order.
        val track = publishedTracks.values.firstOrNull { it.source == HMSStreamFactory.SCREEN_SOURCE }
        if (track == null) {
            HMSLogger.w(TAG, "unpublishScreenshare: no screen track is published")
            return
        }
        unpublish(arrayOf(track))
        (track as? HMSLocalVideoTrack)?.stopCapturing()
    }

    override suspend fun getScreenShareTrack(
        context: Context,
        settings: HMSTrackSettings,
        intent: Intent?,
        notification: Notification?
    ): HMSTrack {
        val videoSettings = settings.videoSettings ?: throw ErrorFactory.TracksErrors.NothingToReturn(
            ErrorFactory.Action.TRACK, "No video settings for the screen track"
        )
        // When capture stops from outside, the observer is told through onStopScreenshare.
        return HMSStreamFactory.makeScreenShareTrack(context, videoSettings, intent, notification) {
            observer.onStopScreenshare()
        }
    }

    /**
     * Missing settings throw without an analytics event. Failures while building the track are
     * recorded as publish-fail analytics and rethrown.
     */
    override suspend fun getLocalTrackByType(context: Context, settings: HMSTrackSettings, type: HMSTrackType): HMSTrack =
        when (type) {
            HMSTrackType.AUDIO -> {
                val audioSettings = settings.audioSettings ?: throw ErrorFactory.TracksErrors.NothingToReturn(
                    ErrorFactory.Action.TRACK, "No audio settings for an audio track"
                )
                try {
                    HMSStreamFactory.makeLocalAudioTrack(context, audioSettings)
                } catch (ex: HMSException) {
                    analyticsEventsService.flushOrQueue(AnalyticsEventFactory.audioPublishFail(ex))
                    throw ex
                }
            }
            HMSTrackType.VIDEO -> {
                val videoSettings = settings.videoSettings ?: throw ErrorFactory.TracksErrors.NothingToReturn(
                    ErrorFactory.Action.TRACK, "No video settings for a video track"
                )
                try {
                    HMSStreamFactory.makeLocalVideoTrack(context, videoSettings)
                } catch (ex: HMSException) {
                    analyticsEventsService.flushOrQueue(AnalyticsEventFactory.videoPublishFail(ex))
                    throw ex
                }
            }
        }

    /**
     * Null before join or after the connection is closed.
     */
    override suspend fun getPublishPacketStats(): RTCStatsReport? = publishConnection?.getStats()

    override suspend fun getSubscribePacketStats(): RTCStatsReport? = subscribeConnection?.getStats()

    override suspend fun roleChangeRequest(peerId: String, roleName: String, force: Boolean) {
        // The arguments are passed to the signal in a different order: force comes before
        // roleName.
        signal.roleChangeRequest(peerId, force, roleName)
    }

    override suspend fun roleChangeAccept(token: String, roleName: String) {
        signal.roleChangeAccept(token, roleName)
    }

    /**
     * Returns the signal's result unchanged.
     */
    override suspend fun endRoom(reason: String, lock: Boolean): Boolean = signal.endRoom(reason, lock)

    override suspend fun removePeerRequest(peerId: String, reason: String) {
        signal.removePeer(peerId, reason)
    }

    override suspend fun changeTrackState(track: HMSTrack, peerId: String, mute: Boolean) {
        signal.changeTrackState(track, peerId, mute)
    }

    override suspend fun changeTrackState(
        mute: Boolean,
        type: HMSTrackType?,
        source: String?,
        roles: List<String>?,
        requestedBy: String
    ) {
        signal.changeTrackState(mute, type, source, roles, requestedBy)
    }

    override suspend fun changeName(name: String) {
        signal.changeName(name)
    }

    override suspend fun changeMetadata(metadata: String) {
        signal.changeMetadata(metadata)
    }

    override suspend fun sendMessage(params: HMSParams) {
        signal.sendMessage(params)
    }

    override suspend fun startHLSStreaming(config: HMSHLSConfig) {
        signal.startHLSStreaming(config)
    }

    override suspend fun stopHLSStreaming(config: HMSHLSConfig?) {
        signal.stopHLSStreaming(config)
    }

    override suspend fun startRtmpOrRecording(config: HMSRecordingConfig) {
        signal.startRtmpOrRecording(config)
    }

    override suspend fun stopRtmpAndRecording() {
        signal.stopRtmpAndRecording()
    }
}
