// Stand-in for the room server (init service, token service as the sign-in stand-in, and the
// JSON-RPC signalling server), which cannot be had here. This file: the rooms, their peers, roles
// and tracks, and the JSON-RPC methods that act on them.
package roomserver

import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import com.google.gson.annotations.SerializedName
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import org.java_websocket.WebSocket

/**
 * Keeps rooms and peers in memory and serves them over WebSocket JSON-RPC. open() attaches a Peer
 * to its connection, message() parses and dispatches to handle(), and closed() either drops a peer
 * that never joined or starts a grace timer before removing a joined one. Handlers queue
 * notifications in the outbox, which flush() sends after the reply; a failing handler clears the
 * queue first, so its notifications are never sent. On the subscribe side, each peer's slots and
 * offer flags allow at most one unanswered offer at a time. If more changes arrive meanwhile, the
 * offer is marked stale and a new one is sent once the answer comes.
 */
internal val gson = GsonBuilder().serializeNulls().disableHtmlEscaping().create()

/** A JSON object from pairs; values go through Gson (maps, lists, JsonElements, data objects). */
internal fun obj(vararg pairs: Pair<String, Any?>): JsonObject = gson.toJsonTree(linkedMapOf(*pairs)).asJsonObject

private fun JsonObject.str(key: String): String? = get(key)?.takeIf { it.isJsonPrimitive }?.asString
private fun JsonObject.bool(key: String): Boolean? = get(key)?.takeIf { it.isJsonPrimitive }?.asBoolean
private fun JsonObject.obj(key: String): JsonObject? = get(key)?.takeIf { it.isJsonObject }?.asJsonObject
private fun JsonObject.strings(key: String): List<String>? =
    get(key)?.takeIf { it.isJsonArray }?.asJsonArray?.map { it.asString }

class RpcError(val code: Int, message: String) : Exception(message)

private fun fail(message: String, code: Int = 400): Nothing = throw RpcError(code, message)

class Track(
    @SerializedName("mute") var mute: Boolean,
    @SerializedName("type") val type: String,
    @SerializedName("source") var source: String,
    @SerializedName("description") var description: String,
    @SerializedName("track_id") val trackId: String,
    @SerializedName("stream_id") val streamId: String,
) {
    fun sameAs(o: Track) = mute == o.mute && source == o.source && description == o.description

    companion object {
        fun from(key: String, o: JsonObject) = Track(
            o.bool("mute") ?: false, o.str("type") ?: "audio", o.str("source") ?: "regular",
            o.str("description") ?: "", o.str("track_id") ?: key, o.str("stream_id") ?: "",
        )
    }
}

class Peer(val id: String, val room: Room, val userId: String, var role: String) {
    var conn: WebSocket? = null
    /** The connection the peer joined on; a join on another one is a re-join after reconnecting. */
    var joinedOn: WebSocket? = null
    var joined = false
    var joinOrder = 0L
    var name = ""
    var data = ""
    val tracks = LinkedHashMap<String, Track>()
    var pendingRoleChange: Pair<String, String>? = null // token to role
    var graceTask: ScheduledFuture<*>? = null

    // The subscribe side: the sections of the offers sent to this peer, and their state.
    val slots = mutableListOf<Slot>()
    var offerVersion = 0L
    var offerUnanswered = false
    var offerStale = false

    fun info() = obj("name" to name, "data" to data, "user_id" to userId)
    fun brief() = obj("peer_id" to id, "info" to info())
    fun full() = obj("peer_id" to id, "role" to role, "info" to info(), "tracks" to tracks)
    fun resetSubscribe() { slots.clear(); offerUnanswered = false; offerStale = false }
}

class Room(val id: String) {
    val peers = LinkedHashMap<String, Peer>()
    var sessionId = UUID.randomUUID().toString()
    var startedAt = 0L
    var locked = false
    var rtmpOn = false; var rtmpStartedAt: Long? = null; var rtmpStoppedAt: Long? = null
    var recordOn = false; var recordStartedAt: Long? = null; var recordStoppedAt: Long? = null
    val hls = mutableListOf<JsonObject>()
    var hlsCount = 0
    var speakersSent = false

    fun joined() = peers.values.filter { it.joined }
}

/**
 * All rooms and the signalling methods. Every entry point takes [lock]; notifications are queued
 * while handling and sent after the reply, in order.
 */
class Rooms(
    private val roles: Map<String, JsonObject>,
    private val hlsBase: () -> String,
    private val graceMs: Long,
    speakersMs: Long,
) {
    private val lock = Any()
    private val rooms = HashMap<String, Room>()
    private val outbox = mutableListOf<Pair<Peer, String>>()
    private val analytics = HashMap<String, ArrayDeque<JsonObject>>()
    private var joinCounter = 0L
    private var answerVersion = 0L
    private val timers = Executors.newSingleThreadScheduledExecutor { r -> Thread(r, "roomserver-timers").apply { isDaemon = true } }

    init {
        timers.scheduleAtFixedRate({ synchronized(lock) { runCatching { sendSpeakers() }; flush() } }, speakersMs, speakersMs, TimeUnit.MILLISECONDS)
    }

    fun close() = timers.shutdownNow()

    /** The last analytics events a peer sent (at most [ANALYTICS_KEPT]). */
    fun analyticsEvents(peerId: String): List<JsonObject> = synchronized(lock) { analytics[peerId]?.toList() ?: emptyList() }

    // ---- connections ------------------------------------------------------------------------

    fun open(conn: WebSocket, peerId: String, claims: Claims) = synchronized(lock) {
        val room = rooms.getOrPut(claims.roomId) { Room(claims.roomId) }
        val peer = room.peers[peerId]?.also { old ->
            old.graceTask?.cancel(false)
            old.graceTask = null
            old.conn?.takeIf { it !== conn }?.let { it.setAttachment<Peer?>(null); it.close(1000, "replaced by a new connection") }
        } ?: Peer(peerId, room, claims.userId, claims.role).also { room.peers[peerId] = it }
        peer.conn = conn
        conn.setAttachment(peer)
        notify(peer, "on-policy-change", policy(peer))
        flush()
    }

    fun closed(conn: WebSocket) = synchronized(lock) {
        val peer = conn.getAttachment<Peer?>() ?: return@synchronized
        if (peer.conn !== conn) return@synchronized
        peer.conn = null
        if (!peer.joined) {
            peer.room.peers.remove(peer.id)
            return@synchronized
        }
        // Kept for a while so the client can reconnect and join again as the same peer.
        peer.graceTask = timers.schedule({
            synchronized(lock) {
                if (peer.conn == null && peer.joined && peer.room.peers[peer.id] === peer) {
                    removePeer(peer)
                    flush()
                }
            }
        }, graceMs, TimeUnit.MILLISECONDS)
    }

    fun message(conn: WebSocket, text: String) = synchronized(lock) {
        val peer = conn.getAttachment<Peer?>() ?: return@synchronized
        val msg = try {
            JsonParser.parseString(text).asJsonObject
        } catch (e: Exception) {
            send(conn, obj("jsonrpc" to "2.0", "id" to null, "error" to obj("code" to -32700, "message" to "parse error")))
            return@synchronized
        }
        val id = msg.get("id")?.takeUnless { it.isJsonNull }
        val method = msg.str("method") ?: ""
        val params = msg.obj("params") ?: JsonObject()
        try {
            val result = handle(peer, conn, method, params)
            if (id != null) send(conn, obj("jsonrpc" to "2.0", "id" to id, "result" to result))
        } catch (e: Exception) {
            outbox.clear()
            val error = e as? RpcError ?: RpcError(-32602, "invalid params for $method: $e")
            if (id != null) send(conn, obj("jsonrpc" to "2.0", "id" to id, "error" to obj("code" to error.code, "message" to error.message)))
        }
        flush()
    }

    // ---- methods ----------------------------------------------------------------------------

    private fun handle(peer: Peer, conn: WebSocket, method: String, p: JsonObject): JsonElement {
        val room = peer.room
        if (!peer.joined && method !in setOf("join", "analytics", "trickle", "answer", "leave")) fail("$method before join")
        return when (method) {
            "join" -> join(peer, conn, p)
            "offer" -> publish(peer, p)
            "answer" -> {
                if (peer.joined) {
                    peer.offerUnanswered = false
                    if (peer.offerStale) { peer.offerStale = false; offerTo(peer) }
                }
                JsonObject()
            }
            "trickle" -> JsonObject()
            "track-update" -> {
                val changed = LinkedHashMap<String, Track>()
                p.obj("tracks")?.entrySet()?.forEach { (key, value) ->
                    val track = peer.tracks[key] ?: return@forEach
                    val update = Track.from(key, value.asJsonObject)
                    if (!track.sameAs(update)) {
                        track.mute = update.mute; track.description = update.description; track.source = update.source
                        changed[key] = track
                    }
                }
                if (changed.isNotEmpty()) toOthers(peer, "on-track-update", obj("tracks" to changed, "peer" to peer.brief()))
                JsonObject()
            }
            "peer-update" -> {
                p.str("name")?.let { peer.name = it }
                p.str("data")?.let { peer.data = it }
                toOthers(peer, "on-peer-update", peer.full())
                JsonObject()
            }
            "broadcast" -> broadcast(peer, p)
            "role-change-request" -> {
                val force = p.bool("force") ?: false
                need(peer, if (force) "changeRoleForce" else "changeRole")
                val target = joinedPeer(room, p.str("requested_for"))
                val role = p.str("role")?.takeIf { it in roles } ?: fail("unknown role: ${p.str("role")}")
                if (force || target === peer) {
                    changeRole(target, role)
                } else {
                    val token = UUID.randomUUID().toString()
                    target.pendingRoleChange = token to role
                    notify(target, "on-role-change-request", obj("requested_by" to peer.id, "role" to role, "token" to token))
                }
                JsonObject()
            }
            "role-change" -> {
                val pending = peer.pendingRoleChange
                if (pending == null || pending.first != p.str("token") || pending.second != p.str("role")) {
                    fail("no pending role change request matches")
                }
                changeRole(peer, pending.second)
                JsonObject()
            }
            "track-update-request" -> {
                val mute = p.bool("mute") ?: fail("mute missing", -32602)
                need(peer, if (mute) "mute" else "unmute")
                val target = joinedPeer(room, p.str("requested_for"))
                notify(target, "on-track-update-request", obj(
                    "requested_by" to peer.id, "track_id" to p.str("track_id"), "stream_id" to p.str("stream_id"), "mute" to mute,
                ))
                JsonObject()
            }
            "change-track-mute-state-request" -> {
                val mute = p.bool("value") ?: fail("value missing", -32602)
                need(peer, if (mute) "mute" else "unmute")
                val roleNames = p.strings("roles")
                val targets = room.joined().filter { it !== peer && (roleNames.isNullOrEmpty() || it.role in roleNames) }
                val params = obj(
                    "requested_by" to peer.id, "roles" to p.get("roles"), "type" to p.get("type"),
                    "source" to p.get("source"), "value" to mute,
                )
                targets.forEach { notify(it, "on-change-track-mute-state-request", params) }
                JsonObject()
            }
            "peer-leave-request" -> {
                need(peer, "removeOthers")
                val target = joinedPeer(room, p.str("requested_for"))
                notify(target, "on-peer-leave-request", obj(
                    "reason" to (p.str("reason") ?: ""), "requested_by" to peer.id, "timeout" to 0, "room_end" to false,
                ))
                removePeer(target)
                JsonObject()
            }
            "end-room" -> {
                need(peer, "endRoom")
                val params = obj("reason" to (p.str("reason") ?: ""), "requested_by" to peer.id, "timeout" to 0, "room_end" to true)
                room.joined().filter { it !== peer }.forEach { notify(it, "on-peer-leave-request", params) }
                endRoom(room, p.bool("lock") ?: false)
                JsonPrimitive(true)
            }
            "rtmp-start" -> rtmpStart(peer, p)
            "rtmp-stop" -> rtmpStop(peer)
            "hls-start" -> hlsStart(peer, p)
            "hls-stop" -> hlsStop(peer, p)
            "leave" -> {
                if (peer.joined) removePeer(peer)
                JsonObject()
            }
            "analytics" -> {
                val events = analytics.getOrPut(peer.id) { ArrayDeque() }
                events.addLast(p)
                while (events.size > ANALYTICS_KEPT) events.removeFirst()
                JsonObject()
            }
            else -> fail("method not found: $method", -32601)
        }
    }

    private fun join(peer: Peer, conn: WebSocket, p: JsonObject): JsonElement {
        val room = peer.room
        if (peer.joined && peer.joinedOn === conn) fail("already joined")
        if (room.locked) fail("room ${room.id} is locked", 403)
        val offer = p.obj("offer")?.str("sdp") ?: fail("offer missing", -32602)
        val rejoin = peer.joined
        if (room.startedAt == 0L) room.startedAt = System.currentTimeMillis()
        peer.name = p.str("name") ?: ""
        peer.data = p.str("data") ?: ""
        peer.joined = true
        peer.joinedOn = conn
        notify(peer, "on-policy-change", policy(peer))
        notify(peer, "peer-list", peerList(peer))
        if (rejoin) {
            // Reconnected: the others never saw it leave; its subscribe side starts over on this socket.
            peer.offerUnanswered = false
            peer.offerStale = false
            if (peer.slots.isNotEmpty()) offerTo(peer, always = true)
        } else {
            peer.joinOrder = ++joinCounter
            toOthers(peer, "on-peer-join", obj("peer_id" to peer.id, "role" to peer.role, "info" to peer.info()))
            roomState(room)
        }
        offersToSubscribers(room)
        return answer(offer)
    }

    private fun publish(peer: Peer, p: JsonObject): JsonElement {
        val offer = p.obj("desc")?.str("sdp") ?: fail("desc missing", -32602)
        val sent = Sdp.sentTrackIds(offer)
        val tracks = LinkedHashMap<String, Track>()
        p.obj("tracks")?.entrySet()?.forEach { (key, value) ->
            if (!value.isJsonObject) return@forEach
            val track = Track.from(key, value.asJsonObject)
            if (track.trackId in sent) tracks[track.trackId] = track
        }
        val added = tracks.filterKeys { it !in peer.tracks }
        val changed = tracks.filter { (id, t) -> peer.tracks[id]?.sameAs(t) == false }
        peer.tracks.clear()
        peer.tracks.putAll(tracks)
        if (added.isNotEmpty()) toOthers(peer, "on-track-add", obj("tracks" to added, "peer" to peer.brief()))
        if (changed.isNotEmpty()) toOthers(peer, "on-track-update", obj("tracks" to changed, "peer" to peer.brief()))
        offersToSubscribers(peer.room)
        return answer(offer)
    }

    private fun broadcast(peer: Peer, p: JsonObject): JsonElement {
        val room = peer.room
        val timestamp = System.currentTimeMillis()
        val target = p.str("peer_id")?.let { joinedPeer(room, it) }
        val roleNames = p.strings("roles")?.takeIf { it.isNotEmpty() }
        val recipients = when {
            target != null -> listOf(target)
            roleNames != null -> room.joined().filter { it.role in roleNames }
            else -> room.joined()
        }.filter { it !== peer }
        val params = obj(
            "peer" to peer.brief(), "private" to (target != null), "roles" to (if (target != null) null else roleNames),
            "timestamp" to timestamp, "info" to (p.obj("info") ?: fail("info missing", -32602)),
        )
        recipients.forEach { notify(it, "on-broadcast", params) }
        return obj("timestamp" to timestamp)
    }

    private fun rtmpStart(peer: Peer, p: JsonObject): JsonElement {
        val room = peer.room
        val urls = p.strings("rtmp_urls") ?: emptyList()
        val record = p.bool("record") ?: false
        if (urls.isEmpty() && !record) fail("neither rtmp_urls nor record given")
        if (urls.isNotEmpty()) need(peer, "streaming")
        if (record) need(peer, "recording")
        val now = System.currentTimeMillis()
        // Starting only sets the room's flags and start time and notifies the joined peers.
        // Nothing here sends media to the given URLs or records anything.
        if (urls.isNotEmpty()) {
            room.rtmpOn = true; room.rtmpStartedAt = now
            toAll(room, "on-rtmp-start", obj("started_at" to now))
        }
        if (record) {
            room.recordOn = true; room.recordStartedAt = now
            toAll(room, "on-record-start", obj("type" to "Browser", "started_at" to now))
        }
        return JsonObject()
    }

    private fun rtmpStop(peer: Peer): JsonElement {
        val room = peer.room
        if (!room.rtmpOn && !room.recordOn) fail("neither streaming nor recording is running")
        if (room.rtmpOn) need(peer, "streaming")
        if (room.recordOn) need(peer, "recording")
        val now = System.currentTimeMillis()
        if (room.rtmpOn) {
            room.rtmpOn = false; room.rtmpStoppedAt = now
            toAll(room, "on-rtmp-stop", obj("stopped_at" to now))
        }
        if (room.recordOn) {
            room.recordOn = false; room.recordStoppedAt = now
            toAll(room, "on-record-stop", obj("type" to "Browser", "stopped_at" to now))
        }
        return JsonObject()
    }

    private fun hlsStart(peer: Peer, p: JsonObject): JsonElement {
        need(peer, "streaming")
        val room = peer.room
        val asked = p.get("variants")?.takeIf { it.isJsonArray }?.asJsonArray?.map { it.asJsonObject }
        if (asked.isNullOrEmpty()) fail("variants missing", -32602)
        val now = System.currentTimeMillis()
        val started = asked.map { v ->
            obj(
                "url" to "${hlsBase()}/hls/${room.id}/${++room.hlsCount}/index.m3u8",
                "meeting_url" to v.str("meeting_url"), "metadata" to (v.str("metadata") ?: ""), "started_at" to now,
            )
        }
        room.hls.addAll(started)
        toAll(room, "on-hls-start", obj("variants" to started))
        return JsonObject()
    }

    private fun hlsStop(peer: Peer, p: JsonObject): JsonElement {
        need(peer, "streaming")
        val room = peer.room
        if (room.hls.isEmpty()) fail("HLS is not running")
        val asked = p.get("variants")?.takeIf { it.isJsonArray }?.asJsonArray?.map { it.asJsonObject }
        val stopped = if (asked.isNullOrEmpty()) room.hls.toList() else {
            val urls = asked.map { it.str("meeting_url") }
            room.hls.filter { it.str("meeting_url") in urls }.ifEmpty { fail("no running HLS variant matches") }
        }
        room.hls.removeAll(stopped)
        toAll(room, "on-hls-stop", obj("variants" to if (room.hls.isEmpty()) null else stopped))
        return JsonObject()
    }

    // ---- room changes -----------------------------------------------------------------------

    private fun changeRole(peer: Peer, role: String) {
        peer.role = role
        peer.pendingRoleChange = null
        notify(peer, "on-policy-change", policy(peer))
        toOthers(peer, "on-peer-update", peer.full())
        offersToSubscribers(peer.room)
    }

    private fun removePeer(peer: Peer) {
        val room = peer.room
        toOthers(peer, "on-peer-leave", obj("peer_id" to peer.id, "role" to peer.role, "info" to peer.info()))
        forget(peer)
        roomState(room)
        offersToSubscribers(room)
    }

    /** Makes the peer not joined; it stays in the room only while its socket is open. */
    private fun forget(peer: Peer) {
        peer.joined = false
        peer.joinedOn = null
        peer.tracks.clear()
        peer.pendingRoleChange = null
        peer.graceTask?.cancel(false)
        peer.graceTask = null
        peer.resetSubscribe()
        if (peer.conn == null) peer.room.peers.remove(peer.id)
    }

    private fun endRoom(room: Room, lock: Boolean) {
        room.peers.values.toList().forEach { forget(it) }
        room.sessionId = UUID.randomUUID().toString()
        room.startedAt = 0L
        room.rtmpOn = false; room.rtmpStartedAt = null; room.rtmpStoppedAt = null
        room.recordOn = false; room.recordStartedAt = null; room.recordStoppedAt = null
        room.hls.clear()
        room.speakersSent = false
        room.locked = room.locked || lock
    }

    // ---- subscribe offers -------------------------------------------------------------------

    private fun offersToSubscribers(room: Room) = room.joined().forEach { offerTo(it) }

    /**
     * Brings the subscriber's sections up to date with the tracks it should receive and sends an
     * offer when they changed (or [always]). While an offer is unanswered it only marks it stale.
     */
    private fun offerTo(sub: Peer, always: Boolean = false) {
        if (!sub.joined) return
        if (sub.offerUnanswered) { sub.offerStale = true; return }
        val subscribed = roles[sub.role]?.obj("subscribeParams")?.strings("subscribeToRoles") ?: emptyList()
        val wanted = LinkedHashMap<String, Track>()
        sub.room.joined().filter { it !== sub && it.role in subscribed }.forEach { wanted.putAll(it.tracks) }
        var changed = false
        for (slot in sub.slots) {
            if (slot.trackId != null && slot.trackId !in wanted) {
                slot.trackId = null; slot.streamId = null; changed = true
            }
        }
        val present = sub.slots.mapNotNull { it.trackId }.toSet()
        for (track in wanted.values) {
            if (track.trackId in present) continue
            sub.slots.add(Slot(if (track.type == "audio") "audio" else "video", track.trackId, track.streamId))
            changed = true
        }
        if (!changed && !always) return
        sub.offerUnanswered = true
        notify(sub, "offer", obj("type" to "offer", "sdp" to Sdp.subscribeOffer(sub.slots, ++sub.offerVersion)))
    }

    private fun answer(offer: String) = obj("type" to "answer", "sdp" to Sdp.answer(offer, ++answerVersion))

    // ---- active speakers --------------------------------------------------------------------

    private fun sendSpeakers() {
        for (room in rooms.values) {
            // Speaker levels are invented rather than measured from audio, which a media server
            // that hears the tracks would do. Every joined peer with an unmuted "regular" audio
            // track is listed in join order. The level is 100 minus 10 per place, never below 1,
            // so the third peer gets 80 and the eleventh and later get 1.
            val speakers = room.joined().sortedBy { it.joinOrder }.mapNotNull { peer ->
                peer.tracks.values.firstOrNull { it.type == "audio" && it.source == "regular" && !it.mute }?.let { peer to it }
            }.mapIndexed { index, (peer, track) ->
                obj("peer_id" to peer.id, "track_id" to track.trackId, "level" to maxOf(1, 100 - 10 * index))
            }
            if (speakers.isEmpty() && !room.speakersSent) continue
            room.speakersSent = speakers.isNotEmpty()
            toAll(room, "active-speakers", obj("speaker-list" to speakers))
        }
    }

    // ---- views ------------------------------------------------------------------------------

    private fun policy(peer: Peer) = obj("name" to peer.role, "known_roles" to roles)

    private fun peerList(peer: Peer): JsonObject {
        val room = peer.room
        val joined = room.joined()
        return obj(
            "timestamp" to (System.currentTimeMillis() / 1000).toInt(),
            "peer_count" to joined.size,
            "peers" to joined.filter { it !== peer }.associate { it.id to it.full() },
            "room" to obj(
                "room_id" to room.id, "session_id" to room.sessionId, "name" to room.id, "started_at" to room.startedAt,
                "recording" to obj(
                    "sfu" to obj("enabled" to false, "started_at" to null),
                    "browser" to obj("enabled" to room.recordOn, "started_at" to room.recordStartedAt, "stopped_at" to room.recordStoppedAt),
                ),
                "streaming" to obj(
                    "rtmp" to obj("enabled" to room.rtmpOn, "started_at" to room.rtmpStartedAt, "stopped_at" to room.rtmpStoppedAt),
                    "hls" to obj("enabled" to room.hls.isNotEmpty(), "variants" to room.hls),
                ),
                "peer_count" to joined.size,
            ),
        )
    }

    // ---- helpers ----------------------------------------------------------------------------

    private fun need(peer: Peer, permission: String) {
        val granted = roles[peer.role]?.obj("permissions")?.bool(permission) ?: false
        if (!granted) fail("role ${peer.role} lacks the $permission permission", 401)
    }

    private fun joinedPeer(room: Room, id: String?): Peer =
        room.peers[id]?.takeIf { it.joined } ?: fail("no peer $id in room ${room.id}")

    private fun notify(peer: Peer, method: String, params: JsonObject) {
        outbox.add(peer to obj("jsonrpc" to "2.0", "method" to method, "params" to params).toString())
    }

    private fun toOthers(peer: Peer, method: String, params: JsonObject) =
        peer.room.joined().filter { it !== peer }.forEach { notify(it, method, params) }

    private fun toAll(room: Room, method: String, params: JsonObject) = room.joined().forEach { notify(it, method, params) }

    /** Tells every joined peer the room's peers and count, after they changed. */
    private fun roomState(room: Room) = room.joined().forEach { notify(it, "room-state", peerList(it)) }

    private fun flush() {
        val messages = outbox.toList()
        outbox.clear()
        for ((peer, text) in messages) peer.conn?.let { send(it, text) }
    }

    private fun send(conn: WebSocket, message: Any) {
        try {
            conn.send(message.toString())
        } catch (e: Exception) {
            // The socket went away; its close callback deals with the peer.
        }
    }

    companion object {
        const val ANALYTICS_KEPT = 100
    }
}
