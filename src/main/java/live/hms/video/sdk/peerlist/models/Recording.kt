/*
 * Gson model grouping the nullable sfu and browser states of one recording object.
 */
package live.hms.video.sdk.peerlist.models

import com.google.gson.annotations.SerializedName

data class Recording(
    @SerializedName("sfu") val sfu: Sfu?,
    @SerializedName("browser") val browser: Browser?
)
