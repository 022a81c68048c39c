/*
 * Immutable value of video bit rate, codec, frame rate, width and height, mapped by Gson to
 * same-named JSON keys.
 */
package live.hms.video.sdk.models.role

import com.google.gson.annotations.SerializedName
import live.hms.video.media.codec.HMSVideoCodec

data class VideoParams(
    @SerializedName("bitRate") val bitRate: Int,
    @SerializedName("codec") val codec: HMSVideoCodec,
    @SerializedName("frameRate") val frameRate: Int,
    @SerializedName("width") val width: Int,
    @SerializedName("height") val height: Int
)
