package live.hms.video.sdk.models.enums

/**
 * kinds of recipients a message can be addressed to
 */
enum class HMSMessageRecipientType {
    /**
     * The recipient kinds a message may carry: everyone, a peer, or roles.
     */
    BROADCAST, PEER, ROLES
}
