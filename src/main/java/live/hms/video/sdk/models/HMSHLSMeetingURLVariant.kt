package live.hms.video.sdk.models

import com.google.gson.annotations.SerializedName

/**
 * @suppress
 */
data class HMSHLSMeetingURLVariant(
    @SerializedName("meeting_url")
    val meetingUrl: String,

    @SerializedName("metadata")
    val metadata: String = ""
)
