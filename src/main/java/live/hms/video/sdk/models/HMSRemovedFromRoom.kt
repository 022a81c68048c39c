/*
 * Reason for a removal from the room, the remover if known, and whether the room ended.
 */
package live.hms.video.sdk.models

data class HMSRemovedFromRoom(
    val reason: String,
    val peerWhoRemoved: HMSPeer?,
    val roomWasEnded: Boolean
)
