package live.hms.video.factories

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import java.util.concurrent.TimeUnit

/**
 * Helper class to build the [OkHttpClient]
 * This is has a `static` behaviour
 *
 * Sample usage:
 *
 * OkHttpFactory.client // Get the client and use internally
 * OkHttpFactory.makeWebSocket("ws://echo.websocket.org", webSocketListenerImpl) // For web socket socket connections
 */
internal object OkHttpFactory {
    /**
     * The constants below are `const`, so their values are inlined at compile time. makeClient
     * therefore sees 12 and 11 even though it runs before their declarations.
     */
    val client: OkHttpClient = makeClient()

    /**
     * These are seconds. OkHttp fails a web socket whose ping gets no pong within this interval.
     */
    private const val PING_INTERVAL = 12L
    private const val WRITE_TIMEOUT = 11L
    private const val READ_TIMEOUT = 11L
    // Timeout for initiating new connections
    private const val CONNECT_TIMEOUT: Long = 11L

    private fun makeClient(): OkHttpClient {
        return OkHttpClient.Builder()
            .retryOnConnectionFailure(true)
            .pingInterval(PING_INTERVAL, TimeUnit.SECONDS)
            .followRedirects(true)
            .followSslRedirects(true)
            .connectTimeout(CONNECT_TIMEOUT, TimeUnit.SECONDS)
            .writeTimeout(WRITE_TIMEOUT, TimeUnit.SECONDS)
            .readTimeout(READ_TIMEOUT, TimeUnit.SECONDS)
            .build()
    }

    fun makeWebSocket(
        uri: String, listener: WebSocketListener
    ): WebSocket {
        val request: Request = Request.Builder().url(uri).build()
        return client.newWebSocket(request, listener)
    }
}
