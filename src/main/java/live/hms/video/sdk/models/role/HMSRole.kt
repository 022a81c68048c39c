/*
 * Holds a role as read by Gson, with each field tied to a JSON key through SerializedName;
 * publishParams is the only field that can be reassigned.
 */
package live.hms.video.sdk.models.role

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class HMSRole(
    @SerializedName("name")
    val name: String,
    @SerializedName("publishParams")
    var publishParams: PublishParams?,
    @SerializedName("subscribeParams")
    val subscribeParams: SubscribeParams?,
    @SerializedName("permissions")
    val permission: PermissionsParams = PermissionsParams(),
    @SerializedName("priority")
    val priority: Int,
)
