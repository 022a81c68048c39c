// Stand-in for the room server (init service, token service as the sign-in stand-in, and the
// JSON-RPC signalling server), which cannot be had here. This file: the HTTP endpoints (/token,
// /init), the WebSocket server, and main. Binds 127.0.0.1 only.
package roomserver

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.java_websocket.WebSocket
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.WebSocketServer

private const val HOST = "127.0.0.1"

/**
 * The room server: `GET /token?room=&user=&role=` mints a token, `GET /init` (Authorization:
 * Bearer token) gives the signalling endpoint, and the WebSocket carries JSON-RPC 2.0.
 * Port 0 picks a free port; read [httpPort] / [wsPort] after [start].
 */
class RoomServer(
    private val requestedHttpPort: Int = 8080,
    private val requestedWsPort: Int = if (requestedHttpPort == 0) 0 else requestedHttpPort + 1,
    rolesFile: File = File("stubs/roomserver/roles.json"),
    graceMs: Long = 10_000,
    speakersMs: Long = 1_000,
    secret: String = "room-server-stand-in",
) {
    /** Role name to role object, as in the roles file. */
    val roles: Map<String, JsonObject> = loadRoles(rolesFile)
    private val tokens = Tokens(secret)
    private val rooms = Rooms(roles, { "http://$HOST:$httpPort" }, graceMs, speakersMs)
    private var http: HttpServer? = null
    private var ws: Signalling? = null

    val httpPort: Int get() = http?.address?.port ?: error("not started")
    val wsPort: Int get() = ws?.port ?: error("not started")
    val initEndpoint: String get() = "http://$HOST:$httpPort/init"
    val tokenUrl: String get() = "http://$HOST:$httpPort/token"

    fun start() {
        val signalling = Signalling(InetSocketAddress(HOST, requestedWsPort)).apply { isReuseAddr = true }
        signalling.start()
        if (!signalling.started.await(10, TimeUnit.SECONDS)) error("WebSocket server did not start")
        signalling.startError?.let { throw it }
        ws = signalling
        http = HttpServer.create(InetSocketAddress(HOST, requestedHttpPort), 0).apply {
            createContext("/token") { handle(it) { token(it) } }
            createContext("/init") { handle(it) { init(it) } }
            start()
        }
    }

    fun stop() {
        http?.stop(0)
        ws?.stop(1000)
        rooms.close()
    }

    /** The same token `GET /token` gives. */
    fun token(room: String, user: String, role: String): String = tokens.mint(room, user, role)

    /** Test hook: cuts the peer's socket without a close handshake, as a lost network does. */
    fun drop(peerId: String) =
        ws?.connections?.filter { it.getAttachment<Peer?>()?.id == peerId }?.forEach { it.closeConnection(1006, "dropped") }

    /** The last analytics events the peer sent over the socket. */
    fun analyticsEvents(peerId: String): List<JsonObject> = rooms.analyticsEvents(peerId)

    private fun token(exchange: HttpExchange): Pair<Int, JsonObject> {
        val query = query(exchange.requestURI.rawQuery)
        val room = query["room"]?.takeIf { it.isNotBlank() } ?: return badRequest("room missing")
        val user = query["user"]?.takeIf { it.isNotBlank() } ?: return badRequest("user missing")
        val role = query["role"]?.takeIf { it.isNotBlank() } ?: return badRequest("role missing")
        if (role !in roles) return badRequest("unknown role: $role")
        return 200 to obj("token" to tokens.mint(room, user, role))
    }

    private fun init(exchange: HttpExchange): Pair<Int, JsonObject> {
        val header = exchange.requestHeaders.getFirst("Authorization") ?: ""
        if (!header.startsWith("Bearer ")) return 401 to obj("code" to 401, "message" to "Authorization: Bearer token missing")
        try {
            tokens.verify(header.removePrefix("Bearer ").trim())
        } catch (e: TokenError) {
            return 401 to obj("code" to 401, "message" to e.message)
        }
        return 200 to obj(
            "endpoint" to "ws://$HOST:$wsPort/",
            "rtcConfig" to obj("iceServers" to listOf(obj("urls" to listOf("stun:$HOST:$httpPort")))),
        )
    }

    private fun badRequest(message: String) = 400 to obj("code" to 400, "message" to message)

    private fun handle(exchange: HttpExchange, body: (HttpExchange) -> Pair<Int, JsonObject>) {
        val (status, json) = try {
            body(exchange)
        } catch (e: Exception) {
            500 to obj("code" to 500, "message" to e.toString())
        }
        val bytes = json.toString().toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.set("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private inner class Signalling(address: InetSocketAddress) : WebSocketServer(address) {
        val started = CountDownLatch(1)
        @Volatile var startError: Exception? = null

        override fun onStart() = started.countDown()

        override fun onOpen(conn: WebSocket, handshake: ClientHandshake) {
            val query = query(handshake.resourceDescriptor.substringAfter('?', ""))
            val claims = try {
                tokens.verify(query["token"])
            } catch (e: TokenError) {
                conn.close(4001, e.message)
                return
            }
            if (claims.role !in roles) return conn.close(4001, "unknown role: ${claims.role}")
            val peerId = query["peer"]?.takeIf { it.isNotBlank() } ?: return conn.close(4000, "peer missing")
            rooms.open(conn, peerId, claims)
        }

        override fun onClose(conn: WebSocket, code: Int, reason: String?, remote: Boolean) = rooms.closed(conn)

        override fun onMessage(conn: WebSocket, message: String) = rooms.message(conn, message)

        override fun onError(conn: WebSocket?, ex: Exception) {
            if (conn == null) {
                startError = ex
                started.countDown()
            }
        }
    }
}

private fun query(raw: String?): Map<String, String> =
    raw.orEmpty().split("&").filter { it.isNotEmpty() }.associate {
        URLDecoder.decode(it.substringBefore("="), Charsets.UTF_8) to URLDecoder.decode(it.substringAfter("=", ""), Charsets.UTF_8)
    }

private fun loadRoles(file: File): Map<String, JsonObject> {
    val json = JsonParser.parseString(file.readText()).asJsonObject
    return json.entrySet().associateTo(LinkedHashMap()) { (name, role) ->
        name to role.asJsonObject.also { if (!it.has("name")) it.addProperty("name", name) }
    }
}

/** Starts the server from system properties: port, ws.port, roles, grace.ms, speakers.ms, secret. */
fun main() {
    val port = Integer.getInteger("port", 8080)
    val server = RoomServer(
        requestedHttpPort = port,
        requestedWsPort = Integer.getInteger("ws.port", if (port == 0) 0 else port + 1),
        rolesFile = File(System.getProperty("roles", "stubs/roomserver/roles.json")),
        graceMs = java.lang.Long.getLong("grace.ms", 10_000),
        speakersMs = java.lang.Long.getLong("speakers.ms", 1_000),
        secret = System.getProperty("secret", "room-server-stand-in"),
    )
    server.start()
    Runtime.getRuntime().addShutdownHook(Thread { server.stop() })
    println("room server: init endpoint ${server.initEndpoint}")
    println("room server: tokens from ${server.tokenUrl}?room=<room>&user=<user>&role=<${server.roles.keys.joinToString("|")}>")
    System.out.flush()
    CountDownLatch(1).await()
}
