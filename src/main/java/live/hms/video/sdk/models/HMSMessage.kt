package live.hms.video.sdk.models

import java.util.Date

/**
 * time and sender are var, so they can change after construction.
 */
data class HMSMessage(
    val message: String,
    val type: String,
    val recipient: HMSMessageRecipient = HMSMessageRecipient(),
    // ts on for message is server receive time.
    var time: Date,
    var sender: HMSPeer,
)
