/*
 * Exposes a stream of StatsBundle snapshots for consumers to collect.
 */
package live.hms.video.connection.degredation

import kotlinx.coroutines.flow.Flow

internal interface PacketStatistics {
    fun getFlow(): Flow<StatsBundle>
}
