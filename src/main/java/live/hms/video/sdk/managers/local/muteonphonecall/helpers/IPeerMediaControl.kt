/*
 * Reads the peers' audio mute state and sets it, with an option to notify the peers.
 */
package live.hms.video.sdk.managers.local.muteonphonecall.helpers

import live.hms.video.sdk.managers.local.muteonphonecall.PeersMuteState

internal interface IPeerMediaControl {
    fun peerAudioState(): PeersMuteState
    fun setPeerAudioState(state: PeersMuteState, notifyPeers: Boolean)
}
