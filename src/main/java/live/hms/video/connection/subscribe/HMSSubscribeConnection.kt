/*
 * Runs the receiving side of a WebRTC call. nativeObserver turns native peer connection callbacks
 * into wrapped remote streams and tracks, passes them to the observer, and trickles ICE candidates
 * to the signal. remoteStreams is the shared state: onAddTrack fills it, onRemoveStream prunes it,
 * and onRemoveTrack searches it. A data channel labelled "ion-sfu" becomes the api channel, and
 * any other channel is handed to the observer. Messages sent before the api channel exists wait in
 * pendingAPIMessage and are flushed when it is set.
 */
package live.hms.video.connection.subscribe

import kotlinx.coroutines.launch
import live.hms.video.connection.HMSConnection
import live.hms.video.connection.HMSDataChannel
import live.hms.video.connection.helpers.HMSPeerConnectionObserver
import live.hms.video.connection.models.HMSConnectionRole
import live.hms.video.connection.models.HMSIceCandidate
import live.hms.video.connection.models.HMSTrickle
import live.hms.video.factories.HMSPeerConnectionFactory
import live.hms.video.media.streams.HMSRemoteStream
import live.hms.video.media.tracks.HMSTrack
import live.hms.video.signal.ISignal
import live.hms.video.utils.HMSCoroutineScope
import live.hms.video.utils.HMSLogger
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.RtpReceiver

internal class HMSSubscribeConnection(
    signal: ISignal,
    config: PeerConnection.RTCConfiguration,
    observer: ISubscribeConnectionObserver,
    remoteTrackFactory: RemoteTrackFactory
) : HMSConnection(HMSConnectionRole.SUBSCRIBE, signal) {

    /**
     * Keyed by stream id. onRemoveTrack only looks tracks up here, so removing a track does not
     * shrink its stream's track list.
     */
    private val remoteStreams = HashMap<String, HMSRemoteStream>()
    private val nativeObserver =
        object : HMSPeerConnectionObserver(role) {
            override fun onAddTrack(
                receiver: RtpReceiver,
                mediaStreams: Array<out MediaStream>
            ) {
                super.onAddTrack(receiver, mediaStreams)
                // Most callbacks defer their work to HMSCoroutineScope, so the observer is
                // notified after the native callback has returned.
                HMSCoroutineScope.launch {
                    // Only the first stream is used, so a track delivered with several streams is
                    // grouped under the first one alone.
                    val stream = mediaStreams[0]

                    // A stream is wrapped once, when its first track arrives, and each later track
                    // of that stream is added to the same HMSRemoteStream.
                    if(!remoteStreams.containsKey(stream.id)){
                        val wrappedStream = HMSRemoteStream(stream, this@HMSSubscribeConnection)
                        remoteStreams[wrappedStream.id] = wrappedStream
                    }

                    val remoteStream = remoteStreams[stream.id]!!
                    // Wrap the received track for the remote stream
                    val track = receiver.track()!!
                    val wrappedTrack = remoteTrackFactory.createRemoteTrack(track, remoteStream)

                    // Save a reference
                    remoteStream.tracks.add(wrappedTrack)

                    // Notify interested party
                    observer.onTrackAdd(wrappedTrack)
                }
            }

            override fun onDataChannel(dataChannel: DataChannel) {
                super.onDataChannel(dataChannel)
                HMSCoroutineScope.launch {
                    // Only the "ion-sfu" label is treated as the API channel, and every other
                    // channel is forwarded unchanged.
                    if (dataChannel.label() != "ion-sfu") {
                        observer.onDataChannel(dataChannel)
                    } else {
                        api = HMSDataChannel(dataChannel, object : HMSDataChannel.Observer {
                            override fun onMessage(value: String) {
                                HMSCoroutineScope.launch {
                                    observer.onApiChannelMessage(value)
                                }
                            }
                        }, "role=${this@HMSSubscribeConnection.role}")

                        // Queued messages go out in the order they were queued. The list is then
                        // cleared so they are not sent again.
                        pendingAPIMessage.forEach { api?.send(it) }

                        pendingAPIMessage.clear()
                    }
                }
            }

            override fun onIceCandidate(candidate: IceCandidate) {
                super.onIceCandidate(candidate)
                // Each local candidate is tagged with this connection's role before being
                // trickled. This happens synchronously, unlike the other callbacks.
                val trickle = HMSTrickle(HMSIceCandidate.from(candidate), this@HMSSubscribeConnection.role)
                signal.trickle(trickle)
            }

            override fun onIceConnectionChange(newState: PeerConnection.IceConnectionState) {
                super.onIceConnectionChange(newState)
                HMSCoroutineScope.launch {
                    observer.onIceConnectionChange(newState)
                }
            }

            override fun onRemoveStream(stream: MediaStream) {
                super.onRemoveStream(stream)
                HMSCoroutineScope.launch {
                    // The stream is matched by native stream through compareNative and then
                    // removed by wrapper id. An error is logged if either step finds nothing.
                    val matchingStream = remoteStreams.values.firstOrNull { it.compareNative(stream) }
                    if(matchingStream == null || remoteStreams.remove(matchingStream.id) == null){
                        HMSLogger.e(TAG, "onRemoveStream :: Stream not found in saved references")
                    }
                }
            }

            // Scans every stream's tracks for the receiver's native track id, and returns null for
            // a null receiver or when nothing matches.
            private fun getTrack(receiver: RtpReceiver?): HMSTrack? {
                remoteStreams.values.forEach { remoteStream ->
                    remoteStream.tracks.forEach { remoteTrack ->
                        if(remoteTrack.trackId == receiver?.track()?.id()){
                            return remoteTrack
                        }
                    }
                }

                return null
            }

            override fun onRemoveTrack(receiver: RtpReceiver?) {
                super.onRemoveTrack(receiver)
                HMSCoroutineScope.launch {
                    val track = getTrack(receiver)
                    if(track == null){
                        HMSLogger.e(TAG, "onRemoveTrack :: Track not found in saved references")
                    } else {
                        observer.onTrackRemove(track)
                    }
                }

            }
        }

    /**
     * nativeObserver is declared above, so it is initialized before being passed here.
     */
    override val nativeConnection: PeerConnection =
        HMSPeerConnectionFactory.factory.createPeerConnection(
            config,
            nativeObserver
        )!!

    internal var api: HMSDataChannel? = null
    private val pendingAPIMessage = mutableListOf<String>()

    /**
     * The base connection is closed first, then the api channel if one was created.
     */
    override suspend fun close() {
        super.close()
        api?.close()
    }

    /**
     * Without an api channel the message is queued, and onDataChannel sends it once the "ion-sfu"
     * channel arrives.
     */
    suspend fun sendOverApiDataChannel(data: String) {
        if (api != null) {
            api?.send(data)
        } else {
            HMSLogger.w(TAG, "API is null. Adding to queue")
            pendingAPIMessage.add(data)
        }
    }

    companion object {
        private const val TAG = "HMSSubscribeConnection"
    }
}
