package live.hms.video.media.settings

/**
 * Width and height of a video in pixels.
 */
data class HMSVideoResolution(val width: Int, val height: Int)
