/*
 * Callback contract taking one AudioChangeEvent for each reported audio focus change.
 */
package live.hms.video.audio

interface AudioManagerFocusChangeCallbacks {
    fun onAudioFocusChange(event: AudioChangeEvent)
}
