/*
 * Holds a role's permission flags, each mapped by Gson to its JSON key and defaulting to false;
 * HMSRole uses PermissionsParams() as its default, so a role built in code without permissions
 * grants none of these.
 */
package live.hms.video.sdk.models.role

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class PermissionsParams(
    @SerializedName("endRoom")
    val endRoom: Boolean = false,
    @SerializedName("removeOthers")
    val removeOthers: Boolean = false,
    @SerializedName("unmute")
    val unmute: Boolean = false,
    @SerializedName("mute")
    val mute: Boolean = false,
    @SerializedName("changeRole")
    val changeRole: Boolean = false,
    @SerializedName("changeRoleForce")
    val changeRoleForce: Boolean = false,
    @SerializedName("recording")
    val recording: Boolean = false,
    @SerializedName("streaming")
    val streaming: Boolean = false,
)
