/*
 * Finds tracks and peers by scanning the room's peer list on every call, with no caching. The
 * collectors gather each peer's main track, then its auxiliary tracks of the same type. Lookups by
 * id return the first match from those lists.
 */
package live.hms.video.utils

import live.hms.video.media.tracks.HMSAudioTrack
import live.hms.video.media.tracks.HMSTrack
import live.hms.video.media.tracks.HMSVideoTrack
import live.hms.video.sdk.models.HMSPeer
import live.hms.video.sdk.models.HMSRoom

/**
 * Helpers to look up peers and tracks in an [HMSRoom].
 */
class HmsUtilities {
    companion object {
        /**
         * Results follow peer order. Within a peer, the main audio track comes before auxiliary
         * audio tracks.
         */
        fun getAllAudioTracks(room: HMSRoom): ArrayList<HMSAudioTrack> {
            val list = arrayListOf<HMSAudioTrack>()
            // A peer without a main track adds only its auxiliary tracks.
            room.peerList.forEach { peer ->
                peer.audioTrack?.let { list.add(it) }
                peer.auxiliaryTracks.forEach { track ->
                    if (track is HMSAudioTrack) {
                        list.add(track)
                    }
                }
            }
            return list
        }

        fun getAllVideoTracks(room: HMSRoom): ArrayList<HMSVideoTrack> {
            val list = arrayListOf<HMSVideoTrack>()
            room.peerList.forEach { peer ->
                peer.videoTrack?.let { list.add(it) }
                peer.auxiliaryTracks.forEach { track ->
                    if (track is HMSVideoTrack) {
                        list.add(track)
                    }
                }
            }
            return list
        }

        /**
         * Builds the full audio list on every call and returns null when no id matches.
         */
        fun getAudioTrack(trackId: String, room: HMSRoom): HMSAudioTrack? =
            getAllAudioTracks(room).firstOrNull { it.trackId == trackId }

        /**
         * Returns the first peer whose peerID matches, or null.
         */
        fun getPeer(peerId: String, room: HMSRoom): HMSPeer? = room.peerList.firstOrNull { it.peerID == peerId }

        fun getTrack(trackId: String, room: HMSRoom) : HMSTrack? {
            // Video tracks are searched only when no audio track matches. If both share an id, the
            // audio track wins.
            return getAudioTrack(trackId, room) ?: getVideoTrack(trackId, room)
        }

        fun getVideoTrack(trackId: String, room: HMSRoom): HMSVideoTrack? =
            getAllVideoTracks(room).firstOrNull { it.trackId == trackId }
    }
}
