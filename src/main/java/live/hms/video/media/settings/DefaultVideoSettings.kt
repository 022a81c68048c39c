/*
 * Six preset video track settings, each a 16:9 resolution paired with a maximum bitrate that grows
 * with pixel count; for example, 1280 by 720 is capped at 2,500,000 bits per second.
 */
package live.hms.video.media.settings

object DefaultVideoSettings {
    val QVGA = HMSVideoTrackSettings.Builder()
        .resolution(HMSVideoResolution(320, 180))
        .maxBitrate(150_000)
        .build()
    val VGA = HMSVideoTrackSettings.Builder()
        .resolution(HMSVideoResolution(640, 360))
        .maxBitrate(500_000)
        .build()
    /**
     * QVGA, VGA and this preset supply the default low, medium and high simulcast layers.
     */
    val SHD = HMSVideoTrackSettings.Builder()
        .resolution(HMSVideoResolution(960, 540))
        .maxBitrate(1_200_000)
        .build()
    val HD = HMSVideoTrackSettings.Builder()
        .resolution(HMSVideoResolution(1280, 720))
        .maxBitrate(2_500_000)
        .build()
    val FHD = HMSVideoTrackSettings.Builder()
        .resolution(HMSVideoResolution(1920, 1080))
        .maxBitrate(4_000_000)
        .build()
    val QHD = HMSVideoTrackSettings.Builder()
        .resolution(HMSVideoResolution(2560, 1440))
        .maxBitrate(8_000_000)
        .build()
}
