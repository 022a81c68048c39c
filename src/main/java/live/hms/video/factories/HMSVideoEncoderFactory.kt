package live.hms.video.factories

import android.os.Build
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.HardwareVideoEncoderFactory
import org.webrtc.SoftwareVideoEncoderFactory
import org.webrtc.VideoCodecInfo
import org.webrtc.VideoEncoder
import org.webrtc.VideoEncoderFactory
import org.webrtc.VideoEncoderFallback

/**
 * A [VideoEncoderFactory]
 * Overrides the createEncoder method to allow the fallback to [HardwareVideoEncoderFactory]/[SoftwareVideoEncoderFactory]
 */
internal class HMSVideoEncoderFactory(
    context: EglBase.Context?,
    enableIntelVp8Encoder: Boolean,
    enableH264HighProfile: Boolean
) : DefaultVideoEncoderFactory(
    context, enableIntelVp8Encoder, enableH264HighProfile
) {
    private val hardwareVideoEncoderFactory: VideoEncoderFactory = HardwareVideoEncoderFactory(
        context,
        enableIntelVp8Encoder,
        enableH264HighProfile
    )
    private val softwareVideoEncoderFactory: VideoEncoderFactory = SoftwareVideoEncoderFactory()

    override fun createEncoder(info: VideoCodecInfo): VideoEncoder? {
        // Both encoders are created before choosing, so the hardware one is built even on devices
        // that end up with the software encoder.
        val softwareEncoder: VideoEncoder? = softwareVideoEncoderFactory.createEncoder(info)
        val hardwareEncoder: VideoEncoder? = hardwareVideoEncoderFactory.createEncoder(info)

        // Branch order matters: the model check runs first, so matching devices never get the
        // fallback wrapper. contains() also matches longer names such as "Pixel 3a" or "Pixel 3
        // XL".
        return when {
            // Pixel 3 devices always use the software encoder
            (Build.MODEL.contains("Pixel 3")) -> softwareEncoder
            // VideoEncoderFallback takes the fallback encoder first and the primary second, so
            // hardware is tried and software takes over.
            hardwareEncoder != null && softwareEncoder != null -> // choose your fallback strategy here if both encoder were created successfully.
                VideoEncoderFallback(
                    softwareEncoder,
                    hardwareEncoder
                )
            // hardware was good to go
            hardwareEncoder != null -> hardwareEncoder
            else -> softwareEncoder
        }
    }
}
