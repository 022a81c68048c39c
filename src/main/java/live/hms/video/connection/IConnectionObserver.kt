/*
 * Suspending callback for ICE connection state changes; the state may be null.
 */
package live.hms.video.connection

import org.webrtc.PeerConnection

interface IConnectionObserver {
    suspend fun onIceConnectionChange(iceConnectionState: PeerConnection.IceConnectionState?)
}
