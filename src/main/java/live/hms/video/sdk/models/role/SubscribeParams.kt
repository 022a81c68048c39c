/*
 * Holds a role's subscribe settings from JSON: the roles to subscribe to, a bit-rate cap, and
 * degradation settings that may be null.
 */
package live.hms.video.sdk.models.role

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import java.util.ArrayList

@Keep
data class SubscribeParams(
    @SerializedName("subscribeToRoles")
    val subscribeTo: ArrayList<String>,
    @SerializedName("maxSubsBitRate")
    val maxSubsBitRate: Int,
    @SerializedName("subscribeDegradation")
    val subscribeDegradationParam: SubscribeDegradationParams?,
)
