package live.hms.video.connection.models

import com.google.gson.annotations.SerializedName as c_2

import org.webrtc.IceCandidate

internal data class HMSIceCandidate(
    @c_2("candidate")
    val candidate: String,
    @c_2("sdpMLineIndex")
    val sdpMLineIndex: Int,
    @c_2("sdpMid")
    val sdpMid: String
) {
    fun native(): IceCandidate {
        // The native constructor takes sdpMid first and the candidate string last, the reverse of
        // this class's field order.
        return IceCandidate(sdpMid, sdpMLineIndex, candidate)
    }

    companion object {
        fun from(src: IceCandidate): HMSIceCandidate {
            return HMSIceCandidate(src.sdp, src.sdpMLineIndex, src.sdpMid)
        }
    }
}
