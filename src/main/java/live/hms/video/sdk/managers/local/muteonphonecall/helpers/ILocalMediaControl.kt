/*
 * Reads and toggles local audio and video; the getters return nullable Booleans that callers must
 * handle.
 */
package live.hms.video.sdk.managers.local.muteonphonecall.helpers

internal interface ILocalMediaControl {
    fun isLocalVideoEnabled(): Boolean?
    fun isLocalAudioEnabled(): Boolean?
    fun setLocalVideoEnabled(enable: Boolean)
    fun setLocalAudioEnabled(enable: Boolean)
}
