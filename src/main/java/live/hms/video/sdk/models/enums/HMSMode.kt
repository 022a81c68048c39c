package live.hms.video.sdk.models.enums

/**
 * This is the mode in which the SDK will be, whether it will be publishing or subscribing streams.
 */
enum class HMSMode {

    /**
     * SDK will be publishing and subscribing audio and video tracks
     */
    PUBLISH_AND_SUBSCRIBE,

    /**
     * SDK will be publishing only audio and video tracks
     */
    PUSHLISH_ONLY,

    /**
     * SDK will be subscribing audio and video tracks
     */
    SUBSCRIBE_ONLY,

    /**
     * SDK will be automatically subscribing to other peers and
     * publishing if the local peer has permissions.
     */
    AUTO
}
