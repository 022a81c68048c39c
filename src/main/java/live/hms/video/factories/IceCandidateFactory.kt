/*
 * Builds WebRTC ICE server entries: STUN entries from URLs alone, and TURN entries from URLs plus
 * credentials, each logged before creation. DEFAULT_ICE_SERVERS holds one prebuilt STUN entry.
 */
package live.hms.video.factories

import live.hms.video.utils.HMSLogger
import org.webrtc.PeerConnection

internal object IceCandidateFactory {
    private const val TAG = "IceCandidateFactory"

    /**
     * Default ice servers: a single public STUN server
     */
    val DEFAULT_ICE_SERVERS = listOf(makeStunServer(listOf("stun:stun.stunprotocol.org:3478")))

    fun makeStunServer(urls: List<String>) : PeerConnection.IceServer {
        HMSLogger.d(TAG, "Building stun server with urls=$urls")

        return PeerConnection.IceServer.builder(urls).createIceServer()
    }

    /**
     * Username and password are set on the same builder before createIceServer, and only the URLs
     * are logged.
     */
    fun makeTurnServer(urls: List<String>, username: String, password: String) : PeerConnection.IceServer {
        HMSLogger.d(TAG, "Building turn server with urls=$urls")

        return PeerConnection.IceServer.builder(urls).apply {
            setUsername(username)
            setPassword(password)
        }.createIceServer()
    }
}
