package live.hms.video.sdk.managers.local.muteonphonecall.helpers

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.onEach
import live.hms.video.sdk.managers.local.muteonphonecall.PeersMuteState
import live.hms.video.sdk.models.enums.HMSRoomUpdate
import live.hms.video.utils.HMSLogger

/**
 * Mutes the local and remote audio while a phone call holds the audio focus, and puts back what
 * was there before when the call ends.
 */
internal class PhoneMutingUseCase {

    private val TAG = "PhoneMutingUseCase"

    /**
     * What MUTE_ALL found, kept until UNMUTE_ALL restores it. Null while nothing is muted for a
     * call.
     */
    private var stateBeforeCall: StateBeforeCall? = null

    private data class StateBeforeCall(
        val localAudioEnabled: Boolean?,
        val peersMuteState: PeersMuteState
    )

    /**
     * The returned flow does the muting as it is collected. Events come through only while there
     * is a local peer. A second MUTE_ALL keeps the first one's state, and an UNMUTE_ALL with
     * nothing muted for a call changes nothing, so the user's own mute is never undone.
     */
    fun execute(
        local: ILocalMediaControl,
        peer: IPeerMediaControl,
        hasLocalPeer: () -> Boolean,
        audioFocusFlow: Flow<PhoneCallEvents>,
        onRoomUpdate: (HMSRoomUpdate) -> Unit
    ): Flow<PhoneCallEvents> = audioFocusFlow.onEach { event ->
        if (!hasLocalPeer()) {
            HMSLogger.d(TAG, "Ignoring $event, there is no local peer")
            return@onEach
        }
        when (event) {
            PhoneCallEvents.MUTE_ALL -> muteAll(local, peer, onRoomUpdate)
            PhoneCallEvents.UNMUTE_ALL -> unmuteAll(local, peer, onRoomUpdate)
        }
    }

    private fun muteAll(
        local: ILocalMediaControl,
        peer: IPeerMediaControl,
        onRoomUpdate: (HMSRoomUpdate) -> Unit
    ) {
        if (stateBeforeCall != null) {
            HMSLogger.d(TAG, "Already muted for a call")
            return
        }
        val state = StateBeforeCall(local.isLocalAudioEnabled(), peer.peerAudioState())
        stateBeforeCall = state
        HMSLogger.d(TAG, "Muting for a call, state before: $state")

        if (state.localAudioEnabled == true) {
            local.setLocalAudioEnabled(false)
        }
        peer.setPeerAudioState(PeersMuteState.PEERS_MUTE, state.localAudioEnabled != true)
        onRoomUpdate(HMSRoomUpdate.ROOM_MUTED)
    }

    private fun unmuteAll(
        local: ILocalMediaControl,
        peer: IPeerMediaControl,
        onRoomUpdate: (HMSRoomUpdate) -> Unit
    ) {
        val state = stateBeforeCall
        if (state == null) {
            HMSLogger.d(TAG, "Nothing was muted for a call")
            return
        }
        stateBeforeCall = null
        HMSLogger.d(TAG, "Call over, restoring $state")

        if (state.localAudioEnabled == true) {
            local.setLocalAudioEnabled(true)
        }
        peer.setPeerAudioState(state.peersMuteState, state.localAudioEnabled != true)
        onRoomUpdate(HMSRoomUpdate.ROOM_UNMUTED)
    }
}
