package live.hms.video.media.settings

import live.hms.video.events.IAnalyticsPropertiesProvider
import live.hms.video.media.codec.HMSAudioCodec

/**
 * A struct that represents audio settings of the [HMSAudioTrack].
 * This include bitrate and codec of the track.
 *
 * @param codec codec that the track uses while negotiation
 * @param maxBitrate max bitrate that the track will be sending to the room.
 * @param volume volume of the track that needs to be applied
 * @param useHardwareAcousticEchoCanceler if true , tries to use device's built in hardware acoustic echo canceler
 */
class HMSAudioTrackSettings private constructor(
    val volume: Double,
    val maxBitrate: Int,
    val codec: HMSAudioCodec,
    val useHardwareAcousticEchoCanceler: Boolean
) : IAnalyticsPropertiesProvider {

    /**
     * The constructor is private, so instances only come from here. The defaults are volume 1.0,
     * bitrate 32_000, OPUS and the hardware echo canceler on.
     */
    class Builder {
        private var volume: Double = 1.0
        private var maxBitRate = 32_000
        private var codec = HMSAudioCodec.OPUS
        private var useHardwareAcousticEchoCanceler = true
        fun build(): HMSAudioTrackSettings {
            return HMSAudioTrackSettings(
                volume,
                maxBitRate,
                codec,
                useHardwareAcousticEchoCanceler
            )
        }

        fun volume(volume: Double): Builder {
            this.volume = volume
            return this
        }

        /**
         * @suppress
         */
        fun codec(codec: HMSAudioCodec): Builder {
            this.codec = codec
            return this
        }
        /**
         * No range check is made. Zero or negative values are stored as given, and the same holds
         * for volume().
         */
        fun maxBitrate(maxBitrate: Int): Builder {
            maxBitRate = maxBitrate
            return this
        }

        fun setUseHardwareAcousticEchoCanceler(useHardwareAcousticEchoCanceler: Boolean): Builder {
            this.useHardwareAcousticEchoCanceler = useHardwareAcousticEchoCanceler
            return this
        }
    }

    /**
     * This returns a Builder preloaded with this instance's values, so one field can be changed
     * without touching this immutable object. For example,
     * settings.builder().maxBitrate(64_000).build() keeps the volume and codec.
     */
    fun builder(): Builder {
        return Builder()
            .volume(volume)
            .maxBitrate(maxBitrate)
            .codec(codec)
            .setUseHardwareAcousticEchoCanceler(useHardwareAcousticEchoCanceler)
    }

    /**
     * Volume and the echo canceler flag are not reported. The codec goes in as the enum value
     * itself.
     */
    override fun toAnalyticsProperties(): HashMap<String, Any> {
        return hashMapOf(
            "audio_bitrate" to maxBitrate,
            "audio_codec" to codec
        )
    }
}
