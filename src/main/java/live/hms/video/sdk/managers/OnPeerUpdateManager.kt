/*
 * Applies a peer-update notification to the peer already held in the store under the same id and
 * reports what changed. The previous metadata, role name and name are captured first. The role is
 * then reassigned from the store's roles map, and ROLE_CHANGED, METADATA_CHANGED and NAME_CHANGED
 * updates are added, in that order, when their values differ. Nothing happens when the peer is
 * unknown or the roles map is empty.
 */
package live.hms.video.sdk.managers

import live.hms.video.sdk.SDKStore
import live.hms.video.sdk.models.HMSNotifications
import live.hms.video.sdk.models.HMSPeer
import live.hms.video.sdk.models.SDKUpdate
import live.hms.video.sdk.models.enums.HMSPeerUpdate

internal class OnPeerUpdateManager(override val store: SDKStore) :
    IManager<HMSNotifications.Peer> {
    companion object {
        private const val TAG = "OnPeerUpdateManager"
    }

    override fun manage(remotePeer: HMSNotifications.Peer): List<SDKUpdate> {
        val updates = mutableListOf<SDKUpdate>()
        val localPeer: HMSPeer?
        run {
            localPeer = store.getPeerById(remotePeer.peerId)
        }
        var oldMetadata: String? = null
        var oldRole: String? = null
        var nameChanged = false
        var role: String? = null
        var newName: String? = null
        var metaData: String? = null

        run {
            oldMetadata = localPeer?.metadata
            oldRole = localPeer?.hmsRole?.name
            role = remotePeer.role
            newName = localPeer?.name
            nameChanged = newName != remotePeer.info.userName
            newName = remotePeer.info.userName
            metaData = remotePeer.info.metadata
        }
        localPeer?.apply {
            val roles = store.rolesMap
            if (roles.isNotEmpty()) {
                // Requires the notified role to exist in the map; an unknown role name fails the
                // non-null assertion and throws.
                this.hmsRole = roles[role]!!
                if (role != oldRole)
                    updates.add(SDKUpdate.Peer(HMSPeerUpdate.ROLE_CHANGED, localPeer))
                if (oldMetadata != metaData && metaData != null) {
                    this.metadata = metaData
                    updates.add(SDKUpdate.Peer(HMSPeerUpdate.METADATA_CHANGED, localPeer))
                }
                if (nameChanged) {
                    this.name = newName!!
                    updates.add(SDKUpdate.Peer(HMSPeerUpdate.NAME_CHANGED, localPeer))
                }
            }
        }
        return updates
    }
}
