/*
 * Builds WebRTC MediaConstraints for three negotiation cases and for local audio capture, each as
 * a fresh object, so adding to one does not affect another. Negotiation constraints go in the
 * mandatory list, while the audio processing flags go in the optional list. Every entry is a
 * string key-value pair made through kv from the string constants declared at the top.
 */
package live.hms.video.factories

import org.webrtc.MediaConstraints

/**
 * Builds the [MediaConstraints] used for offers, answers and local audio tracks.
 */
internal object MediaConstraintsFactory {
        /**
         * Constraint values are passed as strings, so booleans are written as these two literals.
         */
        const val kValueTrue = "true"
        const val kValueFalse = "false"

        const val kCombinedAudioVideoBwe = "googCombinedAudioVideoBwe"
        const val kUseRtpMux = "googUseRtpMUX"

        const val kAudioNetworkAdaptorConfig = "googAudioNetworkAdaptorConfig"

        // Constraints for the capabilities of the peer connection.
        const val kOfferToReceiveAudio = "OfferToReceiveAudio"
        const val kOfferToReceiveVideo = "OfferToReceiveVideo"
        const val kEnableDtlsSrtp = "DtlsSrtpKeyAgreement"
        // Enables data channels.
        const val kEnableRtpDataChannels = "RtpDataChannels"
        // Google specific constraints.
        const val kExperimentalAutoGainControl = "googAutoGainControl2"
        const val kAutoGainControl = "googAutoGainControl"
        const val kNoiseSuppression = "googNoiseSuppression"
        const val kExperimentalNoiseSuppression = "googNoiseSuppression2"
        const val kHighpassFilter = "googHighpassFilter"
        const val kAudioMirroring = "googAudioMirroring"
        const val kEnableIPv6 = "googIPv6"
        const val kEnableDscp = "googDscp"
        const val kEnableVideoSuspendBelowMinBitrate = "googSuspendBelowMinBitrate"
        const val kNumSimulcastLayers = "googNumSimulcastLayers"
        const val kCpuOveruseDetection = "googCpuOveruseDetection"
        const val kScreencastMinBitrate = "googScreencastMinBitrate"
        /**
         * Only makeIceRestartPublishOfferConstraints sets this key, and it sets it to true.
         */
        const val kIceRestart = "IceRestart"
        const val kVoiceActivityDetection = "VoiceActivityDetection"
        const val kTypingNoiseDetection = "googTypingNoiseDetection"
        const val kRawPacketizationForVideoEnabled = "googRawPacketizationForVideoEnabled"
        const val kGoogEchoCancellation = "googEchoCancellation"
    
    /**
     * Takes in a key and a value to return a [MediaConstraints.KeyValuePair]
     */
    private fun kv(key: String, value: String): MediaConstraints.KeyValuePair = MediaConstraints.KeyValuePair(key, value)

    /**
     * Same as the publish offer but with IceRestart set to true, so the offer asks for an ICE
     * restart; both receive flags stay false as in the normal publish offer.
     */
    fun makeIceRestartPublishOfferConstraints() : MediaConstraints {
        val mediaConstraints = MediaConstraints()
        val mandatory = mediaConstraints.mandatory

        // Don't offer to receive any audio or video
        mandatory.add(kv(kOfferToReceiveAudio, kValueFalse))
        mandatory.add(kv(kOfferToReceiveVideo, kValueFalse))
        mandatory.add(kv(kIceRestart, kValueTrue))

        return mediaConstraints
    }

    /**
     * Produces exactly the same two pairs as makePublishOfferConstraints, with no IceRestart
     * entry.
     */
    fun makeSubscribeAnswerConstraints() : MediaConstraints {
        val mediaConstraints = MediaConstraints()
        val mandatory = mediaConstraints.mandatory

        // Don't offer to receive any audio or video
        mandatory.add(kv(kOfferToReceiveAudio, kValueFalse))
        mandatory.add(kv(kOfferToReceiveVideo, kValueFalse))

        return mediaConstraints
    }

    fun makePublishOfferConstraints() : MediaConstraints {
        val mediaConstraints = MediaConstraints()
        val mandatory = mediaConstraints.mandatory

        // Don't offer to receive any audio or video
        mandatory.add(kv(kOfferToReceiveAudio, kValueFalse))
        mandatory.add(kv(kOfferToReceiveVideo, kValueFalse))

        return mediaConstraints
    }

    /**
     * Noise suppression and echo cancellation are added to the optional set rather than the
     * mandatory one, and other audio flags are left at WebRTC's defaults.
     */
    fun makeLocalAudioTrackConstraints() : MediaConstraints {
        val mediaConstraints = MediaConstraints()
        val optionalSet = mediaConstraints.optional

        optionalSet.add(kv(kNoiseSuppression, kValueTrue))
        optionalSet.add(kv(kGoogEchoCancellation, kValueTrue))

        return mediaConstraints
    }
}
