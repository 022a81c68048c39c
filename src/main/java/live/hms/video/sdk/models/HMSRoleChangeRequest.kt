/*
 * Role change suggested by an optional peer, with a token hidden outside the module.
 */
package live.hms.video.sdk.models

import live.hms.video.sdk.models.role.HMSRole

data class HMSRoleChangeRequest(
    val requestedBy: HMSPeer?,
    val suggestedRole: HMSRole,
    internal val token: String
)
