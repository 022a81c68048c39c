/*
 * Orders the remote video tracks supplied by the constructor lambda so that screenshares come
 * first and, within each group, tracks whose peer role has a higher priority come earlier. Each
 * track is wrapped in a TrackSorting that holds its screenshare flag and role priority. The
 * wrappers are sorted with trackComparator and then unwrapped back to tracks.
 */
package live.hms.video.connection.degredation

import java.util.Comparator
import live.hms.video.media.tracks.HMSRemoteVideoTrack
import live.hms.video.media.tracks.HMSTrack
import live.hms.video.sdk.SDKStore

internal class VideoTrackPrioritization(private val getAllActiveVideoTracks: () -> Collection<HMSRemoteVideoTrack>) {

    data class TrackSorting(
        val id: String,
        val isScreenshare: Boolean,
        val priority: Int,
        val track:HMSRemoteVideoTrack
    )

    // screenshares always higher than others and in case of ties, use roles
    val trackComparator = object : Comparator<TrackSorting> {
        /**
         * Returns a negative value when o1 should come first; for example, priorities 5 and 2 give
         * 2 - 5 = -3, so the higher priority leads.
         */
        private fun compareTracks(o1: TrackSorting, o2: TrackSorting) : Int {
            if (o1.isScreenshare && o2.isScreenshare) {
                // both are screenshare
                return o2.priority - o1.priority
            } else if (o1.isScreenshare) {
                return -1
            } else if (o2.isScreenshare) {
                return 1
            } else {
                return o2.priority - o1.priority
            }
        }


        override fun compare(
            o1: TrackSorting,
            o2: TrackSorting,
        ): Int {
            return compareTracks(o1, o2)
        }
    }


    private fun getTrackRolePriority(
        store: SDKStore,
        track: HMSTrack
    ) :Int {
        val peer = store.getPeerByTrackId(track.trackId)
        // Tracks with no known peer or no role rank with priority 0.
        return peer?.hmsRole?.priority ?: 0
    }

    private fun isScreenshareTrack(
        track: HMSTrack
    ) : Boolean {
        return track.source == "screen"
    }

    fun sortAddedVideoTracksByPriority(sdkStore: SDKStore) : List<HMSRemoteVideoTrack> {
        val activeTracks = getAllActiveVideoTracks()

        // sortedWith is stable, so tracks with equal keys keep the order returned by
        // getAllActiveVideoTracks.
        return activeTracks.map {
            TrackSorting(
                it.trackId,
                isScreenshareTrack(it),
                getTrackRolePriority(sdkStore, it),
                it
            )
        }.sortedWith(trackComparator)
            .map { it.track }

    }

}
