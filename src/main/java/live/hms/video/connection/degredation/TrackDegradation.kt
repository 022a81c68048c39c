package live.hms.video.connection.degredation

import java.io.Closeable
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import live.hms.video.sdk.managers.DegradationRunState
import live.hms.video.utils.HMSLogger

/**
 * Degrades remote videos while the subscribe connection loses packets. Every
 * [statsTrackerFrequencyMillis] it takes the packets lost since the previous check (from the
 * cumulative count in [videoStatsFlow]). While that loss stays above [packetLossThresholds] it
 * degrades one more lowest-priority video per [degradeGraceTimeSeconds]; while it stays below,
 * it restores the highest-priority degraded video per [recoverGraceTimeSeconds].
 */
internal class TrackDegradation(
    private val subscribeVideoTrackDegrader: SubscribeVideoTrackDegrader,
    private val videoStatsFlow: SharedFlow<StatsBundle>,
    private val packetLossThresholds: Long,
    private val statsTrackerFrequencyMillis: Long,
    private val scope: CoroutineScope,
    private val degradeGraceTimeSeconds: Int,
    private val recoverGraceTimeSeconds: Int,
) : Closeable {

    private val TAG = "TrackDegradation"

    private enum class LossCondition { ABOVE_THRESHOLD, AT_THRESHOLD, BELOW_THRESHOLD }

    private val jobs = mutableListOf<Job>()
    private val mutex = Mutex()

    /**
     * Videos rendered, and how many of them are shown; the rest are degraded.
     */
    private var currentVideos = CurrentVideosToDisplay(0, 0)

    @Volatile
    private var latestPacketLoss: Long? = null

    // Used only by the packet loss loop.
    private var previousPacketLoss: Long? = null
    private var lossCondition: LossCondition? = null
    private var conditionHeldMillis = 0L

    /**
     * Starts the work in [scope] and returns. Every [getActiveVideosDebounceTimeInMillis] the
     * rendered videos are looked at again, so new ones are shown or degraded and gone ones are let
     * go; every [statsTrackerFrequencyMillis] the packet loss is checked. Nothing is done while
     * [isStatsTrackingPaused] says PAUSED, and the loss counting starts afresh after it.
     */
    fun getCurrentVideosWithDegradationEnabled(
        getActiveVideosDebounceTimeInMillis: Long,
        isStatsTrackingPaused: () -> DegradationRunState
    ) {
        HMSLogger.d(
            TAG,
            "Starting: threshold $packetLossThresholds packets per $statsTrackerFrequencyMillis ms, " +
                    "degrade after $degradeGraceTimeSeconds s, recover after $recoverGraceTimeSeconds s"
        )
        synchronized(jobs) {
            jobs.add(scope.launch {
                videoStatsFlow.collect { latestPacketLoss = it.packetLoss }
            })
            jobs.add(scope.launch {
                while (isActive) {
                    delay(getActiveVideosDebounceTimeInMillis)
                    if (isStatsTrackingPaused() == DegradationRunState.RUNNING) {
                        updateVideoCount(0)
                    }
                }
            })
            jobs.add(scope.launch {
                while (isActive) {
                    delay(statsTrackerFrequencyMillis)
                    if (isStatsTrackingPaused() == DegradationRunState.RUNNING) {
                        checkPacketLoss()
                    } else {
                        resetLossTracking()
                    }
                }
            })
        }
    }

    private suspend fun checkPacketLoss() {
        val packetLoss = latestPacketLoss ?: return
        val previous = previousPacketLoss
        previousPacketLoss = packetLoss
        // The first check only sets the baseline, as does a count that went down (the subscribe
        // connection was made anew).
        if (previous == null || packetLoss < previous) {
            lossCondition = null
            conditionHeldMillis = 0
            return
        }

        val lostInInterval = packetLoss - previous
        val condition = when {
            lostInInterval > packetLossThresholds -> LossCondition.ABOVE_THRESHOLD
            lostInInterval < packetLossThresholds -> LossCondition.BELOW_THRESHOLD
            else -> LossCondition.AT_THRESHOLD
        }
        if (condition != lossCondition) {
            HMSLogger.d(TAG, "$lostInInterval packets lost in $statsTrackerFrequencyMillis ms: $condition")
            lossCondition = condition
            conditionHeldMillis = 0
        }
        conditionHeldMillis += statsTrackerFrequencyMillis

        when (condition) {
            LossCondition.ABOVE_THRESHOLD ->
                if (conditionHeldMillis >= TimeUnit.SECONDS.toMillis(degradeGraceTimeSeconds.toLong())) {
                    conditionHeldMillis = 0
                    updateVideoCount(-1)
                }
            LossCondition.BELOW_THRESHOLD ->
                if (conditionHeldMillis >= TimeUnit.SECONDS.toMillis(recoverGraceTimeSeconds.toLong())) {
                    conditionHeldMillis = 0
                    updateVideoCount(1)
                }
            LossCondition.AT_THRESHOLD -> Unit
        }
    }

    private fun resetLossTracking() {
        previousPacketLoss = null
        lossCondition = null
        conditionHeldMillis = 0
    }

    /**
     * Shows [change] more (or fewer) videos. While none is degraded, newly rendered videos are
     * shown as well; otherwise the number shown stays as it was.
     */
    private suspend fun updateVideoCount(change: Int) = mutex.withLock {
        val total = subscribeVideoTrackDegrader.getTotalVideos()
        val current = currentVideos
        val shown = if (current.numVideosToDisplay >= current.maxVideosToDisplay) {
            total
        } else {
            minOf(current.numVideosToDisplay, total)
        }
        val updated = CurrentVideosToDisplay(total, (shown + change).coerceIn(0, total))
        if (updated != current) {
            HMSLogger.d(TAG, "Videos to display: $current -> $updated")
        }
        currentVideos = updated
        subscribeVideoTrackDegrader.setVideoCount(updated.numVideosToDisplay)
    }

    override fun close() {
        HMSLogger.d(TAG, "close")
        synchronized(jobs) {
            jobs.forEach { it.cancel() }
            jobs.clear()
        }
    }
}
