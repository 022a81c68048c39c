/*
 * Runs subscribe-side video degradation for the room. On join, the class reads degradation params
 * from the store and, if they are valid, builds a TrackDegradation on a new Default-dispatcher
 * scope. That degradation is fed the shared stats flow, the packet-loss thresholds and the grace
 * periods. It is given a reference to getDegradationRunningState, so later calls to
 * setDegradationRunState are read on demand rather than copied in. Every start calls close first,
 * which means only the most recent run stays active.
 */
package live.hms.video.sdk.managers

import java.io.Closeable

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.launch

import live.hms.video.connection.degredation.StatsBundle
import live.hms.video.connection.degredation.SubscribeDegradationAnalyticsGenerator
import live.hms.video.connection.degredation.SubscribeVideoTrackDegrader
import live.hms.video.connection.degredation.TrackDegradation
import live.hms.video.sdk.SDKStore
import live.hms.video.sdk.managers.local.muteonphonecall.CentralTrackStatus
import live.hms.video.sdk.models.SDKUpdate
import live.hms.video.sdk.models.role.SubscribeDegradationParams
import live.hms.video.utils.exceptionSurfacer
import live.hms.video.utils.HMSLogger

internal class TrackDegradationManager(
    private val store: SDKStore,
    private val flow: SharedFlow<StatsBundle>,
    private val centralTrackStatus: CentralTrackStatus,
    private val fireUpdates: (List<SDKUpdate>) -> Unit,
    private val subscribeDegradationAnalyticsGenerator: SubscribeDegradationAnalyticsGenerator
) : Closeable {

    private var previousParams: SubscribeDegradationParams? = null
    /**
     * Assigned inside the launched coroutine, so it stays at its old value until that block has
     * built the new degradation.
     */
    private var trackDegradation: TrackDegradation? = null
    private var scope: CoroutineScope? = null
    private val TAG = TrackDegradationManager::class.java.simpleName
    /**
     * Starts as RUNNING and can be changed at any time through setDegradationRunState.
     */
    private var degradationRunState: DegradationRunState = DegradationRunState.RUNNING

    private fun executeTrackDegradationParameters(params: SubscribeDegradationParams?) {
        // Stops any earlier run before checking the params, so null or invalid params leave
        // degradation switched off.
        close()

        if(params == null || !params.isValid()) {
            HMSLogger.d(TAG, "Params were null or invalid: " + params)
            return
        }

        HMSLogger.d(TAG, "Received degradation params, starting track degradation " + params)

        // Each run gets its own scope, so cancelling it in close ends only that run's coroutines.
        val degradationScope = CoroutineScope(Dispatchers.Default)

        degradationScope.launch(exceptionSurfacer(TAG)) {

            val createdTrackDegradation = TrackDegradation(
                subscribeVideoTrackDegrader = SubscribeVideoTrackDegrader(
                    store,
                    fireUpdates,
                    centralTrackStatus,
                    subscribeDegradationAnalyticsGenerator
                ),
                videoStatsFlow = flow,
                packetLossThresholds = params.packetLossThreshold,
                statsTrackerFrequencyMillis = 5000,
                scope = degradationScope,
                degradeGraceTimeSeconds = params.degradeGracePeriodSeconds.toInt(),
                recoverGraceTimeSeconds = params.recoverGracePeriodSeconds.toInt()

            )

            // Active videos are gathered with a 1000 ms debounce, and stats tracking consults the
            // run state through the passed function reference.
            createdTrackDegradation.getCurrentVideosWithDegradationEnabled(
                getActiveVideosDebounceTimeInMillis = 1000L,
                isStatsTrackingPaused = this@TrackDegradationManager::getDegradationRunningState
            )

            trackDegradation = createdTrackDegradation
        }
        // The scope is stored right away, unlike trackDegradation, so an early close can still
        // cancel a run that is only half built.
        scope = degradationScope
    }

    override fun close() {
        trackDegradation?.close()
        // Cancelling the scope also stops a launch that has not yet assigned trackDegradation.
        scope?.cancel()
    }

    fun getDegradationRunningState() = degradationRunState

    fun onJoin() {
        executeTrackDegradationParameters(store.subscribeDegradationParams)
    }

    fun setDegradationRunState(state: DegradationRunState) {
        this.degradationRunState = state
    }

}
