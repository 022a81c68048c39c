/*
 * Builds media plugin analytics events: an INFO stats event with nine timing and frame rate values
 * kept in their own numeric types, and an ERROR failure event naming the plugin.
 */
package live.hms.video.events

import androidx.annotation.Keep
import live.hms.video.error.HMSException
import live.hms.video.sdk.models.enums.HMSAnalyticsEventLevel

/**
 * @suppress
 */
@Keep
object MediaPluginsAnalyticsFactory {

    fun stats(pluginName: String,
                 duration: Long,
                 loadTime: Long,
                 avgProcessingTime: Double,
                 avgProcessingTimeWithoutML: Double,
                 peakProcessingTime: Double,
                 peakProcessingTimeWithoutML: Double,
                 inputFrameRate: Int,
                 pluginFrameRate: Int
    ) = AnalyticsEvent(
        "mediaPlugin.stats",
        HMSAnalyticsEventLevel.INFO,
        false,
        hashMapOf<String, Any>().apply {
            put("plugin_name", pluginName)
            // duration and load_time stay Long values, unlike the numbers turned into strings in
            // degradation events.
            put("duration", duration)
            put("load_time", loadTime)
            put("avg_processing_time", avgProcessingTime)
            put("avg_processing_time_withoutML", avgProcessingTimeWithoutML)
            put("peak_processing_time", peakProcessingTime)
            put("peak_processing_time_withoutML", peakProcessingTimeWithoutML)
            put("input_frame_rate", inputFrameRate)
            put("plugin_frame_rate", pluginFrameRate)
        }
    )

    fun failure(pluginName: String, error: HMSException) = AnalyticsEvent(
        "mediaPlugin.failed",
        HMSAnalyticsEventLevel.ERROR,
        false,
        hashMapOf<String, Any>().apply {
            put("plugin_name", pluginName)
            // Error properties are added after plugin_name, so a plugin_name key in the error's
            // params would replace the given name; this map is new, so entries are copied, not
            // shared.
            putAll(error.toAnalyticsProperties())
        }
    )

}
