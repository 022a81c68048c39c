/*
 * Simulcast layer names, each serialized by Gson as its lowercase string, such as low.
 */
package live.hms.video.media.settings

import com.google.gson.annotations.SerializedName

/**
 * Represents simulcast layers
 */
enum class HMSSimulcastLayer {
    @SerializedName("none")
    NONE,
    @SerializedName("low")
    LOW,
    @SerializedName("medium")
    MEDIUM,
    @SerializedName("high")
    HIGH
}
