/*
 * Enumerates named SDK actions, from device switching and joining to leaving and plugins.
 */
package live.hms.video.error

enum class HMSAction {
    SwitchDevice, GetLocalStream, GetLocalScreen, Join, Publish,
    Subscribe, Unsubscribe, Unpublish, Failure, RestartIce, Leave,
    None, VIDEO_PLUGINS, AUDIO_PLUGINS
}
