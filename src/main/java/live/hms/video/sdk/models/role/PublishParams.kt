package live.hms.video.sdk.models.role

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import java.util.ArrayList

/**
 * @suppress
 */
@Keep
data class PublishParams(
    @SerializedName("audio")
    val audio: AudioParams?,
    @SerializedName("video")
    val video: VideoParams?,
    @SerializedName("screen")
    val screen: VideoParams?,
    @SerializedName("allowed")
    val allowed: ArrayList<String> = arrayListOf(),
)
