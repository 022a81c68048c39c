/*
 * Groups the notification method names as string constants; as const val each is a compile-time
 * constant, so it is inlined where used and can serve as a when branch label when matching an
 * incoming method string.
 */
package live.hms.video.sdk.models.enums

object HMSNotificationMethod {
        const val ROOM_STATE = "room-state"
        const val PEER_LIST = "peer-list"
        const val PEER_JOIN = "on-peer-join"
        const val PEER_LEAVE = "on-peer-leave"
        const val ON_PEER_UPDATE = "on-peer-update"
        const val ON_TRACK_ADD = "on-track-add"
        const val ON_TRACK_UPDATE = "on-track-update"
        const val ACTIVE_SPEAKERS = "active-speakers"
        const val ON_BROADCAST = "on-broadcast"
        const val ON_ROLE_CHANGE_REQUEST = "on-role-change-request"
        const val ON_POLICY_CHANGE = "on-policy-change"
        const val ON_TRACK_UPDATE_REQUEST = "on-track-update-request"
        const val ON_RECORD_START = "on-record-start"
        const val ON_RECORD_STOP = "on-record-stop"
        const val ON_RTMP_START = "on-rtmp-start"
        const val ON_RTMP_STOP = "on-rtmp-stop"
        /**
         * The constant name and its string differ here, so matching must go by the string value,
         * not the name.
         */
        const val ON_PEER_REMOVED = "on-peer-leave-request"
        const val ON_CHANGE_TRACK_MUTE_REQUEST = "on-change-track-mute-state-request"
        const val ON_HLS_START = "on-hls-start"
        const val ON_HLS_STOP = "on-hls-stop"
}
