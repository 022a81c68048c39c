/*
 * Turns a role change request notification into an update carrying the requesting peer, the
 * requested role taken from the store's roles map, and the token.
 */
package live.hms.video.sdk.managers

import live.hms.video.sdk.SDKStore
import live.hms.video.sdk.models.HMSNotifications
import live.hms.video.sdk.models.SDKUpdate
import live.hms.video.utils.HMSLogger

internal class OnRoleChangeRequestManager(override val store: SDKStore) :
    IManager<HMSNotifications.OnRoleChangeRequest> {
    companion object {
        private const val TAG = "OnRoleChangeRequestManager"
    }

    /**
     * A request for a role the room doesn't know is dropped.
     */
    override fun manage(params: HMSNotifications.OnRoleChangeRequest): List<SDKUpdate> {
        val role = store.rolesMap[params.roleName]
        if (role == null) {
            HMSLogger.e(TAG, "Unknown role in $params")
            return listOf()
        }
        // The requester is looked up by id and is null when that peer is not in the store; the
        // token passes through unchanged.
        return listOf(
            SDKUpdate.HMSRoleChangeRequest(store.getPeerById(params.requested_by), role, params.token)
        )
    }
}
