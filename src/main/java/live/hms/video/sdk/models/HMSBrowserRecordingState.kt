/*
 * Holds browser recording status, with an optional error and start and stop times.
 */
package live.hms.video.sdk.models

import live.hms.video.error.HMSException

data class HMSBrowserRecordingState(
    val running: Boolean,
    val error: HMSException?,
    val startedAt: Long?,
    val stoppedAt: Long?
)
