package live.hms.video.sdk.models.enums

/**
 * Updates related to the room. Used in [live.hms.video.sdk.HMSUpdateListener]
 */
enum class HMSRoomUpdate {
    /**
     * ROOM_MUTED and ROOM_UNMUTED pair up; each *_UPDATED value reports a changed room property.
     */
    ROOM_MUTED,

    ROOM_UNMUTED,

    SERVER_RECORDING_STATE_UPDATED,

    RTMP_STREAMING_STATE_UPDATED,

    HLS_STREAMING_STATE_UPDATED,

    BROWSER_RECORDING_STATE_UPDATED,

    ROOM_NAME_UPDATED,

    ROOM_PEER_COUNT_UPDATED,

    ROOM_ID_UPDATED
}
