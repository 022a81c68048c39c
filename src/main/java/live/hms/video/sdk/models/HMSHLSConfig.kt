package live.hms.video.sdk.models

/**
 * @suppress
 */
data class HMSHLSConfig(
    val meetingURLVariants: List<HMSHLSMeetingURLVariant>,
    val hmsHlsRecordingConfig: HMSHlsRecordingConfig? = null
)
