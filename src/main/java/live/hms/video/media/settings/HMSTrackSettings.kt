/*
 * Bundles optional video and audio settings with a simulcast flag. It is built through a Builder
 * that starts from the QVGA video preset and default audio settings. build checks the combination,
 * and toAnalyticsProperties flattens it into one map for analytics.
 */
package live.hms.video.media.settings

import live.hms.video.error.ErrorFactory
import live.hms.video.events.IAnalyticsPropertiesProvider

/**
 * A struct to hold the configuration of the [HMSVideoTrack] and [HMSAudioTrack].
 * It contains [HMSVideoTrackSettings] and [HMSAudioTrackSettings] .
 *
 * @property videoSettings configuration of the local [HMSVideoTrack]
 * @property audioSettings configuration of the local [HMSAudioTrack]
 * @property simulcast configuration of simulcast
 */
class HMSTrackSettings private constructor (
    val videoSettings: HMSVideoTrackSettings?,
    val audioSettings: HMSAudioTrackSettings?,
    val simulcast: Boolean
) : IAnalyticsPropertiesProvider {

    class Builder {
        private var video: HMSVideoTrackSettings? = DefaultVideoSettings.QVGA
        private var audio: HMSAudioTrackSettings? = HMSAudioTrackSettings.Builder().build()
        private var simulcast: Boolean = false

        fun audio(audio: HMSAudioTrackSettings?): Builder {
            this.audio = audio
            return this
        }

        fun build(): HMSTrackSettings {
            val video = video
            // At least one of video or audio must remain, so clearing both with video(null) and
            // audio(null) throws NothingToReturn.
            if(video == null && audio == null) throw ErrorFactory.TracksErrors.NothingToReturn(ErrorFactory.Action.TRACK)
            // Simulcast needs video settings, but audio may be null while simulcast is on.
            if(video == null && simulcast) throw ErrorFactory.TracksErrors.InvalidVideoSettings(ErrorFactory.Action.TRACK)
            return HMSTrackSettings(
                videoSettings = video,
                audioSettings = this.audio,
                simulcast = this.simulcast,
            )
        }

        fun simulcast(simulcast: Boolean): Builder {
            this.simulcast = simulcast
            return this
        }

        fun video(video: HMSVideoTrackSettings?): Builder {
            this.video = video
            return this
        }
    }

    /**
     * Starts with the two enabled flags, then merges each present sub-map. Video is merged last,
     * so its values win on any key it shares with audio.
     */
    override fun toAnalyticsProperties(): HashMap<String, Any> {
        val analyticsProperties = hashMapOf<String, Any>(
            "audio_enabled" to (audioSettings != null),
            "video_enabled" to (videoSettings != null)
        )
        audioSettings?.toAnalyticsProperties()?.let {
            analyticsProperties.putAll(it)
        }
        videoSettings?.toAnalyticsProperties()?.let {
            analyticsProperties.putAll(it)
        }
        return analyticsProperties
    }
}
