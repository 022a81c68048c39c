package live.hms.video.media.codec

import com.google.gson.annotations.SerializedName

/**
 * [HMSVideoCodec] defines the supported codecs in video track.
 */
enum class HMSVideoCodec {
    /**
     * These lowercase names are the JSON values Gson reads and writes for each codec.
     */
    @SerializedName("vp8")
    VP8,
    @SerializedName("vp9")
    VP9,
    @SerializedName("h264")
    H264
}
