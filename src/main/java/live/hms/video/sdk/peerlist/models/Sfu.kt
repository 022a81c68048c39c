/*
 * Gson model for Recording.sfu: nullable enabled flag and start time, with no stop time unlike
 * Browser.
 */
package live.hms.video.sdk.peerlist.models

import com.google.gson.annotations.SerializedName

data class Sfu(
    @SerializedName("enabled") val enabled: Boolean?,
    @SerializedName("started_at") val startedAt: Long?
)
