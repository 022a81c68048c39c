package live.hms.video.sdk

import live.hms.video.sdk.models.HMSSpeaker

/**
 * Hears the audio levels of the room's current speakers.
 */
interface HMSAudioListener {
    fun onAudioLevelUpdate(speakers: Array<HMSSpeaker>)
}
