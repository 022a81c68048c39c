package live.hms.video.sdk.managers

/**
 * enum for current run state
 */
public enum class DegradationRunState{
    /**
     * Exactly one of these two values describes the run state at a time.
     */
    RUNNING,
    PAUSED
}
