package live.hms.video.sdk.models.enums

/**
 * Declared in order of increasing detail, from OFF to VERBOSE.
 */
enum class HMSAnalyticsEventLevel {
    OFF, // Analytics disabled
    ERROR, // Errors only
    INFO, // Log some critical events
    VERBOSE, // Log all possible events
}
