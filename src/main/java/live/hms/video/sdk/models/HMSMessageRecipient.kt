/*
 * Describes a message's target: a single peer, a set of roles, or, by default, a broadcast.
 */
package live.hms.video.sdk.models

import live.hms.video.sdk.models.enums.HMSMessageRecipientType
import live.hms.video.sdk.models.role.HMSRole

class HMSMessageRecipient(
    var recipientPeer: HMSPeer? = null,
    var recipientRoles: List<HMSRole> = arrayListOf(),
    var recipientType: HMSMessageRecipientType = HMSMessageRecipientType.BROADCAST
)
