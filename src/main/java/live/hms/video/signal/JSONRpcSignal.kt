/*
 * Speaks JSON-RPC over an OkHttp WebSocket. Each open creates a Session that owns the socket, its
 * pending requests and a channel of server-initiated messages. Replies carrying an id complete the
 * matching pending deferred on the socket thread, while method messages pass through the channel
 * to one coroutine that dispatches them to the observer. The session field points at the current
 * Session, and request and notify read it once and then use only that Session. A session ends
 * once: either on purpose through close or a later open, which drops queued messages quietly, or
 * because the server side went away, which is reported after the queued messages.
 */
package live.hms.video.signal

import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import live.hms.video.connection.models.HMSSessionDescription
import live.hms.video.connection.models.HMSTrickle
import live.hms.video.error.ErrorFactory
import live.hms.video.error.HMSException
import live.hms.video.events.AnalyticsEvent
import live.hms.video.factories.OkHttpFactory
import live.hms.video.media.tracks.HMSTrack
import live.hms.video.media.tracks.HMSTrackType
import live.hms.video.sdk.models.HMSHLSConfig
import live.hms.video.sdk.models.HMSNotifications
import live.hms.video.sdk.models.HMSRecordingConfig
import live.hms.video.signal.jsonrpc.models.HMSParams
import live.hms.video.signal.jsonrpc.models.JsonRpcError
import live.hms.video.signal.jsonrpc.models.JsonRpcRequest
import live.hms.video.utils.GsonUtils
import live.hms.video.utils.HMSCoroutineScope
import live.hms.video.utils.HMSLogger
import live.hms.video.utils.IdHelper
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * [ISignal] over a JSON-RPC 2.0 WebSocket. Requests carry an id and suspend until the server's
 * result or error arrives; answer, trickle, track-update and analytics are sent as notifications
 * and not awaited. Messages from the server are handed to [observer] in order, one at a time, on
 * HMSCoroutineScope.
 */
internal class JSONRpcSignal(
    override val observer: ISignalEventsObserver
) : ISignal {

    companion object {
        private const val TAG = "JSONRpcSignal"
        /**
         * 1000 is the WebSocket normal-closure status code, used both for client closes and for
         * answering a server close.
         */
        private const val cNormalClosureCode = 1000
    }

    /**
     * The method is kept with the deferred so that an error reply can be mapped to that method's
     * error action.
     */
    private class PendingRequest(
        val method: HMSSignalMethod,
        val deferred: CompletableDeferred<JsonElement>
    )

    /**
     * One opened socket. Its listener only acts for itself, so callbacks of a socket closed by
     * [close] or replaced by a later [open] never reach the observer.
     */
    private inner class Session : WebSocketListener() {
        /**
         * Completed by onOpen, or failed by onFailure when the handshake fails; open suspends on
         * it.
         */
        val opened = CompletableDeferred<Unit>()
        /**
         * Keyed by request id. Entries are added from the caller's coroutine and removed on the
         * socket thread or in request's finally, hence a concurrent map.
         */
        val pending = ConcurrentHashMap<String, PendingRequest>()
        /**
         * Unlimited capacity means trySend from onMessage never fails for lack of room, and the
         * socket thread never waits on the observer.
         */
        private val incoming = Channel<JsonObject>(Channel.UNLIMITED)
        /**
         * Lets end run its cleanup once, whichever of the socket callbacks or close reaches it
         * first.
         */
        private val ended = AtomicBoolean(false)
        lateinit var webSocket: WebSocket

        /**
         * Written on the socket thread and read from callers' threads by isConnected, request and
         * notify.
         */
        @Volatile
        var isOpen = false
            private set

        /**
         * Set when the server side went away, and reported after the messages received before it.
         */
        @Volatile
        private var failure: HMSException? = null

        /**
         * The consumer starts with the Session, so messages are queued even before the observer
         * would need them. The loop ends when end closes the channel, and only then is a stored
         * failure reported, after every message received before it. If end cancels this job
         * instead, neither the remaining messages nor any failure reach the observer.
         */
        private val consumer: Job = HMSCoroutineScope.launch {
            for (message in incoming) {
                dispatch(message)
            }
            failure?.let { observer.onFailure(it) }
        }

        override fun onOpen(webSocket: WebSocket, response: Response) {
            HMSLogger.d(TAG, "onOpen: [code=${response.code}]")
            // A session ended before the handshake finished stays not open, but opened still
            // completes so that open returns.
            isOpen = !ended.get()
            opened.complete(Unit)
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            // Messages arriving after end, for example on a socket that is being closed, are
            // dropped.
            if (ended.get()) return
            HMSLogger.v(TAG, "onMessage: $text")

            val message = try {
                JsonParser.parseString(text).asJsonObject
            } catch (e: Exception) {
                HMSLogger.e(TAG, "onMessage: cannot parse $text", e)
                return
            }

            val id = message.get("id")
            // A reply needs a non-null id plus a result or error. Anything else that names a
            // method goes to the observer.
            if (id != null && !id.isJsonNull && (message.has("result") || message.has("error"))) {
                // Replies are completed right here rather than through the channel, so a request
                // can finish while the observer is still busy with an earlier message.
                onResponse(id.asString, message)
            } else if (message.has("method")) {
                incoming.trySend(message)
            } else {
                HMSLogger.w(TAG, "onMessage: ignoring message without method or id: $text")
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            // The close handshake is answered even for an ended session, so the socket can finish
            // closing.
            webSocket.close(cNormalClosureCode, null)
            if (ended.get()) return
            HMSLogger.w(TAG, "onClosing: code=$code reason=$reason")
            onDropped(
                ErrorFactory.WebSocketConnectionErrors.WebSocketConnectionLost(
                    ErrorFactory.Action.NONE, "Socket closed by server: [code=$code] $reason"
                )
            )
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            HMSLogger.d(TAG, "onClosed: code=$code reason=$reason")
            // For a session the client closed, end has already run, so onDropped does nothing
            // here.
            onDropped(
                ErrorFactory.WebSocketConnectionErrors.WebSocketConnectionLost(
                    ErrorFactory.Action.NONE, "Socket closed: [code=$code] $reason"
                )
            )
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            HMSLogger.e(TAG, "onFailure: response=$response", t)
            // A failure before the handshake ends the session quietly and reaches the caller
            // through open as GenericConnect. A failure after the handshake counts as a dropped
            // connection for the observer.
            if (!opened.isCompleted) {
                end(null)
                opened.completeExceptionally(
                    ErrorFactory.WebSocketConnectionErrors.GenericConnect(
                        ErrorFactory.Action.INIT, t.message ?: "Cannot open socket", t
                    )
                )
                return
            }
            onDropped(
                ErrorFactory.WebSocketConnectionErrors.WebSocketConnectionLost(
                    ErrorFactory.Action.NONE, t.message ?: "Socket connection lost", t
                )
            )
        }

        private fun onResponse(id: String, message: JsonObject) {
            // Removing the entry first means a second reply with the same id finds nothing and is
            // only logged.
            val request = pending.remove(id)
            if (request == null) {
                HMSLogger.w(TAG, "onResponse: no pending request with id=$id")
                return
            }
            // An error that is not an object, such as JSON null, counts as no error, and the
            // result is used instead.
            val error = message.get("error")?.takeIf { it.isJsonObject }
            if (error != null) {
                val rpcError = GsonUtils.gson.fromJson(error, JsonRpcError::class.java)
                request.deferred.completeExceptionally(
                    ErrorFactory.WebsocketMethodErrors.ServerErrors(
                        rpcError.code,
                        request.method.toErrorAction(),
                        rpcError.message
                    )
                )
            } else {
                // A missing result completes with JsonNull, which endRoom, for example, reads as
                // false.
                request.deferred.complete(message.get("result") ?: JsonNull.INSTANCE)
            }
        }

        /**
         * The server side went away: pending requests fail and the observer hears of it once.
         */
        private fun onDropped(error: HMSException) {
            if (ended.get()) return
            // The failure is stored before end closes the channel, so the consumer finds it once
            // its loop finishes.
            failure = error
            end(error)
        }

        /**
         * Ends the session once. A null error means it was closed on purpose: queued messages are
         * dropped and the observer is not told.
         */
        fun end(error: HMSException?) {
            if (!ended.compareAndSet(false, true)) return
            isOpen = false
            // Pending requests fail even on a deliberate close, so no suspended caller of request
            // is left waiting.
            val reason = error ?: ErrorFactory.WebSocketConnectionErrors.WebSocketConnectionLost(
                ErrorFactory.Action.NONE, "Socket closed"
            )
            pending.values.forEach { it.deferred.completeExceptionally(reason) }
            pending.clear()
            if (error == null) {
                // The consumer is cancelled before the channel closes, so on a deliberate close it
                // neither drains the queue nor reports a failure.
                consumer.cancel()
            }
            // On a dropped connection, closing the channel lets the consumer finish the messages
            // already queued and then report the failure.
            incoming.close()
        }
    }

    /**
     * Replaced by each open and cleared by close. Readers copy it once, so each call acts on a
     * single Session.
     */
    @Volatile
    private var session: Session? = null

    override suspend fun open(url: String) {
        // A socket left from an earlier open is closed first.
        session?.let { closeSession(it) }

        // The session is published before the socket is built. A request made during the handshake
        // therefore sees it, but fails because isOpen is still false.
        val newSession = Session()
        session = newSession
        // Only the part before '?' is logged, which keeps the query string out of the logs.
        HMSLogger.d(TAG, "open: ${url.substringBefore('?')}")
        newSession.webSocket = try {
            OkHttpFactory.makeWebSocket(url, newSession)
        } catch (e: IllegalArgumentException) {
            newSession.end(null)
            session = null
            throw ErrorFactory.WebSocketConnectionErrors.GenericConnect(
                ErrorFactory.Action.INIT, "Invalid signal endpoint `${url.substringBefore('?')}`", e
            )
        }
        try {
            // A failed handshake rethrows here the GenericConnect that onFailure put into opened.
            newSession.opened.await()
        } catch (e: CancellationException) {
            closeSession(newSession)
            throw e
        }
    }

    override suspend fun close() {
        session?.let { closeSession(it) }
        session = null
    }

    private fun closeSession(session: Session) {
        HMSLogger.d(TAG, "close")
        session.end(null)
        // The socket is closed after end, so the onClosing and onClosed callbacks this triggers
        // find the session already ended and report nothing.
        session.webSocket.close(cNormalClosureCode, "closed by client")
    }

    /**
     * False when there is no session, while the handshake is still running, and after the session
     * has ended.
     */
    override fun isConnected(): Boolean = session?.isOpen == true

    /**
     * Sends a request and suspends until its reply. A JSON-RPC error is thrown as ServerErrors.
     */
    private suspend fun request(method: HMSSignalMethod, params: HMSParams): JsonElement {
        val current = session
        if (current == null || !current.isOpen) {
            throw ErrorFactory.GenericErrors.NotConnected(
                method.toErrorAction(), "Cannot send $method, the signal socket is not open"
            )
        }

        // The reply is matched back to this request through this id in onResponse.
        val id = IdHelper.makeCallSignalId()
        val request = PendingRequest(method, CompletableDeferred())
        // The request is registered before sending, so a fast reply arriving on the socket thread
        // finds its entry.
        current.pending[id] = request
        try {
            // Checked after registering, so a socket ending in between fails the request either way.
            if (!current.isOpen) {
                throw ErrorFactory.WebSocketConnectionErrors.WebSocketConnectionLost(
                    method.toErrorAction(), "Cannot send $method, the signal socket closed"
                )
            }
            val text = JsonRpcRequest(id, method, params).toJson()
            HMSLogger.v(TAG, "request: $text")
            // OkHttp's send returns false when it will not enqueue the message, for example while
            // the socket is closing.
            if (!current.webSocket.send(text)) {
                throw ErrorFactory.WebSocketConnectionErrors.WebSocketConnectionLost(
                    method.toErrorAction(), "Cannot send $method, the signal socket closed"
                )
            }
            return request.deferred.await()
        } finally {
            // The finally block clears the entry after a cancellation or a send failure; after a
            // normal reply, onResponse has already removed it.
            current.pending.remove(id)
        }
    }

    /**
     * Sends a JSON-RPC notification; nothing is awaited.
     */
    private fun notify(method: HMSSignalMethod, params: HMSParams) {
        val current = session
        if (current == null || !current.isOpen) {
            HMSLogger.w(TAG, "notify: dropping $method, the signal socket is not open")
            return
        }
        // No id is passed here, unlike in request, so nothing is registered for a reply.
        val text = JsonRpcRequest(method, params).toJson()
        HMSLogger.v(TAG, "notify: $text")
        if (!current.webSocket.send(text)) {
            HMSLogger.w(TAG, "notify: could not send $method")
        }
    }

    private suspend fun dispatch(message: JsonObject) {
        try {
            // Any exception from reading the method or decoding the params is caught below, and
            // that message is skipped.
            val method = HMSSignalMethod.from(message.get("method").asString)
            // Missing params are passed on as an empty object rather than null.
            val params = message.get("params") ?: JsonObject()
            when (method) {
                HMSSignalMethod.OFFER -> {
                    val offer = HMSParams.fromReceivedParams(method, params) as HMSParams.Offer
                    observer.onOffer(offer.toSDP())
                }
                HMSSignalMethod.TRICKLE -> {
                    val trickle = HMSParams.fromReceivedParams(method, params) as HMSParams.Trickle
                    observer.onTrickle(trickle.toTrickle())
                }
                HMSSignalMethod.SERVER_ERROR -> {
                    val error = HMSParams.fromReceivedParams(method, params) as HMSParams.OnError
                    observer.onServerError(
                        ErrorFactory.WebsocketMethodErrors.ServerErrors(
                            error.code, method.toErrorAction(), error.message
                        )
                    )
                }
                else -> observer.onNotification(message)
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that end's cancel of the consumer actually stops the
            // loop.
            throw e
        } catch (e: Exception) {
            // One bad message must not stop the delivery of the ones after it.
            HMSLogger.e(TAG, "dispatch: failed to handle $message", e)
        }
    }

    override fun answer(answer: HMSSessionDescription) {
        notify(HMSSignalMethod.ANSWER, HMSParams.Answer(answer))
    }

    override fun trickle(trickle: HMSTrickle) {
        notify(HMSSignalMethod.TRICKLE, HMSParams.Trickle.from(trickle))
    }

    override fun trackUpdate(tracks: List<HMSNotifications.Track>) {
        // The tracks are keyed by trackId; for duplicate ids, associateBy keeps the last track.
        notify(HMSSignalMethod.TRACK_UPDATE, HMSParams.TrackUpdate(HashMap(tracks.associateBy { it.trackId })))
    }

    override fun event(event: AnalyticsEvent) {
        notify(HMSSignalMethod.ANALYTICS, HMSParams.Event.from(event))
    }

    override suspend fun join(userName: String, data: String, offer: HMSSessionDescription): HMSSessionDescription {
        val result = request(HMSSignalMethod.JOIN, HMSParams.Join(userName, data, offer))
        // The result object is bound directly to HMSSessionDescription.
        return GsonUtils.gson.fromJson(result, HMSSessionDescription::class.java)
    }

    override suspend fun offer(
        offer: HMSSessionDescription,
        metaData: List<HMSNotifications.Track>
    ): HMSSessionDescription {
        val result = request(
            HMSSignalMethod.OFFER,
            HMSParams.SendOffer(offer, HashMap(metaData.associateBy { it.trackId }))
        )
        return GsonUtils.gson.fromJson(result, HMSSessionDescription::class.java)
    }

    override suspend fun changeTrackState(track: HMSTrack, peerId: String, mute: Boolean) {
        request(
            HMSSignalMethod.TRACK_UPDATE_REQUEST,
            HMSParams.TrackUpdateRequest(peerId, track.trackId, track.stream.id, mute)
        )
    }

    override suspend fun endRoom(reason: String, lock: Boolean): Boolean {
        val result = request(HMSSignalMethod.END_ROOM, HMSParams.EndRoomRequest(lock, reason))
        // Only a primitive result is read as a boolean; JsonNull or any object gives false.
        return result.isJsonPrimitive && result.asBoolean
    }

    override suspend fun removePeer(peerId: String, reason: String) {
        request(HMSSignalMethod.PEER_LEAVE_REQUEST, HMSParams.RemovePeerRequest(peerId, reason))
    }

    override suspend fun changeName(name: String) {
        // Name and data are updated through the same method, with the field not being changed sent
        // as null.
        request(HMSSignalMethod.PEER_UPDATE, HMSParams.PeerMetadataUpdate(name = name, data = null))
    }

    override suspend fun changeMetadata(metadata: String) {
        request(HMSSignalMethod.PEER_UPDATE, HMSParams.PeerMetadataUpdate(name = null, data = metadata))
    }

    /**
     * The server takes the requester from the socket, so requestedBy is not sent, and
     * requested_for stays unset: the request targets every peer matching type, source and roles.
     */
    override suspend fun changeTrackState(
        mute: Boolean,
        type: HMSTrackType?,
        source: String?,
        roles: List<String>?,
        requestedBy: String
    ) {
        HMSLogger.d(TAG, "changeTrackState: mute=$mute type=$type source=$source roles=$roles requestedBy=$requestedBy")
        request(
            HMSSignalMethod.CHANGE_TRACK_MUTE_STATE_REQUEST,
            HMSParams.TrackUpdateAllRequest(
                requestedForPeerId = null,
                roles = roles,
                type = type,
                source = source,
                mute = mute
            )
        )
    }

    override suspend fun startRtmpOrRecording(config: HMSRecordingConfig) {
        request(
            HMSSignalMethod.RTMP_START,
            HMSParams.RtmpStart(config.meetingUrl, config.rtmpUrls, config.record)
        )
    }

    override suspend fun startHLSStreaming(config: HMSHLSConfig) {
        request(
            HMSSignalMethod.HLS_START,
            HMSParams.HLSStart(config.meetingURLVariants, config.hmsHlsRecordingConfig)
        )
    }

    override suspend fun stopHLSStreaming(config: HMSHLSConfig?) {
        request(HMSSignalMethod.HLS_STOP, HMSParams.HLSStop(config?.meetingURLVariants))
    }

    override suspend fun stopRtmpAndRecording() {
        request(HMSSignalMethod.RTMP_STOP, HMSParams.RtmpStop())
    }

    override suspend fun roleChangeRequest(forPeerId: String, force: Boolean, toRole: String) {
        request(HMSSignalMethod.ROLE_CHANGE_REQUEST, HMSParams.RoleChangeRequest(forPeerId, force, toRole))
    }

    override suspend fun roleChangeAccept(token: String, forRole: String) {
        request(HMSSignalMethod.ROLE_CHANGE, HMSParams.RoleChangeAccept(token, forRole))
    }

    override suspend fun leave() {
        // Leave is a request, so it suspends until the server acknowledges it or the session ends.
        request(HMSSignalMethod.LEAVE, HMSParams.Leave("1.0"))
    }

    override suspend fun sendMessage(params: HMSParams) {
        // The caller builds the broadcast params, and they are sent as they are.
        request(HMSSignalMethod.BROADCAST, params)
    }
}
