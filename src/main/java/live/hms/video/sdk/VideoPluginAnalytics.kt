/*
 * Holds one analytics events service at INFO level and flushes it whenever onStart or onError is
 * called.
 */
package live.hms.video.sdk

import live.hms.video.events.AnalyticsEventsService
import live.hms.video.sdk.models.enums.HMSAnalyticsEventLevel

class VideoPluginAnalytics {

    // The SDK builder's default level.
    private var level: HMSAnalyticsEventLevel = HMSAnalyticsEventLevel.INFO
    /**
     * Reads level once, at construction.
     */
    private val analyticsEventsService = AnalyticsEventsService(level)

    fun onError() {
        analyticsEventsService.flush()
    }

    fun onStart() {
        analyticsEventsService.flush()
    }
}
