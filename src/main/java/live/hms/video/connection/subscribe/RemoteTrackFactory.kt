/*
 * Wraps native WebRTC remote tracks in SDK track objects, picking audio or video from the type
 * HMSTrackType derives. Video tracks get centralTrackStatus's sinkAdded as a callback, and closing
 * the factory also closes that status object.
 */
package live.hms.video.connection.subscribe

import java.io.Closeable

import live.hms.video.media.streams.HMSRemoteStream
import live.hms.video.media.tracks.HMSRemoteAudioTrack
import live.hms.video.media.tracks.HMSRemoteVideoTrack
import live.hms.video.media.tracks.HMSTrack
import live.hms.video.media.tracks.HMSTrackType
import live.hms.video.sdk.managers.local.muteonphonecall.CentralTrackStatus

import org.webrtc.AudioTrack
import org.webrtc.MediaStreamTrack
import org.webrtc.VideoTrack

internal class RemoteTrackFactory(
    private val centralTrackStatus: CentralTrackStatus
) : Closeable {
    override fun close() {
        centralTrackStatus.close()
    }

    fun createRemoteTrack(
        track: MediaStreamTrack,
        remote: HMSRemoteStream
    ): HMSTrack {
        val type = HMSTrackType.from(track)
        // The when has no else branch, so it relies on AUDIO and VIDEO covering every
        // HMSTrackType. Each branch casts the native track to the WebRTC class that matches its
        // type.
        return when(type) {
            HMSTrackType.AUDIO -> HMSRemoteAudioTrack(
                stream = remote, nativeTrack = track as AudioTrack
            )
            HMSTrackType.VIDEO -> HMSRemoteVideoTrack(
                stream = remote, videoTrack = track as VideoTrack,
                sinkAdded = centralTrackStatus::sinkAdded
            )
        }
    }
}
