/*
 * Declares a restoration callback with the same fields as the factory's restoration event, plus
 * flush.
 */
package live.hms.video.events

import androidx.annotation.Keep

/**
 * @suppress
 */
@Keep
interface IDegradationAnalytics {

    /**
     * @suppress
     */
    @JvmSynthetic
    fun restoration(
        recoveredAt: Long,
        trackId: String,
        degradedAt: Long,
        duration: Long,
        hidden: Boolean
    )
    fun flush()
}
