package live.hms.video.sdk.managers.local.muteonphonecall

/**
 * CentralTrackStatus passes status true when a sink was added and false when it was removed.
 */
internal interface TrackStatus {

    /**
     * Indicate the status of a track being updated
     */
    suspend fun trackStatusChanged(trackId: String, status: Boolean)
}
