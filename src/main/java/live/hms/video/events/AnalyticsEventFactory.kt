/*
 * Builds AnalyticsEvent instances with fixed names and levels for stats, failures, audio state and
 * video degradation. Failure builders take an HMSException and use its toAnalyticsProperties map
 * as the event properties, while the others build small maps from their arguments. Every event
 * here is marked as not including PII. The stats and audio builders use INFO and all others use
 * ERROR.
 */
package live.hms.video.events

import androidx.annotation.Keep
import java.util.Date
import live.hms.video.audio.HMSAudioManager
import live.hms.video.error.HMSException
import live.hms.video.sdk.models.enums.HMSAnalyticsEventLevel

/**
 * @suppress
 */
@Keep
object AnalyticsEventFactory {

    /**
     * Keys for the join timestamps, each stored as epoch milliseconds in string form, so a Date
     * 1.5 seconds past the epoch becomes "1500".
     */
    private const val cRequestedAt = "requested_at"
    private const val cRespondedAt = "responded_at"

    /**
     * Properties come straight from the provider, so the event holds whatever map it returns.
     */
    fun performance(stats: IAnalyticsPropertiesProvider): AnalyticsEvent {
        return AnalyticsEvent(
            "perf.stats",
            HMSAnalyticsEventLevel.INFO,
            false,
            stats.toAnalyticsProperties()
        )
    }

    fun rtcStats(stats: IAnalyticsPropertiesProvider): AnalyticsEvent {
        return AnalyticsEvent(
            "rtc.stats",
            HMSAnalyticsEventLevel.INFO,
            false,
            stats.toAnalyticsProperties()
        )
    }

    /**
     * @param requestedAt - time when join was called
     */
    fun join(requestedAt: Date, respondedAt: Date, error: HMSException): AnalyticsEvent {
        // A fresh map is built here, unlike the other failure builders, so the error's entries are
        // copied in rather than its map being used as is; the error keys are added after the two
        // timestamps and would replace them on a clash.
        val p = hashMapOf<String, Any>(
            cRequestedAt to requestedAt.time.toString(),
            cRespondedAt to respondedAt.time.toString()
        )
        p.putAll(error.toAnalyticsProperties())
        return AnalyticsEvent(
            "join.failed",
            HMSAnalyticsEventLevel.ERROR,
            false,
            p
        )
    }

    /**
     * The exception's own params map becomes the event's properties, so later writes to either one
     * show up in both.
     */
    fun publishFail(error: HMSException): AnalyticsEvent {
        return AnalyticsEvent(
            "publish.failed",
            HMSAnalyticsEventLevel.ERROR,
            false,
            error.toAnalyticsProperties()
        )
    }

    fun subscribeFail(error: HMSException): AnalyticsEvent {
        return AnalyticsEvent(
            "subscribe.failed",
            HMSAnalyticsEventLevel.ERROR,
            false,
            error.toAnalyticsProperties()
        )
    }

    fun connect(error: HMSException): AnalyticsEvent {
        return AnalyticsEvent(
            "connect.failed",
            HMSAnalyticsEventLevel.ERROR,
            false,
            error.toAnalyticsProperties()
        )
    }

    fun videoPublishFail(error: HMSException): AnalyticsEvent {
        return AnalyticsEvent(
            "videopresence.failed",
            HMSAnalyticsEventLevel.ERROR,
            false,
            error.toAnalyticsProperties()
        )
    }

    fun audioPublishFail(error: HMSException): AnalyticsEvent {
        return AnalyticsEvent(
            "audiopresence.failed",
            HMSAnalyticsEventLevel.ERROR,
            false,
            error.toAnalyticsProperties()
        )
    }

    /**
     * Degradation and restoration share one event name and differ only by their keys; all numbers
     * are sent as strings.
     */
    fun degradation(degradedAt: Long, trackId: String): AnalyticsEvent {
        return AnalyticsEvent(
            "video.degradation.stats",
            HMSAnalyticsEventLevel.ERROR,
            false,
            hashMapOf(
                "trackID" to trackId,
                "degradedAt" to degradedAt.toString()
            )
        )
    }

    /**
     * duration is taken from the caller, not worked out here from recoveredAt minus degradedAt.
     */
    fun restoration(recoveredAt: Long, trackId: String, degradedAt: Long, duration: Long, hidden: Boolean): AnalyticsEvent {
        return AnalyticsEvent(
            "video.degradation.stats",
            HMSAnalyticsEventLevel.ERROR,
            false,
            hashMapOf(
                "trackID" to trackId,
                "recoveredAt" to recoveredAt.toString(),
                "degradedAt" to degradedAt.toString(),
                "duration" to duration.toString(),
                "hidden" to hidden.toString()
            )
        )
    }

    /**
     * AEC stats.
     * isHardwareAEC - whether AEC is hardware or sdk.
     *
     */
    fun audioEchoCancellation(isHardwareAEC: Boolean): AnalyticsEvent {
        // Unlike most builders, the flag is stored as a Boolean, not a string.
        return AnalyticsEvent(
            name = "aec.isHardware",
            level = HMSAnalyticsEventLevel.INFO,
            includesPII = false,
            properties = hashMapOf(
                "isHardwareAEC" to isHardwareAEC
            )
        )
    }

    fun selectedAudioDevice(selectedDevice: HMSAudioManager.AudioDevice): AnalyticsEvent {
        // The when is an expression without else, so each AudioDevice value needs a branch here or
        // the code will not compile.
        val d = when (selectedDevice) {
            HMSAudioManager.AudioDevice.SPEAKER_PHONE -> "speakerphone"
            HMSAudioManager.AudioDevice.WIRED_HEADSET -> "wiredhs"
            HMSAudioManager.AudioDevice.EARPIECE -> "earpiece"
            HMSAudioManager.AudioDevice.BLUETOOTH -> "bt"
            HMSAudioManager.AudioDevice.NONE -> "none"
        }
        return AnalyticsEvent(
            "audio.stats",
            HMSAnalyticsEventLevel.INFO,
            false,
            hashMapOf("speakerOutput" to d)
        )
    }

    /**
     * legacyFocus true gives "legacy" and false gives "8.0-focus"; time goes out as a string.
     */
    fun audioFocusStarted(time: Long, legacyFocus: Boolean): AnalyticsEvent {
        return AnalyticsEvent(
            "audio.focus.type",
            HMSAnalyticsEventLevel.INFO,
            false,
            hashMapOf(
                "time" to time.toString(),
                "focus" to if (legacyFocus) "legacy" else "8.0-focus"
            )
        )
    }

    fun disconnect(error: HMSException): AnalyticsEvent {
        return AnalyticsEvent(
            "disconnected",
            HMSAnalyticsEventLevel.ERROR,
            false,
            error.toAnalyticsProperties()
        )
    }

    fun consistency(error: HMSException): AnalyticsEvent {
        return AnalyticsEvent(
            "consistency.failed",
            HMSAnalyticsEventLevel.ERROR,
            false,
            error.toAnalyticsProperties()
        )
    }

    fun focusOwnedStatus(owned: String): AnalyticsEvent {
        return AnalyticsEvent(
            "audio.focus.owned",
            HMSAnalyticsEventLevel.INFO,
            false,
            hashMapOf("focusGained" to owned)
        )
    }

    /**
     * Each argument may be null; toString on a null gives the text "null", so every key is always
     * present.
     */
    fun localPeerIdInconsistency(
        internalLocalPeerId: String?,
        appLocalPeerId: String?,
        leavePeerId: String?
    ): AnalyticsEvent {
        return AnalyticsEvent(
            name = "peer.error.localpeerid",
            level = HMSAnalyticsEventLevel.ERROR,
            includesPII = false,
            properties = hashMapOf(
                "internalLocalPeerName" to internalLocalPeerId.toString(),
                "correctLocalPeerName" to appLocalPeerId.toString(),
                "peerId" to leavePeerId.toString()
            )
        )
    }
}
