/*
 * Names the two kinds of track, audio and video, and maps a WebRTC track or its kind string onto
 * them.
 */
package live.hms.video.media.tracks

import com.google.gson.annotations.SerializedName
import org.webrtc.MediaStreamTrack

enum class HMSTrackType {
    /**
     * Gson reads and writes these constants as their lowercase names.
     */
    @SerializedName("audio")
    AUDIO,
    @SerializedName("video")
    VIDEO;

    companion object {
        fun from(track: MediaStreamTrack): HMSTrackType = from(track.kind())

        /**
         * Anything but "audio", in any case, is taken as video.
         */
        fun from(type: String?): HMSTrackType =
            if (type.equals(MediaStreamTrack.AUDIO_TRACK_KIND, ignoreCase = true)) AUDIO else VIDEO
    }
}
