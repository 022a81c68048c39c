package live.hms.video.sdk.models.enums

/**
 * built-in message types the SDK can understand
 * [CHAT] basic chat message that will be rendered in the apps
 * [PLUGIN] a transmission or framework-driven message that is not
 * usually rendered/displayed in the apps
 */
object HMSMessageType {
    /**
     * Kept as string constants, not an enum, so other types fit alongside.
     */
    const val CHAT = "chat"
    const val PLUGIN = "plugin"
}
