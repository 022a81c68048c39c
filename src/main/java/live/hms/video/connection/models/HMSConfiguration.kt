/*
 * Builds the WebRTC configuration for a peer connection from the init config's ICE server list. It
 * keeps only STUN and TURN entries and forces Unified Plan semantics.
 */
package live.hms.video.connection.models

import live.hms.video.factories.IceCandidateFactory
import live.hms.video.signal.init.InitConfig
import live.hms.video.utils.HMSLogger

import org.webrtc.PeerConnection

internal class HMSConfiguration(iceServers: List<PeerConnection.IceServer>) :
    PeerConnection.RTCConfiguration(iceServers) {
    companion object {
        private const val TAG = "HMSConfiguration"

        fun from(config: InitConfig): HMSConfiguration {
            val iceServers = mutableListOf<PeerConnection.IceServer>()
            // Each server is classified by its first URL only, and then all of its URLs go to the
            // factory. An empty URL list throws IndexOutOfBoundsException, and a URL like
            // turns:host does not match turn: and is skipped with a warning.
            for (server in config.rtcConfig.iceServers) {
                when {
                    server.urls[0].startsWith("stun:") -> {
                        iceServers.add(
                            IceCandidateFactory.makeStunServer(server.urls)
                        )
                    }
                    server.urls[0].startsWith("turn:") -> {
                        iceServers.add(
                            IceCandidateFactory.makeTurnServer(
                                server.urls,
                                server.username!!,
                                server.credential!!
                            )
                        )
                    }
                    else -> {
                        HMSLogger.w(TAG, "Unknown server received: $server")
                    }
                }
            }
            HMSLogger.d(TAG, "parsed ice-server: $iceServers")

            // Throws IllegalArgumentException if no server was accepted.
            require(iceServers.size > 0) {
                "Expected at least one ice-server in config=$config"
            }

            return HMSConfiguration(iceServers)
        }
    }

    init {
        sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
    }

    override fun toString(): String {
        return super.toString()
    }


}
