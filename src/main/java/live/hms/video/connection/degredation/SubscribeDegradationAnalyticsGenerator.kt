/*
 * Tracks how long each subscribed track stays degraded and reports each episode to the
 * IDegradationAnalytics sink when it closes. Per-track events arrive through event(). A track's
 * first degraded event opens an entry, later degraded events increment its count, and a
 * non-degraded event closes it with isRestoration false. Track removal, a track turning inactive
 * and call end close open entries with isRestoration true. Call end then suspends until the report
 * is flushed.
 */
package live.hms.video.connection.degredation

import android.util.Log
import java.util.HashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import live.hms.video.events.IDegradationAnalytics
import live.hms.video.sdk.managers.local.muteonphonecall.TrackStatus
import live.hms.video.utils.HMSCoroutineScope

internal class SubscribeDegradationAnalyticsGenerator(
    private val report: IDegradationAnalytics
) : TrackStatus {

    private val TAG = "AnEvent"
    /**
     * Holds open episodes keyed by track id. A track has an entry only between its first degraded
     * event and the close of that episode.
     */
    private val degradedTracks = ConcurrentHashMap<String, DegradationEvent>(HashMap())

    // Flushes the report and suspends until it is done
    private suspend fun flushBlocking(): Int = withContext(Dispatchers.Default) {
        Log.d(TAG, "Flush blocking")
        report.flush()
        Log.d(TAG, "Flush blocking complete")
    }

    /**
     * Reports nothing for a track with no open entry, so repeated or unknown removals are ignored.
     * The count is converted as seconds to millis, so an entry with count 3 reports 3000.
     */
    private fun removeAndReportIfRequired(time: Long, trackId: String, isRestoration: Boolean) {
        val evt = degradedTracks.remove(trackId)
        if (evt != null) {
            report.restoration(
                time,
                trackId,
                evt.eventStartTime,
                TimeUnit.SECONDS.toMillis(evt.count),
                isRestoration
            )
        }
    }

    // Takes in a per track event and records stuff. If any party receiving this event
    // doesn't report stuff correctly, the stats here are going to be *wildly incorrect*.
    public fun event(time: Long, isDegraded: Boolean, trackId: String) {
        Log.d(TAG, "Size: ${degradedTracks.size}, KnownTrack: ${degradedTracks.containsKey(trackId)}, isDegraded: $isDegraded")

        // Add degraded track
        if (!degradedTracks.containsKey(trackId)) {
            if (isDegraded) {
                degradedTracks[trackId] = DegradationEvent(time, 1)
                Log.d(TAG, "Size after adding: ${degradedTracks.size}")
            }
        } else {
            if (!isDegraded) {
                Log.d(TAG, "Size after removing: ${degradedTracks.size}")
                removeAndReportIfRequired(time, trackId, false)
            } else {
                // The null-safe read skips the update if the entry is already gone when it is
                // read.
                degradedTracks[trackId]?.let {
                    degradedTracks[trackId] = it.copy(count = it.count + 1)
                    Log.d(TAG, "Size after updating: ${degradedTracks.size}")
                }
            }
        }
    }

    public fun flush() {
        // Returns without waiting for report.flush to run, unlike onCallEnded.
        HMSCoroutineScope.launch {
            Log.d(TAG, "Flush")
            report.flush()
        }
    }

    public suspend fun onCallEnded(time: Long = System.currentTimeMillis()) {
        Log.d(TAG, "Call ended")
        // Every open episode is reported with the same end time before the map is cleared.
        degradedTracks.forEach { (key, _) ->
            removeAndReportIfRequired(
                time,
                key,
                isRestoration = true
            )
        }
        degradedTracks.clear()
        // Wait for the report to be flushed before returning
        flushBlocking()
    }

    public fun trackRemoved(hmsTrackId: String, time: Long = System.currentTimeMillis()) {
        Log.d(TAG, "Track removed $hmsTrackId")
        removeAndReportIfRequired(time, hmsTrackId, isRestoration = true)
    }

    /**
     * Only a track becoming inactive is handled, and it is closed at the current time. An active
     * status does nothing.
     */
    override suspend fun trackStatusChanged(trackId: String, isActive: Boolean) {
        if (!isActive) {
            trackRemoved(trackId)
        }
    }
}
