/*
 * Turns a speaker-list notification into an audio-level callback and dominant-speaker peer
 * updates. Each list is mapped against the store and handed to the optional audio observer. Then
 * the first listed speaker is resolved to a peer and compared with the one remembered from the
 * previous call. close clears both the observer and that remembered peer.
 */
package live.hms.video.sdk.managers

import java.io.Closeable
import live.hms.video.sdk.HMSAudioListener
import live.hms.video.sdk.SDKStore
import live.hms.video.sdk.models.HMSNotifications
import live.hms.video.sdk.models.HMSPeer
import live.hms.video.sdk.models.SDKUpdate
import live.hms.video.sdk.models.enums.HMSPeerUpdate
import live.hms.video.utils.HMSLogger

internal class ActiveSpeakerManager(
    override val store: SDKStore,
) : IManager<HMSNotifications.SpeakerList>, Closeable {

    private var currentDominantSpeaker: HMSPeer? = null
    var audioObserver: HMSAudioListener? = null

    override fun close() {
        audioObserver = null
        currentDominantSpeaker = null
    }

    override fun manage(params: HMSNotifications.SpeakerList): List<SDKUpdate> {
        audioObserver?.onAudioLevelUpdate(params.speakers.map { it.toHmsSpeaker(store) }.toTypedArray())
        val updates = mutableListOf<SDKUpdate>()
        // Without a local peer only the observer callback runs; an error is logged and an empty
        // list is returned.
        store.localPeer?.run {
            if (params.speakers.isEmpty()) {
                updates.add(SDKUpdate.Peer(HMSPeerUpdate.NO_DOMINANT_SPEAKER, this))
                currentDominantSpeaker = null
            } else {
                val speaker = params.speakers[0]
                val dominantSpeaker = if (speaker.peerId == peerID) {
                    this
                } else {
                    store.getPeerById(speaker.peerId)
                }
                dominantSpeaker?.let {
                    // Repeats are suppressed: if lists [B, A] and then [B, C] arrive, only the
                    // first yields BECAME_DOMINANT_SPEAKER for B.
                    if (it != currentDominantSpeaker) {
                        updates.add(SDKUpdate.Peer(HMSPeerUpdate.BECAME_DOMINANT_SPEAKER, it))
                        currentDominantSpeaker = it
                    }
                } ?: HMSLogger.e(
                    TAG,
                    "onActiveSpeakerInfoReceived: no peer found for $speaker, store=$store"
                )
            }
        } ?: HMSLogger.e(TAG, "Local Peer is null")
        return updates
    }

    companion object {
        private const val TAG = "ActiveSpeakerManager"
    }
}
