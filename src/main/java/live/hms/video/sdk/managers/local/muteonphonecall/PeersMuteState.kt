/*
 * Three-way result of checking remote audio, also used to choose how to set their mute state.
 */
package live.hms.video.sdk.managers.local.muteonphonecall

internal enum class PeersMuteState {
    NO_PEERS,
    PEERS_MUTE,
    PEERS_UNMUTED
}
