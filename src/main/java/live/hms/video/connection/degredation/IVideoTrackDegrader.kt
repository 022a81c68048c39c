package live.hms.video.connection.degredation

/**
 * Both members suspend, so callers must run inside a coroutine.
 */
internal interface IVideoTrackDegrader {
    /**
     * Updates the number of videos that *can* currently be shown on the
     * Activity
     */
    suspend fun setVideoCount(count: Int)

    /**
     * Returns maximum number of videos that can be shown to the user
     * at this moment.
     */
    suspend fun getTotalVideos(): Int
}
