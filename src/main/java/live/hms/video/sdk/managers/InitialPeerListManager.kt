package live.hms.video.sdk.managers

import live.hms.video.sdk.SDKStore
import live.hms.video.sdk.models.HMSNotifications
import live.hms.video.sdk.models.SDKUpdate

/**
 * This manager provides means to handle
 * WS Params [HMSNotifications.PeerList] by breaking them down into
 * sub calls for Peer joins and Track joins one by one for each peer
 */
internal class InitialPeerListManager(
    override val store: SDKStore,
    private val onTrackAddManager: OnTrackAddManager,
    private val onPeerJoinManager: OnPeerJoinManager
) :
    IManager<HMSNotifications.PeerList> {

    private val TAG = InitialPeerListManager::class.java.simpleName

    override fun manage(params: HMSNotifications.PeerList): List<SDKUpdate> {
        val updates = arrayListOf<SDKUpdate>()
        // Each peer's join update comes before its track updates, so they share one ordered list.
        params.getPeers().forEach { peer ->
            // Trigger Peer Join Follow ups
            updates.addAll(onPeerJoinManager.manage(peer.toPeerJoin()))

            // Trigger Track Join Follow ups
            peer.getTracks().forEach { track ->
                // Trigger Track Add Follow ups
                updates.addAll(onTrackAddManager.manage(track, peer.peerId))
            }
        }
        // Room updates are appended last, after every peer and track.
        UseCaseUpdateHmsRoom().updateHmsRoom(params.room, store).apply {
            updates.addAll(this)
        }
        return updates
    }
}
