/*
 * Two singleton signals, mute all and unmute all, which the audio focus flow emits.
 */
package live.hms.video.sdk.managers.local.muteonphonecall.helpers

internal sealed class PhoneCallEvents {
    object MUTE_ALL: PhoneCallEvents()
    object UNMUTE_ALL: PhoneCallEvents()
}
