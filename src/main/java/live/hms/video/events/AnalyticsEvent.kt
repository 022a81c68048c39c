/*
 * An analytics event with a name, level, PII flag and properties.
 */
package live.hms.video.events

import live.hms.video.sdk.models.enums.HMSAnalyticsEventLevel

/**
 * @suppress
 */
data class AnalyticsEvent(
    val name: String,
    val level: HMSAnalyticsEventLevel,
    val includesPII: Boolean,
    val properties: HashMap<String, Any> = HashMap()
) {
    /**
     * Set when the object is built and not a constructor value, so copy() stamps a new time.
     */
    val timestamp: Long = System.currentTimeMillis()
}
