/*
 * Collects timing statistics for each video plugin, keyed by plugin name, and reports them to the
 * analytics events service. added seeds the per-plugin maps. initWithTime and processWithTime time
 * the supplied blocks; when a block throws HMSException, they wrap it, report it through failure
 * and rethrow it. processTime folds separately measured with-ML and without-ML durations into
 * running averages and peaks. removed queues and flushes one stats event, and clean then drops
 * every entry for that name.
 */
package live.hms.video.plugin.video

import live.hms.video.error.ErrorFactory
import live.hms.video.error.HMSAction
import live.hms.video.error.HMSException
import live.hms.video.events.AnalyticsEventsService
import live.hms.video.events.MediaPluginsAnalyticsFactory
import live.hms.video.utils.HMSLogger
import live.hms.video.utils.RunningAverage

/**
 * analytics collector of video plugins this is used to keep track of performance of plugins
 * and take care of channeling analytics to the analytics events service
 */
class HMSVideoPluginAnalytics(var analyticsEventsService: AnalyticsEventsService) {
    /**
     * Only initWithTime writes this map, and an entry here makes later initWithTime calls for the
     * same name return without running init.
     */
    private val initTime = HashMap<String, Long>()
    private val addedTimestamps = HashMap<String, Long>()

    private val processingAvgsWithMl = HashMap<String, RunningAverage>()
    private val peakValueWithMl = HashMap<String, Double>()

    private val processingAvgsWithoutMl = HashMap<String, RunningAverage>()
    private val peakValueWithoutMl = HashMap<String, Double>()

    /**
     * Only added sets this flag; failure and removed do nothing for a name without it.
     */
    private val pluginAdded = HashMap<String, Boolean>()
    private val pluginInputFrameRate = HashMap<String, Int>()
    private val pluginFrameRate = HashMap<String, Int>()

    fun added(pluginName: String, inputFrameRate: Int, frameRate: Int?) {
        pluginAdded[pluginName] = true
        addedTimestamps[pluginName] = System.currentTimeMillis()
        processingAvgsWithMl[pluginName] = RunningAverage()
        processingAvgsWithoutMl[pluginName] = RunningAverage()
        peakValueWithMl[pluginName] = 0.0
        peakValueWithoutMl[pluginName] = 0.0

        pluginInputFrameRate[pluginName] = inputFrameRate
        // A null output frame rate falls back to the input rate: added("x", 30, null) stores 30 in
        // both maps.
        frameRate?.let {
            pluginFrameRate[pluginName] = it
        } ?: run {
            pluginFrameRate[pluginName] = inputFrameRate
        }
    }

    fun clean(pluginName: String) {
        addedTimestamps.remove(pluginName)
        initTime.remove(pluginName)
        processingAvgsWithMl.remove(pluginName)
        peakValueWithMl.remove(pluginName)
        peakValueWithoutMl.remove(pluginName)
        processingAvgsWithoutMl.remove(pluginName)
        pluginAdded.remove(pluginName)
        pluginInputFrameRate.remove(pluginName)
        pluginFrameRate.remove(pluginName)
    }

    /**
     * Sends a failure event only for a plugin still registered through added; clean then removes
     * the flag, so a repeated failure sends nothing.
     */
    fun failure(pluginName: String, e: HMSException) {
        if (pluginAdded[pluginName] == true) {
            analyticsEventsService.queue(MediaPluginsAnalyticsFactory.failure(pluginName, e)).flush()
            clean(pluginName)
        }
    }

    /**
     * A name that already has an init time skips init entirely and logs the stored time instead.
     */
    fun initWithTime(pluginName: String, init: () -> Unit) {
        if (initTime.containsKey(pluginName)) {
            HMSLogger.i(TAG, "Plugin Already loaded $pluginName, time it took: ${initTime[pluginName]}")
            return
        }
        val time = try {
            timeInMs { init() }.also { HMSLogger.i(TAG, "Time taken for Plugin $pluginName initialization : $it") }
        } catch (e: HMSException) {
            val exception = ErrorFactory.MediaPluginErrors.InitFailed(HMSAction.VIDEO_PLUGINS, "failed during initialization of plugin" + e.message)
            failure(pluginName, exception)
            throw exception
        }
        // currentTimeMillis is wall-clock time, so the difference can come out negative, and a
        // negative value is not stored.
        if (time >= 0)
            initTime[pluginName] = time
    }

    /**
     * Durations of zero or less are ignored. For example, withMl 12 and withoutMl 0 update only
     * the with-ML average and peak. Peaks change only for names that added has seeded.
     */
    fun processTime(pluginName: String, withMl: Long, withoutMl: Long) {
        if (withMl > 0) {
            processingAvgsWithMl[pluginName]?.add(withMl)
            if (peakValueWithMl.containsKey(pluginName)) {
                val peakVal = peakValueWithMl[pluginName]!!
                val value = withMl.toDouble()
                if (peakVal < value) {
                    peakValueWithMl[pluginName] = value
                }
            }
        }
        if (withoutMl > 0) {
            processingAvgsWithoutMl[pluginName]?.add(withoutMl)
            if (peakValueWithoutMl.containsKey(pluginName)) {
                val peakVal = peakValueWithoutMl[pluginName]!!
                val value = withoutMl.toDouble()
                if (peakVal < value) {
                    peakValueWithoutMl[pluginName] = value
                }
            }
        }
    }

    fun processWithTime(pluginName: String, process: () -> Unit) {
        val time = try {
            timeInMs { process() }
        } catch (e: HMSException) {
            val exception = ErrorFactory.MediaPluginErrors.ProcessingFailed(HMSAction.VIDEO_PLUGINS, "Failed during processing of plugin" + e.message)
            HMSLogger.e(TAG, "$exception")
            failure(pluginName, exception)
            throw exception
        }
        // The whole block time goes into the with-ML average, the same one processTime feeds.
        if (time >= 0) processingAvgsWithMl[pluginName]?.add(time)
    }

    /**
     * Duration is in whole seconds by integer division, so 61500 ms gives 61.
     */
    fun removed(pluginName: String) {
        if (pluginAdded.containsKey(pluginName)) {
            val currentTimeInMs = System.currentTimeMillis()
            val addedTimeInMs = addedTimestamps[pluginName]!!
            val duration = (currentTimeInMs - addedTimeInMs) / 1000
            val loadTime = initTime[pluginName]
            val avgProcesstimeWithMl = processingAvgsWithMl[pluginName]?.getAvg()
            val avgProcesstimeWithoutMl = processingAvgsWithoutMl[pluginName]?.getAvg()

            val inputFR = pluginInputFrameRate[pluginName]
            val pluginFr = pluginFrameRate[pluginName]

            HMSLogger.i(TAG, "pluginName = $pluginName, duration = $duration, loadTime = $loadTime, avgProcesstimeWithMl = $avgProcesstimeWithMl, avgProcesstimeWithoutMl = $avgProcesstimeWithoutMl, inputFR = $inputFR, pluginFr = $pluginFr")

            // Requires a recorded init time, because the !! on loadTime throws
            // NullPointerException before anything is queued or cleaned.
            val event = MediaPluginsAnalyticsFactory.stats(pluginName, duration, loadTime!!, avgProcesstimeWithMl!!, avgProcesstimeWithoutMl!!, peakValueWithMl[pluginName]!!, peakValueWithoutMl[pluginName]!!, inputFR!!, pluginFr!!)
            HMSLogger.i(TAG, "event got = $event, sending to service $analyticsEventsService")

            analyticsEventsService.queue(event).flush()

            clean(pluginName)
        }
    }

    /**
     * Any exception from process propagates, and no time is returned.
     */
    fun timeInMs(process: () -> Unit): Long {
        val startTimeInMs = System.currentTimeMillis()
        process()
        val endTimeInMs = System.currentTimeMillis()

        return endTimeInMs - startTimeInMs
    }

    companion object {
        const val TAG = "HMSVideoPluginAnalytics"
    }
}
