/*
 * Declares the callbacks the transport layer uses to report upward: raw JSON notifications, state
 * changes with an optional error, track additions and removals, local mute changes, non-fatal
 * errors and screenshare stop.
 */
package live.hms.video.transport

import com.google.gson.JsonObject
import live.hms.video.error.HMSException
import live.hms.video.media.tracks.HMSLocalTrack
import live.hms.video.media.tracks.HMSTrack
import live.hms.video.transport.models.TransportState

internal interface ITransportObserver {

    fun onNotification(notification: JsonObject)

    fun onStateChange(state: TransportState, error: HMSException? = null)

    fun onTrackAdd(track: HMSTrack)

    fun onTrackRemove(track: HMSTrack)

    fun onTrackMuteChange(track: HMSLocalTrack)

    fun onNonFatalError(error: HMSException)

    fun onStopScreenshare()
}
