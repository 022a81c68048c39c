package live.hms.video.sdk.managers

import live.hms.video.sdk.SDKStore
import live.hms.video.sdk.models.HMSNotifications
import live.hms.video.sdk.models.SDKUpdate
import live.hms.video.sdk.models.enums.HMSPeerUpdate
import live.hms.video.utils.HMSLogger

/**
 * Stores the local peer's role, the room's known roles and the role's subscribe degradation
 * params. A change of an earlier known role is reported as ROLE_CHANGED of the local peer.
 */
internal class OnPolicyChangeManager(override val store: SDKStore) : IManager<HMSNotifications.PolicyChange> {
    companion object {
        private const val TAG = "OnPolicyChangeManager"
    }

    override fun manage(params: HMSNotifications.PolicyChange): List<SDKUpdate> {
        val role = params.rolesMap[params.roleName]
        if (role == null) {
            HMSLogger.e(TAG, "Role ${params.roleName} is not among the known roles ${params.rolesMap.keys}")
            return listOf()
        }
        val oldRole = store.role
        store.rolesMap = params.rolesMap
        store.role = role
        store.subscribeDegradationParams = role.subscribeParams?.subscribeDegradationParam

        val localPeer = store.localPeer ?: return listOf()
        localPeer.hmsRole = role
        return if (oldRole != null && oldRole.name != role.name) {
            listOf(SDKUpdate.Peer(HMSPeerUpdate.ROLE_CHANGED, localPeer))
        } else {
            listOf()
        }
    }
}
