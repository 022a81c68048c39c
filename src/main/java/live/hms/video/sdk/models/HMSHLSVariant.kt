/*
 * Describes one HLS stream variant; Gson maps the snake_case JSON keys to these fields, each of
 * which may be null.
 */
package live.hms.video.sdk.models

import com.google.gson.annotations.SerializedName

data class HMSHLSVariant(
    @SerializedName("url")
    val hlsStreamUrl: String?,

    @SerializedName("meeting_url")
    val meetingUrl: String?,

    @SerializedName("metadata")
    val metadata: String?,

    @SerializedName("started_at")
    val startedAt: Long?
)
