package live.hms.video.sdk.models.trackchangerequest

import live.hms.video.media.tracks.HMSTrack
import live.hms.video.sdk.models.HMSPeer

/**
 * A request for changing the mute/unmute state of a track.
 *
 * @property track The track to be muted or unmuted.
 * @property requestedBy The peer who requested to change the mute/unmute state of the tracks.
 * @property mute Whether the tracks are to be muted or un-muted.
 */
data class HMSChangeTrackStateRequest(
    val track: HMSTrack,
    val requestedBy: HMSPeer?,
    val mute: Boolean
)
