package live.hms.video.sdk.models.role

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import live.hms.video.media.codec.HMSAudioCodec

/**
 * @suppress
 */

@Keep
data class AudioParams(
    @SerializedName("bitRate")
    val bitRate: Int,
    @SerializedName("codec")
    val codec: HMSAudioCodec,
)
