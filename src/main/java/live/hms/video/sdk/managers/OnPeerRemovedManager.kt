/*
 * Converts a removal notification into one HMSPeerRemoved update carrying the reason and the
 * room-ended flag. The remover is looked up by id in the store and may be null.
 */
package live.hms.video.sdk.managers

import live.hms.video.sdk.SDKStore
import live.hms.video.sdk.models.HMSNotifications
import live.hms.video.sdk.models.SDKUpdate

internal class OnPeerRemovedManager(override val store: SDKStore): IManager<HMSNotifications.PeerRemoved> {
    override fun manage(params: HMSNotifications.PeerRemoved): List<SDKUpdate> {
        val list = mutableListOf<SDKUpdate>()
        list.add(
            SDKUpdate.HMSPeerRemoved(
                reason =  params.reason,
                removedBy = store.getPeerById(params.requestedByPeerId),
                roomWasEnded = params.roomWasEnded
            )
        )
        return list
    }
}
