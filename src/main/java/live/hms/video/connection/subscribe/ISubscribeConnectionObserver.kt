/*
 * Callbacks from a subscribe connection for added or removed tracks and API channel messages;
 * onDataChannel has an empty default.
 */
package live.hms.video.connection.subscribe

import live.hms.video.connection.IConnectionObserver
import live.hms.video.media.tracks.HMSTrack

import org.webrtc.DataChannel

interface ISubscribeConnectionObserver : IConnectionObserver {
    suspend fun onTrackAdd(track: HMSTrack)
    suspend fun onTrackRemove(track: HMSTrack)
    suspend fun onApiChannelMessage(message: String)

    suspend fun onDataChannel(channel: DataChannel) { }
}
