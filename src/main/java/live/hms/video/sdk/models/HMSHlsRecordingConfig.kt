package live.hms.video.sdk.models

import com.google.gson.annotations.SerializedName

/**
 * @suppress
 */
data class HMSHlsRecordingConfig(
    @SerializedName("single_file_per_layer")
    val singleFilePerLayer: Boolean,

    /**
     * Support VOD for multiple participant streaming.
     */
    @SerializedName("hls_vod")
    val videoOnDemand: Boolean
)
