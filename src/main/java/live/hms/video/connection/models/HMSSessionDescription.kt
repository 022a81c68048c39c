/*
 * Holds a session description in a form Gson can read and write, with the type serialized as
 * lowercase names such as offer. It converts one-to-one to and from the WebRTC SessionDescription.
 */
package live.hms.video.connection.models

import com.google.gson.annotations.SerializedName

import live.hms.video.utils.HMSLogger

import org.webrtc.SessionDescription

/**
 * Wrapper for [SessionDescription] for serializing
 */
internal data class HMSSessionDescription(
    @SerializedName("type")
    val type: Type,
    @SerializedName("sdp")
    val description: String
) {
    /**
     * Mirrors the native session description types.
     */
    enum class Type {
        @SerializedName("offer")
        OFFER,

        @SerializedName("pranswer")
        PRANSWER,

        @SerializedName("answer")
        ANSWER,

        @SerializedName("rollback")
        ROLLBACK
    }

    /**
     * Each wrapper type maps to the native type of the same name. The when is exhaustive, so
     * adding a Type constant fails compilation until it is mapped here.
     */
    fun native(): SessionDescription {
        return SessionDescription(
            when (type) {
                Type.OFFER -> SessionDescription.Type.OFFER
                Type.PRANSWER -> SessionDescription.Type.PRANSWER
                Type.ANSWER -> SessionDescription.Type.ANSWER
                Type.ROLLBACK -> SessionDescription.Type.ROLLBACK
            },
            description
        )
    }

    companion object {
        private const val TAG = "HMSSessionDescription"

        fun from(src: SessionDescription): HMSSessionDescription {
            // A null native type throws NullPointerException. ROLLBACK is logged as an error but
            // still converted, so callers receive it.
            val type = when (src.type!!) {
                SessionDescription.Type.OFFER -> Type.OFFER
                SessionDescription.Type.PRANSWER -> Type.PRANSWER
                SessionDescription.Type.ANSWER -> Type.ANSWER
                SessionDescription.Type.ROLLBACK -> {
                    HMSLogger.e(TAG, " Received unexpected SDP of type ROLLBACK")
                    Type.ROLLBACK
                }
            }
            return HMSSessionDescription(
                type,
                src.description
            )
        }
    }
}
