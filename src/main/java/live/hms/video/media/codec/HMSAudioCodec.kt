package live.hms.video.media.codec

import com.google.gson.annotations.SerializedName

/**
 * @suppress
 *
 * Audio codec of the audio track.
 */
enum class HMSAudioCodec {
    /**
     * Gson writes this constant as "opus", so renaming the constant does not change the JSON
     * value.
     */
    @SerializedName("opus")
    OPUS
}
