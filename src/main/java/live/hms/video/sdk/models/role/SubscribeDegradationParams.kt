/*
 * Holds subscribe degradation settings read from JSON, plus a check that all three are set.
 */
package live.hms.video.sdk.models.role

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class SubscribeDegradationParams(
    @SerializedName("packetLossThreshold")
    val packetLossThreshold: Long,
    @SerializedName("degradeGracePeriodSeconds")
    val degradeGracePeriodSeconds: Long,
    @SerializedName("recoverGracePeriodSeconds")
    val recoverGracePeriodSeconds: Long,
) {
    /**
     * Nonzero check only: a threshold of 10 with a degrade period of 0 gives false, yet negative
     * values pass.
     */
    fun isValid() =
        packetLossThreshold != 0L &&
                degradeGracePeriodSeconds != 0L &&
                recoverGracePeriodSeconds != 0L
}
