/*
 * Contract for local tracks: muting and changing the description.
 */
package live.hms.video.media.tracks

interface HMSLocalTrack {
    fun setMute(mute: Boolean)
    fun setDescription(description: String)
}
