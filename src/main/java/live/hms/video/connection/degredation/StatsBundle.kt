/*
 * Pairs a packet-loss count with stats entries keyed by string.
 */
package live.hms.video.connection.degredation

internal data class StatsBundle(val packetLoss: Long, val allStats: Map<String, WebrtcStats>)
