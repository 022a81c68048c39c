/*
 * Enumerates audio focus changes: two plain events and a set of DEBUG-prefixed values.
 */
package live.hms.video.audio

enum class AudioChangeEvent {
    AUDIOFOCUS_GAIN,
    AUDIOFOCUS_LOSS_TRANSIENT,


    DEBUG_AUDIOFOCUS_GAIN_TRANSIENT,
    DEBUG_AUDIOFOCUS_GAIN_EXCLUSIVE,
    DEBUG_AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK,
    DEBUG_AUDIOFOCUS_LOSS,
    DEBUG_AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK,
    DEBUG_INVALID
}
