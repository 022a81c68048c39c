/*
 * Maps a flow of StatsBundle to a flow of each bundle's allStats map by wrapping the downstream
 * collector in StatsMapCollector.
 */
package live.hms.video.sdk

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import live.hms.video.connection.degredation.StatsBundle
import live.hms.video.connection.degredation.WebrtcStats

internal class StatsFlowMapper(private val upstream: Flow<StatsBundle>) : Flow<Map<String, WebrtcStats>> {

    /**
     * Each collect starts a new upstream collection and emits one map per bundle.
     */
    override suspend fun collect(collector: FlowCollector<Map<String, WebrtcStats>>) {
        val statsMapCollector = StatsMapCollector<StatsBundle>(collector)
        upstream.collect(statsMapCollector)
    }
}
