/*
 * Sends a role change request for a peer through the transport and reports the outcome to the
 * given listener.
 */
package live.hms.video.sdk

import live.hms.video.error.HMSException
import live.hms.video.sdk.models.HMSPeer
import live.hms.video.sdk.models.role.HMSRole

internal suspend fun SDKDelegate.requestRoleChange(
    forPeer: HMSPeer,
    toRole: HMSRole,
    force: Boolean,
    hmsActionResultListener: HMSActionResultListener
) {
    try {
        // A request for the local peer always passes true as force, whatever the caller gave.
        if (forPeer.isLocal) {
            transportLayer.roleChangeRequest(
                forPeer.peerID,
                toRole.name,
                true
            )
        } else {
            transportLayer.roleChangeRequest(
                forPeer.peerID,
                toRole.name,
                force
            )
        }
        // This is reached only when the transport call returns without an HMSException.
        hmsActionResultListener.onSuccess()
    } catch (ex: HMSException) {
        hmsActionResultListener.onError(ex)
    }
}
