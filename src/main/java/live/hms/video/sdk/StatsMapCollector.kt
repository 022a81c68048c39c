/*
 * Collector that forwards each value's allStats map downstream.
 */
package live.hms.video.sdk

import kotlinx.coroutines.flow.FlowCollector
import live.hms.video.connection.degredation.StatsBundle
import live.hms.video.connection.degredation.WebrtcStats

class StatsMapCollector<T>(private val downstream: FlowCollector<Map<String, WebrtcStats>>) :
    FlowCollector<T> {
    override suspend fun emit(value: T) {
        // The cast requires every value to be a StatsBundle; any other type throws
        // ClassCastException.
        val allStats = (value as StatsBundle).allStats

        downstream.emit(allStats)
    }
}
