/*
 * Adds the joining peer to the store through store.add and returns a single PEER_JOINED update
 * carrying the remote peer that call produces. No check for an already known peer is made here.
 */
package live.hms.video.sdk.managers

import live.hms.video.sdk.SDKStore
import live.hms.video.sdk.models.HMSNotifications
import live.hms.video.sdk.models.HMSRemotePeer
import live.hms.video.sdk.models.SDKUpdate
import live.hms.video.sdk.models.enums.HMSPeerUpdate

internal class OnPeerJoinManager(override val store: SDKStore) : IManager<HMSNotifications.PeerJoin> {

    override fun manage(params: HMSNotifications.PeerJoin): List<SDKUpdate> {
        val peer: HMSRemotePeer = store.add(params)
        return listOf(
            SDKUpdate.Peer(
                HMSPeerUpdate.PEER_JOINED,
                peer
            )
        )
    }
}
