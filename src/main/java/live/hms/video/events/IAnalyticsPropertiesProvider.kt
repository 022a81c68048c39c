package live.hms.video.events

import androidx.annotation.Keep

/**
 * @suppress
 */
@Keep
interface IAnalyticsPropertiesProvider {

    /**@suppress
     *
     */
    @JvmSynthetic
    fun toAnalyticsProperties(): HashMap<String, Any>
}
