package live.hms.video.sdk.models.enums

/**
 * To be used with [live.hms.video.sdk.HMSUpdateListener]. Concerning notification regarding the track state.
 */
enum class HMSTrackUpdate {
    /**
     * When a new track is published by remote
     */
    TRACK_ADDED,

    /**
     * When the track has been removed
     */
    TRACK_REMOVED,

    /*
    * Update when the track is muted by either the local peer or the remote peer
    */
    TRACK_MUTED,

    /**
     * When the track has been unmuted.
     */
    TRACK_UNMUTED,

    /**
     * When one peer changes the description of the track.
     */
    TRACK_DESCRIPTION_CHANGED,

    /**
     * This is when the track has been degraded.
     */
    TRACK_DEGRADED,

    /**
     * This is when the track has been restored from an degraded state.
     */
    TRACK_RESTORED
}
