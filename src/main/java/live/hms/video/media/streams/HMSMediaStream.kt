package live.hms.video.media.streams

import live.hms.video.media.tracks.HMSTrack

/**
 * A group of tracks sent together under one stream id.
 */
abstract class HMSMediaStream(val id: String) {
    val tracks: MutableList<HMSTrack> = mutableListOf()
}
