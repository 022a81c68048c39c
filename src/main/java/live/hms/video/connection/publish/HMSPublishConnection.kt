/*
 * Builds and runs the publish-role WebRTC peer connection. The native PeerConnection comes from
 * the shared factory with a callback object that sends each local ICE candidate to the signal as a
 * trickle tagged with the publish role. The same callbacks hand ICE state changes and
 * renegotiation requests to the observer on HMSCoroutineScope. The init block then opens the
 * "ion-sfu" data channel and wraps it in HMSDataChannel. close shuts the base connection first and
 * then that channel.
 */
package live.hms.video.connection.publish

import kotlinx.coroutines.launch

import live.hms.video.connection.HMSConnection
import live.hms.video.connection.HMSDataChannel
import live.hms.video.connection.helpers.HMSPeerConnectionObserver
import live.hms.video.connection.models.HMSConnectionRole
import live.hms.video.connection.models.HMSIceCandidate
import live.hms.video.connection.models.HMSTrickle
import live.hms.video.factories.HMSPeerConnectionFactory
import live.hms.video.signal.ISignal
import live.hms.video.utils.HMSCoroutineScope
import live.hms.video.utils.HMSLogger

import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.PeerConnection

internal class HMSPublishConnection(
    signal: ISignal,
    config: PeerConnection.RTCConfiguration,
    observer: IPublishConnectionObserver
) : HMSConnection(
    HMSConnectionRole.PUBLISH,
    signal
) {
    companion object {
        private const val TAG = "HMSPublishConnection"
    }

    /**
     * Stays false until the first renegotiation event arrives; that event is dropped and sets it
     * to true, and every later event reaches the observer.
     */
    internal var apiChannelCreated: Boolean = false

    /**
     * Must be declared before nativeConnection, because property initializers run in order and the
     * factory call needs this object.
     */
    private val nativeObserver = object : HMSPeerConnectionObserver(role) {
        override fun onIceCandidate(candidate: IceCandidate) {
            super.onIceCandidate(candidate)

            // for publish we communicate our own role (PUBLISH) as the target
            val trickle = HMSTrickle(
                candidate = HMSIceCandidate.from(candidate),
                role = this@HMSPublishConnection.role
            )
            signal.trickle(trickle)
        }

        override fun onIceConnectionChange(newState: PeerConnection.IceConnectionState) {
            super.onIceConnectionChange(newState)

            // The observer methods are suspend functions, so the callback launches a coroutine
            // instead of calling them directly.
            HMSCoroutineScope.launch {
                observer.onIceConnectionChange(newState)
            }
        }

        override fun onRenegotiationNeeded() {
            super.onRenegotiationNeeded()

            HMSCoroutineScope.launch {
                // The first event can come from creating the "ion-sfu" channel in init, and join
                // negotiates that channel anyway.
                if (apiChannelCreated) {
                    observer.onRenegotiationNeeded()
                } else {
                    HMSLogger.d(
                        TAG,
                        "Ignoring onRenegotiationNeeded as data-channel with label=ion-sfu will be negotiate during join"
                    )
                    apiChannelCreated = true
                }
            }
        }
    }

    /**
     * The !! makes construction throw if the factory returns null.
     */
    override val nativeConnection: PeerConnection = HMSPeerConnectionFactory.factory
        .createPeerConnection(
            config,
            nativeObserver
        )!!

    private val apiDataChannel: HMSDataChannel

    /**
     * Runs after nativeConnection is set, so the channel is created on a live connection.
     */
    init {
        val dataChannelInit = DataChannel.Init()
        dataChannelInit.protocol = "SCTP"
        val dataChannel = nativeConnection.createDataChannel(
            "ion-sfu",
            dataChannelInit
        )

        HMSLogger.i(TAG, "Created data-channel `ion-sfu`")

        val dataChannelName = "role=$role"
        apiDataChannel = HMSDataChannel(
            dataChannel,
            object : HMSDataChannel.Observer {
                // messages on the publish data-channel are ignored
                override fun onMessage(value: String) {
                }
            },
            dataChannelName
        )
    }

    private fun createDataChannel(label: String) {}

    override suspend fun close() {
        super.close()

        apiDataChannel.close()
    }
}
