package live.hms.video.sdk.models

import live.hms.video.error.HMSException

/**
 * A [HMSServerRecordingState] object contains the current state of the server-side recording.
 *
 * @param running Indicates if the recording is currently running.
 * @param startedAt The timestamp at which the recording started.
 * @param error The error state of the recording.
 */
data class HMSServerRecordingState(
    val running: Boolean,
    val error: HMSException?,
    val startedAt: Long?,
)
