/*
 * Logs the outcome of each SDP create and set operation, tagged with the connection role. Failures
 * go to error level and successes to verbose. The class is open, so subclasses can extend the
 * callbacks.
 */
package live.hms.video.connection.helpers

import live.hms.video.connection.models.HMSConnectionRole
import live.hms.video.utils.HMSLogger

import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

/**
 * Utility class to mirror logging for [SdpObserver], for easy verbose logging and debugging
 */
internal open class HMSSdpObserver(
    private val role: HMSConnectionRole
) : SdpObserver {
    companion object {
        const val TAG = "HMSSdpObserver"
    }

    override fun onCreateFailure(error: String) {
        HMSLogger.e(TAG, "[$role] onCreateFailure error=$error")
    }

    override fun onCreateSuccess(sdp: SessionDescription) {
        // Logs the full SDP text along with its length in characters, so this line can get very
        // long.
        HMSLogger.v(
            TAG,
            "[$role] onCreateSuccess type=${sdp.type} [size=${sdp.description.length}] description=${sdp.description}"
        )
    }

    override fun onSetFailure(error: String) {
        HMSLogger.e(
            TAG,
            "[$role] onSetFailure: error=$error"
        )
    }

    override fun onSetSuccess() {
        HMSLogger.v(TAG, "[$role] onSetSuccess")
    }
}
