/*
 * Reconciles the store with a full peer list by replaying it as single events through the other
 * managers, all under the store lock. Remote peers absent from the list leave first. Each listed
 * peer other than the local one then either joins with all its tracks, or is updated: it loses
 * tracks the list no longer has, gains new ones, and gets fresh metadata for the rest. Room state
 * is applied last, and the updates come back in that order.
 */
package live.hms.video.sdk.managers

import live.hms.video.sdk.SDKStore
import live.hms.video.sdk.models.HMSNotifications
import live.hms.video.sdk.models.SDKUpdate

/**
 * Brings the store in line with a fresh peer list (after a reconnect, or a room-state): peers and
 * tracks that went are removed, new ones added and the others updated, through the single-event
 * managers.
 */
internal class ReconnectPeerListManager(
    override val store: SDKStore,
    private val onTrackAddManager: OnTrackAddManager,
    private val onTrackRemoveManager: OnTrackRemoveManager,
    private val onPeerJoinManager: OnPeerJoinManager,
    private val onPeerLeaveManager: OnPeerLeaveManager,
    private val onTrackUpdateManager: OnTrackUpdateManager,
    private val onPeerUpdateManager: OnPeerUpdateManager,
) : IManager<HMSNotifications.PeerList> {

    override fun manage(params: HMSNotifications.PeerList): List<SDKUpdate> = synchronized(store) {
        val updates = mutableListOf<SDKUpdate>()
        // The != true check makes a null answer from contains count as absent, so that peer leaves
        // too.
        store.remotePeers.filter { params.contains(it.peerID) != true }.forEach { peer ->
            val info = HMSNotifications.PeerInfo(peer.name, peer.metadata, peer.customerUserID)
            updates.addAll(onPeerLeaveManager.manage(HMSNotifications.PeerLeave(peer.peerID, peer.hmsRole.name, info)))
        }
        // When nullableLocalPeerId is null, no listed peer is skipped.
        params.getPeers().filter { it.peerId != store.nullableLocalPeerId }.forEach { peer ->
            val existing = store.getPeerById(peer.peerId)
            if (existing == null) {
                updates.addAll(onPeerJoinManager.manage(peer.toPeerJoin()))
                peer.getTracks().forEach { updates.addAll(onTrackAddManager.manage(it, peer.peerId)) }
                return@forEach
            }
            updates.addAll(onPeerUpdateManager.manage(peer))
            existing.getAllTracks().filter { !peer.containsTrack(it.trackId) }
                .forEach { updates.addAll(onTrackRemoveManager.manage(it)) }
            // Tracks the existing peer already holds get only a metadata update. For example, with
            // existing tracks a and b and listed tracks b and c, a is removed, c is added and b is
            // updated.
            val (known, fresh) = peer.getTracks().partition { existing.getTrackById(it.trackId) != null }
            fresh.forEach { updates.addAll(onTrackAddManager.manage(it, peer.peerId)) }
            if (known.isNotEmpty()) {
                val metadata = HMSNotifications.TrackMetadata(
                    HashMap(known.associateBy { it.trackId }),
                    HMSNotifications.TrackMetadataPeer(peer.peerId, peer.info)
                )
                updates.addAll(onTrackUpdateManager.manage(metadata))
            }
        }
        updates.addAll(UseCaseUpdateHmsRoom().updateHmsRoom(params.room, store))
        updates
    }
}
