/*
 * Immutable video settings built through Builder. To make a copy with one value changed, call
 * builder(), change that value and call build. toAnalyticsProperties flattens the settings into
 * analytics keys.
 */
package live.hms.video.media.settings

import live.hms.video.events.IAnalyticsPropertiesProvider
import live.hms.video.media.codec.HMSVideoCodec

/**
 * A struct that represents video settings of the [live.hms.video.media.tracks.HMSVideoTrack]:
 * codec, resolution, max bitrate and max frame rate.
 */
class HMSVideoTrackSettings private constructor(
    val codec: HMSVideoCodec,
    val resolution: HMSVideoResolution,
    val maxBitRate: Int,
    val maxFrameRate: Int
) : IAnalyticsPropertiesProvider {

    /**
     * The defaults are VP8 at 320x180, 150_000 and 30 fps.
     */
    class Builder {
        private var codec = HMSVideoCodec.VP8
        private var resolution = HMSVideoResolution(320, 180)
        private var maxBitRate = 150_000
        private var maxFrameRate = 30

        fun codec(codec: HMSVideoCodec): Builder {
            this.codec = codec
            return this
        }

        fun resolution(resolution: HMSVideoResolution): Builder {
            this.resolution = resolution
            return this
        }

        fun maxBitrate(maxBitrate: Int): Builder {
            this.maxBitRate = maxBitrate
            return this
        }

        fun maxFrameRate(maxFrameRate: Int): Builder {
            this.maxFrameRate = maxFrameRate
            return this
        }

        /**
         * The values are passed on exactly as set, without checks.
         */
        fun build(): HMSVideoTrackSettings = HMSVideoTrackSettings(codec, resolution, maxBitRate, maxFrameRate)
    }

    /**
     * A Builder preloaded with this instance's values.
     */
    fun builder(): Builder = Builder()
        .codec(codec)
        .resolution(resolution)
        .maxBitrate(maxBitRate)
        .maxFrameRate(maxFrameRate)

    enum class CameraFacing {
        FRONT,
        BACK
    }

    /**
     * The resolution becomes a single string; 320 by 180 gives "320x180". The codec goes in as the
     * enum value.
     */
    override fun toAnalyticsProperties(): HashMap<String, Any> {
        return hashMapOf(
            "video_bitrate" to maxBitRate,
            "video_codec" to codec,
            "video_framerate" to maxFrameRate,
            "video_resolution" to "${resolution.width}x${resolution.height}"
        )
    }

    /**
     * Lists all four values so they can be read in logs.
     */
    override fun toString(): String =
        "HMSVideoTrackSettings{codec=$codec, resolution=$resolution, maxBitRate=$maxBitRate, maxFrameRate=$maxFrameRate}"
}
