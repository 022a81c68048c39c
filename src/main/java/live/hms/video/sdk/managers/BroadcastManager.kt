/*
 * Turns a broadcast notification into a single chat-message update, provided the sender is found
 * in the store. The recipient starts as a default recipient. It becomes the local peer for private
 * messages, and a list of roles when role names are present. Role names are matched against the
 * store's roles map by name.
 */
package live.hms.video.sdk.managers

import java.util.Date
import live.hms.video.sdk.SDKStore
import live.hms.video.sdk.models.HMSMessage
import live.hms.video.sdk.models.HMSMessageRecipient
import live.hms.video.sdk.models.HMSNotifications
import live.hms.video.sdk.models.SDKUpdate
import live.hms.video.sdk.models.enums.HMSMessageRecipientType
import live.hms.video.sdk.models.role.HMSRole
import live.hms.video.utils.HMSLogger

internal class BroadcastManager(override val store: SDKStore) : IManager<HMSNotifications.OnBroadcast> {
    companion object {
        private const val TAG = "BroadcastManager"
    }

    /**
     * Scans the roles map values and returns the first role whose name matches, or null.
     */
    fun getHMSRoleFromRoleName(name: String): HMSRole? {
        return store.rolesMap.values.firstOrNull() {
            it.name == name
        }
    }

    override fun manage(params: HMSNotifications.OnBroadcast): List<SDKUpdate> {
        val updates = mutableListOf<SDKUpdate>()
        val sender = store.getPeerById(params.peer.peerId)
        if (sender != null) {
            var recipient = HMSMessageRecipient()
            if (params.private) {
                recipient.recipientType = HMSMessageRecipientType.PEER
                recipient.recipientPeer = store.localPeer
            }
            // Checked after the private branch, so a private message that also carries role names
            // ends up with recipient type ROLES.
            if (params.roleNames != null) {
                val roles = mutableListOf<HMSRole>()
                // Names with no matching role are skipped, so if none match, the recipient is
                // still ROLES with an empty list.
                params.roleNames?.forEach { roleName ->
                    val id = getHMSRoleFromRoleName(roleName) ?: return@forEach
                    roles.add(id)
                }
                recipient.recipientType = HMSMessageRecipientType.ROLES
                recipient.recipientRoles = roles
            }
            updates.add(
                SDKUpdate.Broadcast(
                    HMSMessage(
                        message = params.info.message,
                        type = params.info.type,
                        recipient = recipient,
                        time = Date(params.timestamp),
                        sender = sender
                    )
                )
            )
        } else {
            HMSLogger.e(
                TAG,
                "Cannot find peer for $params, store=$store"
            )
        }
        return updates
    }
}
