/*
 * Carries an error code, name, action and description, plus extra params, and turns them into a
 * map of analytics properties.
 */
package live.hms.video.error

import live.hms.video.events.IAnalyticsPropertiesProvider

/**
 * @suppress
 */
class HMSException(
    val code: Int,
    val name: String,
    val action: String,
    override val message: String,
    description: String,
    nativeError: Throwable? = null,
    var isTerminal: Boolean = true,
    internal val params: HashMap<String, Any?> = HashMap()
) : Exception(message, nativeError), IAnalyticsPropertiesProvider {

    /**
     * @suppress
     */
    var description: String = description
        /**
         * Readable everywhere but changeable only inside this module.
         */
        internal set


    /**
     * @suppress
     */
    override fun toAnalyticsProperties(): HashMap<String, Any> {
        // The returned map is params itself, not a copy, so these five keys are written into it
        // and stay there; null values already in params survive the cast.
        @Suppress("UNCHECKED_CAST")
        val map = params as HashMap<String, Any>
        map["error_code"] = code
        map["error_message"] = message
        map["error_description"] = description
        map["action"] = action
        map["is_terminal"] = isTerminal
        return map
    }

    /**
     * @suppress
     */
    override fun toString(): String {
        return "$name: $message [code=$code, action=$action, description=$description, cause=$cause]"
    }
}
