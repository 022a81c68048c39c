package live.hms.video.connection.degredation

/**
 * maxVideosToDisplay: Max number of videos that can be shown given the screenspace.
 * numVideosToDisplay: Max number of videos that should be shown given network conditions
 */
internal data class CurrentVideosToDisplay(val maxVideosToDisplay: Int, val numVideosToDisplay: Int)
