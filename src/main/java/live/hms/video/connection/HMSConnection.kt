/*
 * Wraps a WebRTC PeerConnection, which subclasses supply, and turns its callback-based SDP and
 * stats calls into suspending functions. Each of these calls creates a CompletableDeferred and
 * passes the native call an observer that completes it, then awaits the result. A failure is
 * rethrown as an ErrorFactory WebRTC error tagged with the PUBLISH or SUBSCRIBE action taken from
 * role. Offers get Opus DTX switched on before they are returned. Answers and remote descriptions
 * pass through unchanged. The remaining members are thin pass-throughs to the native connection.
 */
package live.hms.video.connection

import kotlinx.coroutines.CompletableDeferred

import live.hms.video.connection.helpers.HMSSdpObserver
import live.hms.video.connection.models.HMSConnectionRole
import live.hms.video.error.ErrorFactory
import live.hms.video.error.ErrorFactory.Action
import live.hms.video.signal.ISignal
import live.hms.video.utils.HMSLogger

import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStreamTrack
import org.webrtc.PeerConnection
import org.webrtc.RTCStatsReport
import org.webrtc.RtpSender
import org.webrtc.RtpTransceiver
import org.webrtc.SessionDescription

internal abstract class HMSConnection(
    val role: HMSConnectionRole,
    val signal: ISignal
) {

    /**
     * Fixed at construction: PUBLISH maps to Action.PUBLISH, and every other role maps to
     * Action.SUBSCRIBE.
     */
    private val action: Action

    init {
        action = if (role == HMSConnectionRole.PUBLISH) {
            Action.PUBLISH
        } else {
            Action.SUBSCRIBE
        }
    }

    /**
     * Every method and property here delegates to this connection.
     */
    abstract val nativeConnection: PeerConnection
    val candidates = ArrayList<IceCandidate>()

    /**
     * Plain text rewrite: String.replace changes every "useinbandfec=1", so each fmtp line
     * carrying it gains DTX. For example, "minptime=10;useinbandfec=1" becomes
     * "minptime=10;useinbandfec=1;usedtx=1". An SDP without that parameter comes back as a new
     * object with the same text.
     */
    private fun enableOpusDtx(sdp: SessionDescription): SessionDescription {

        // Turns on Opus DTX in the SDP by appending usedtx=1 after useinbandfec=1

        // If already set then return
        if (sdp.description.contains("usedtx=1"))
            return sdp

        return SessionDescription(
            sdp.type,
            sdp.description.replace(
                "useinbandfec=1",
                "useinbandfec=1;usedtx=1"
            )
        )
    }

    /**
     * Suspends until the native observer fires, with no timeout; only cancelling the caller ends
     * the wait early. A failure throws CreateAnswerFailed. Unlike createOffer, the answer is
     * returned unmodified.
     */
    suspend fun createAnswer(constraints: MediaConstraints): SessionDescription {

        HMSLogger.v(TAG, "[role=$role] createAnswer: constraints=$constraints")

        val deferred = CompletableDeferred<SessionDescription>()

        nativeConnection.createAnswer(object : HMSSdpObserver(role) {

            override fun onCreateFailure(error: String) {
                super.onCreateFailure(error)
                deferred.completeExceptionally(ErrorFactory.WebrtcErrors.CreateAnswerFailed(action, error))
            }

            override fun onCreateSuccess(description: SessionDescription) {
                super.onCreateSuccess(description)
                deferred.complete(description)
            }

        }, constraints)

        return deferred.await()
    }

    /**
     * Returns the native result directly, without logging or wrapping.
     */
    fun addIceCandidate(candidate: IceCandidate): Boolean {
        return nativeConnection.addIceCandidate(candidate)
    }

    /**
     * Same deferred pattern as createAnswer, but a failure throws CreateOfferFailed.
     */
    suspend fun createOffer(constraints: MediaConstraints): SessionDescription {

        HMSLogger.v(TAG, "[role=$role] createOffer: constraints=$constraints")

        val deferred = CompletableDeferred<SessionDescription>()

        nativeConnection.createOffer(object : HMSSdpObserver(role) {

            override fun onCreateFailure(error: String) {
                super.onCreateFailure(error)
                deferred.completeExceptionally(ErrorFactory.WebrtcErrors.CreateOfferFailed(action, error))
            }

            override fun onCreateSuccess(description: SessionDescription) {
                super.onCreateSuccess(description)
                // This is the only place the DTX rewrite is applied, so the offer is altered
                // before any caller can set it as local description.
                deferred.complete(enableOpusDtx(description))
            }

        }, constraints)

        return deferred.await()
    }

    /**
     * Queried from the native connection on every access, not cached.
     */
    val iceConnectionState: PeerConnection.IceConnectionState get() = nativeConnection.iceConnectionState()

    fun addTransceiver(
        track: MediaStreamTrack,
        init: RtpTransceiver.RtpTransceiverInit
    ): RtpTransceiver {
        return nativeConnection.addTransceiver(
            track,
            init
        )
    }

    /**
     * Logs the full SDP text at verbose level. The Boolean in the deferred only signals
     * completion. A failure throws SetRemoteDescriptionFailed.
     */
    suspend fun setRemoteDescription(description: SessionDescription) {

        HMSLogger.v(
            TAG,
            "[role=$role] setRemoteDescription with type=${description.type} " +
                    "[size=${description.description.length}] " +
                    "description=" + description.description
        )

        val deferred = CompletableDeferred<Boolean>()

        nativeConnection.setRemoteDescription(object : HMSSdpObserver(role) {

            override fun onSetFailure(error: String) {
                super.onSetFailure(error)
                deferred.completeExceptionally(ErrorFactory.WebrtcErrors.SetRemoteDescriptionFailed(action, error))
            }

            override fun onSetSuccess() {
                super.onSetSuccess()
                deferred.complete(true)
            }

        }, description)

        deferred.await()
    }

    /**
     * Mirrors setRemoteDescription, but a failure throws SetLocalDescriptionFailed.
     */
    suspend fun setLocalDescription(description: SessionDescription) {

        HMSLogger.v(
            TAG,
            "[role=$role] setLocalDescription with type=${description.type} " +
                    "[size=${description.description.length}] " +
                    "description=" + description.description
        )

        val deferred = CompletableDeferred<Boolean>()

        nativeConnection.setLocalDescription(object : HMSSdpObserver(role) {

            override fun onSetFailure(error: String) {
                super.onSetFailure(error)
                deferred.completeExceptionally(ErrorFactory.WebrtcErrors.SetLocalDescriptionFailed(action, error))
            }

            override fun onSetSuccess() {
                super.onSetSuccess()
                deferred.complete(true)
            }

        }, description)

        deferred.await()
    }

    val remoteDescription get() = nativeConnection.remoteDescription

    /**
     * The stats callback has only a success path, so this deferred is never completed
     * exceptionally. A call that never reports back leaves the caller suspended.
     */
    suspend fun getStats(): RTCStatsReport {

        val deferred = CompletableDeferred<RTCStatsReport>()

        nativeConnection.getStats {
            deferred.complete(it)
        }

        return deferred.await()
    }

    /**
     * Returns the native result, leaving it to the caller to handle false.
     */
    fun removeTrack(sender: RtpSender): Boolean {
        return nativeConnection.removeTrack(
            sender
        )
    }

    val senders: List<RtpSender> get() = nativeConnection.senders

    /**
     * Open so that subclasses can add their own teardown. The base version only closes the native
     * connection.
     */
    open suspend fun close() {
        nativeConnection.close()
    }

    companion object {
        private const val TAG = "HMSConnection"
    }
}
