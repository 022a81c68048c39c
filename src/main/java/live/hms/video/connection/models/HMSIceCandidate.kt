/*
 * Holds an ICE candidate in a form Gson can serialize and converts it to and from WebRTC's
 * IceCandidate. That constructor takes mid, line index and candidate text, an order unlike this
 * class's fields.
 */
package live.hms.video.connection.models

import com.google.gson.annotations.SerializedName

import org.webrtc.IceCandidate

internal data class HMSIceCandidate(
    @SerializedName("candidate")
    val candidate: String,
    @SerializedName("sdpMLineIndex")
    val sdpMLineIndex: Int,
    @SerializedName("sdpMid")
    val sdpMid: String
) {
    fun native(): IceCandidate {
        return IceCandidate(sdpMid, sdpMLineIndex, candidate)
    }

    companion object {
        fun from(src: IceCandidate): HMSIceCandidate {
            return HMSIceCandidate(src.sdp, src.sdpMLineIndex, src.sdpMid)
        }
    }
}
