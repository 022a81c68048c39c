/*
 * Gson model for Recording.browser: nullable enabled flag plus start and stop times read from
 * snake_case keys.
 */
package live.hms.video.sdk.peerlist.models

import com.google.gson.annotations.SerializedName

data class Browser(
    @SerializedName("enabled") val enabled: Boolean?,
    @SerializedName("started_at") val startedAt: Long?,
    @SerializedName("stopped_at") val stoppedAt: Long?
)
