package live.hms.video.sdk.models.enums

/**
 * Updates about a peer. Used in [live.hms.video.sdk.HMSUpdateListener]
 */
enum class HMSPeerUpdate {
    PEER_JOINED,
    PEER_LEFT,
    BECAME_DOMINANT_SPEAKER,
    NO_DOMINANT_SPEAKER,
    ROLE_CHANGED,
    METADATA_CHANGED,
    NAME_CHANGED
}
