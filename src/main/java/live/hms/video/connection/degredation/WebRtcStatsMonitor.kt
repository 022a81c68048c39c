/*
 * Periodically polls the transport's subscribe-side WebRTC stats and shares each result as a
 * StatsBundle through getFlow. retrieveStats sums packetsLost over every stats entry. When extra
 * collection is on, it also builds audio and video records keyed by track identifier. The selected
 * candidate pair data is added under Peer.LOCAL_PEER. The polling loop runs in the given scope
 * only while the shared flow has subscribers.
 */
package live.hms.video.connection.degredation

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.shareIn
import live.hms.video.transport.ITransport
import live.hms.video.utils.HMSLogger
import live.hms.video.utils.WEBRTC_STATS_LOOP_DELAY_PERIOD
import org.webrtc.RTCStats

internal class WebRtcStatsMonitor(
    private val transport: ITransport,
    private val delayPeriod: Long = WEBRTC_STATS_LOOP_DELAY_PERIOD,
    private val coroutineScope: CoroutineScope = CoroutineScope(Dispatchers.Default)
) : PacketStatistics {

    private var enableExtraStatsCollection = false
    private val TAG = "HMSWebrtcStatsMonitor"
    private val NUMBER_OF_VALUES_TO_STORE = 1

    /**
     * The flag is checked for each stats entry during every poll, so a change applies without
     * restarting the flow.
     */
    fun allowExtraStatsCollection(flag:Boolean) {
        enableExtraStatsCollection = flag
    }

    /**
     * Emits once immediately, then after every delayPeriod milliseconds. WhileSubscribed starts
     * the loop on the first collector and cancels it when the last one leaves, and a replay of 1
     * hands a new collector the latest bundle at once.
     */
    private val statsFlow = flow {
        emit(retrieveStats())
        while(true) {
            delay(delayPeriod)
            emit(retrieveStats())
        }
    }.shareIn(
        coroutineScope,
        started = SharingStarted.WhileSubscribed(),
        replay = NUMBER_OF_VALUES_TO_STORE
    )

    /**
     * A missing kind member becomes the string "null", which matches neither branch in
     * retrieveStats, so that entry is skipped.
     */
    private fun getEntryType(entry: MutableMap.MutableEntry<String, RTCStats>) = entry.value.members["kind"].toString()

    // use for any peer metrics
    private fun getDataForPeer(statsMap: MutableMap<String, RTCStats>): Peer? {
        // The transport record names the selected candidate pair by id; both records must be
        // present, or no peer data is produced.
        val transportStats = statsMap["RTCTransport_0_1"]
        val candidates = transportStats?.members?.get("selectedCandidatePairId")
        val candidatePair = (candidates as? String)?.let { statsMap[it] }
        return if(transportStats!=null && candidatePair!=null) {
            Peer.from(transportStats, candidatePair)
        } else {
            null
        }
    }

    private fun getTrackIdForStream(
        entry: MutableMap.MutableEntry<String, RTCStats>?,
        statsMap: MutableMap<String, RTCStats>
    ): String? {
        // entory would be inbound rtp type
        // get track Id from inbound rtp -> trackId, iterate over track id in statsMap
        // get id matching statsMap key -> in track find trackIdentifier
        val inboundRtpTrackId = entry?.value?.members?.get("trackId") ?: return null

        val rtpTrack = (inboundRtpTrackId as? String)?.let { statsMap[it] }
        return rtpTrack?.members?.get("trackIdentifier").toString()

    }

    /**
     * Follows the inbound-rtp entry's trackId member to another stats record, and returns null
     * when trackId is absent or is not a String.
     */
    private fun getTrackExtraEntry(entry: MutableMap.MutableEntry<String, RTCStats>, statsMap: MutableMap<String, RTCStats>): RTCStats?{
        // entory would be inbound rtp type
        // get track Id from inbound rtp -> trackId, and return the statsMap entry under that key
        val inboundRtpTrackId = entry.value.members["trackId"] as? String ?: return null
        return (statsMap.get(inboundRtpTrackId))

    }


    private fun getDataForAudio(entry: MutableMap.MutableEntry<String, RTCStats>, statsMap: MutableMap<String, RTCStats>) = Audio.from(
        entry.value.members,
        getTrackExtraEntry(entry, statsMap),
        entry.value.timestampUs
    )
    private fun getDataForVideo(entry: MutableMap.MutableEntry<String, RTCStats>, statsMap: MutableMap<String, RTCStats>)  = Video.from(
        entry.value.members,
        getTrackExtraEntry(entry, statsMap),
        entry.value.timestampUs
    )


    /**
     * Returns the named member only if it is a Number; when typeRequired is set, entries whose
     * kind differs are rejected first.
     */
    private fun getEntryFromStats(statName: String, entry: MutableMap.MutableEntry<String, RTCStats>, typeRequired: String? = null ) : Number? {
        if(typeRequired!=null) {
            if(entry.value.members["kind"] != typeRequired) {
                return null
            }
        }
        val data = entry.value.members[statName]
        return if (data is Number) {
            HMSLogger.v(TAG, "Got $statName from id ${entry.key}")
            data
        } else {
            null
        }
    }

    private suspend fun retrieveStats(): StatsBundle {
        HMSLogger.v(TAG, "Start")
        // If the transport returns no stats, the result is a bundle with zero loss and no records.
        val statsMap = transport.getSubscribePacketStats() ?: return StatsBundle(0, emptyMap())
        var subscribeLost = 0L

        val tracks = mutableMapOf<String, WebrtcStats>()


        statsMap.statsMap.entries.forEach { entry ->
            if(enableExtraStatsCollection) {
                HMSLogger.v(TAG, "Extra time to log all stats start")

                // Collect all track data
                if (entry.value.type== "inbound-rtp"){
                    when(getEntryType(entry)){
                        "video" -> getDataForVideo(entry, statsMap.statsMap)
                        "audio" -> getDataForAudio(entry, statsMap.statsMap)
                        else ->null
                    }?.also {
                        // A record with the same trackIdentifier overwrites an earlier one, so the
                        // last matching entry wins.
                        tracks[it.trackIdentifier!!] = it
                    }
                }

                HMSLogger.v(TAG, "Extra time to log all stats end")
            }

            // There is no kind filter, so packetsLost from every entry type counts; for example,
            // audio 3 and video 7 give 10.
            val statLoad = getEntryFromStats("packetsLost", entry, null)

            statLoad ?.let {
                subscribeLost += it.toLong()
            }

        }

        getDataForPeer(statsMap.statsMap)?.also {
            tracks[Peer.LOCAL_PEER] = it
        }

        HMSLogger.logFile(
            HMSLogger.LogFiles.STATISTICS,
            TAG,
            statsMap.statsMap
        )

        HMSLogger.v(TAG, "Stop")

        return StatsBundle(
            packetLoss = subscribeLost,
            allStats = tracks,
        )
    }

    override fun getFlow(): SharedFlow<StatsBundle> {
        return statsFlow

    }

}
