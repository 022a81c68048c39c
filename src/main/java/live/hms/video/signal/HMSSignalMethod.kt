/*
 * Enumerates signalling RPC methods, and Gson maps each constant to its wire string through
 * @SerializedName. toErrorAction turns a method into an ErrorFactory.Action. Only JOIN, OFFER,
 * ANSWER and TRACK_UPDATE map to an action other than NONE. from parses an incoming method string
 * but recognises just six names. toString builds a name from the constant itself rather than from
 * the annotation.
 */
package live.hms.video.signal

import com.google.gson.annotations.SerializedName
import live.hms.video.error.ErrorFactory

enum class HMSSignalMethod {
    @SerializedName("join")
    JOIN,

    @SerializedName("offer")
    OFFER,

    @SerializedName("answer")
    ANSWER,

    @SerializedName("trickle")
    TRICKLE,

    @SerializedName("track-update")
    TRACK_UPDATE,

    @SerializedName("analytics")
    ANALYTICS,

    @SerializedName("on-error")
    SERVER_ERROR,

    @SerializedName("sdk-notification")
    SDK_NOTIFICATION,

    @SerializedName("leave")
    LEAVE,

    @SerializedName("role-change-request")
    ROLE_CHANGE_REQUEST,

    @SerializedName("role-change")
    ROLE_CHANGE,

    @SerializedName("on-peer-leave-request")
    PEER_LEAVE_REQUEST,

    @SerializedName("end-room")
    END_ROOM,

    @SerializedName("broadcast")
    BROADCAST,

    @SerializedName("track-update-request")
    TRACK_UPDATE_REQUEST,

    @SerializedName("change-track-mute-state-request")
    CHANGE_TRACK_MUTE_STATE_REQUEST,

    @SerializedName("rtmp-start")
    RTMP_START,

    @SerializedName("rtmp-stop")
    RTMP_STOP,

    @SerializedName("hls-start")
    HLS_START,

    @SerializedName("hls-stop")
    HLS_STOP,

    @SerializedName("peer-update")
    PEER_UPDATE;


    /**
     * OFFER yields PUBLISH and ANSWER yields SUBSCRIBE, so the action follows the media direction
     * rather than the method name.
     */
    fun toErrorAction(): ErrorFactory.Action {
        return when (this) {
            JOIN -> ErrorFactory.Action.JOIN
            OFFER -> ErrorFactory.Action.PUBLISH
            ANSWER -> ErrorFactory.Action.SUBSCRIBE
            TRACK_UPDATE -> ErrorFactory.Action.TRACK
            // These five are listed explicitly, yet they end up at NONE just like every constant
            // caught by else.
            TRICKLE,
            ANALYTICS,
            SERVER_ERROR,
            LEAVE,
            SDK_NOTIFICATION -> ErrorFactory.Action.NONE
            else -> ErrorFactory.Action.NONE
        }
    }

    companion object {
        fun from(method: String): HMSSignalMethod {
            // Any other string, including known names such as "track-update" or "role-change",
            // returns SDK_NOTIFICATION instead of throwing.
            return when (method) {
                "join" -> JOIN
                "offer" -> OFFER
                "answer" -> ANSWER
                "trickle" -> TRICKLE
                "leave" -> LEAVE
                "on-error" -> SERVER_ERROR
                else -> SDK_NOTIFICATION
            }
        }
    }
    override fun toString(): String {
        // Lowercases the constant name and swaps underscores for hyphens, e.g. TRACK_UPDATE gives
        // "track-update"; the @SerializedName value is not consulted.
        return this.name.lowercase().replace("_", "-")
    }
}
