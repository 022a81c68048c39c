/*
 * Logs every PeerConnection callback with the connection's role in front, so publish and subscribe
 * connections can be told apart in one log, and otherwise does nothing. It is open, so it can
 * serve as a base whose overrides add real handling. Each method here only writes a log line: info
 * level for stream, track and data channel events, and debug level for ICE, signaling and
 * renegotiation events. No state is kept beyond the role.
 */
package live.hms.video.connection.helpers

import live.hms.video.connection.models.HMSConnectionRole
import live.hms.video.utils.HMSLogger

import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.RtpReceiver
import org.webrtc.RtpTransceiver

internal open class HMSPeerConnectionObserver(
    private val role: HMSConnectionRole,
) : PeerConnection.Observer {

    companion object {
        private const val TAG = "HMSPeerConnectionObserver"
    }

    override fun onAddStream(stream: MediaStream) {
        HMSLogger.i(TAG, "[role=$role] onAddStream: streamId=${stream.id}")
    }

    override fun onAddTrack(receiver: RtpReceiver, mediaStreams: Array<out MediaStream>) {
        // Stream ids are mapped into a list so the log shows readable values, for example
        // streams=[a, b].
        HMSLogger.i(TAG, "[role=$role] onAddTrack: receiverId=${receiver.id()} streams=${mediaStreams.map { it.id }}")
    }

    override fun onDataChannel(dataChannel: DataChannel) {
        HMSLogger.i(TAG, "[role=$role] onDataChannel: id=${dataChannel.id()} label=${dataChannel.label()}")
    }

    override fun onIceCandidate(candidate: IceCandidate) {
        HMSLogger.d(TAG, "[role=$role] onIceCandidate: candidate=$candidate")
    }

    override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>) {
        HMSLogger.d(TAG, "[role=$role] onIceCandidatesRemoved: candidates=$candidates")
    }

    override fun onIceConnectionChange(newState: PeerConnection.IceConnectionState) {
        HMSLogger.d(TAG, "[role=$role] onIceConnectionChange: newState=$newState")
    }

    override fun onIceConnectionReceivingChange(receiving: Boolean) {
        HMSLogger.d(TAG, "[role=$role] onIceConnectionReceivingChange: receiving=$receiving")
    }

    override fun onIceGatheringChange(newState: PeerConnection.IceGatheringState) {
        HMSLogger.d(TAG, "[role=$role] onIceGatheringChange: newState=$newState")
    }

    override fun onRemoveStream(stream: MediaStream) {
        HMSLogger.i(TAG, "[role=$role] onRemoveStream")
    }

    override fun onRemoveTrack(receiver: RtpReceiver?) {
        HMSLogger.i(TAG, "[role=$role] onRemoveTrack")
    }

    override fun onRenegotiationNeeded() {
        HMSLogger.d(TAG, "[role=$role] onRenegotiationNeeded")
    }

    override fun onSignalingChange(newState: PeerConnection.SignalingState) {
        HMSLogger.d(TAG, "[role=$role] onSignalingChange: newState=$newState")
    }

    override fun onTrack(transceiver: RtpTransceiver) {
        // Calls the interface's own default onTrack before logging, so whatever that default does
        // still happens.
        super.onTrack(transceiver)
        HMSLogger.i(TAG, "[role=$role] onTrack: transceiverId=${transceiver.mid}")
    }
}
