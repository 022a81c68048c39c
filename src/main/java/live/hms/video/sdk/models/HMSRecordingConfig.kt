/*
 * Immutable recording request settings: the meeting URL, the RTMP target URLs and a record flag.
 */
package live.hms.video.sdk.models

data class HMSRecordingConfig(
    val meetingUrl: String,
    val rtmpUrls: List<String>,
    val record: Boolean
)
