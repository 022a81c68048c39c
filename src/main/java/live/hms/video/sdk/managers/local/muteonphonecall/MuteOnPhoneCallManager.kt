/*
 * Builds the flow that mutes and unmutes tracks around phone calls. It wraps the store's local
 * peer and remote tracks in ILocalMediaControl and IPeerMediaControl adapters. It passes them,
 * with the store's local-peer check and the audio focus events, to PhoneMutingUseCase.execute.
 * Track and room changes made through the adapters are reported to the caller through fireUpdates.
 */
package live.hms.video.sdk.managers.local.muteonphonecall

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import live.hms.video.events.AnalyticsEventsService
import live.hms.video.media.tracks.HMSRemoteAudioTrack
import live.hms.video.sdk.SDKStore
import live.hms.video.sdk.managers.local.muteonphonecall.helpers.ILocalMediaControl
import live.hms.video.sdk.managers.local.muteonphonecall.helpers.IPeerMediaControl
import live.hms.video.sdk.managers.local.muteonphonecall.helpers.PhoneCallEvents
import live.hms.video.sdk.managers.local.muteonphonecall.helpers.PhoneMutingUseCase
import live.hms.video.sdk.models.SDKUpdate
import live.hms.video.sdk.models.enums.HMSTrackUpdate
import live.hms.video.utils.HMSLogger

/**
 * Builds the phone call flow that mutes and unmutes local and remote tracks in the store.
 */
internal class MuteOnPhoneCallManager(
    private val store: SDKStore,
    private val analyticsService: AnalyticsEventsService,
    private val audioFocusFlow: Flow<PhoneCallEvents>
) {

    private val TAG = this::class.java.simpleName

    /**
     * Reports whether remote audio tracks are absent, all muted, or any unmuted.
     */
    private fun peerAudioState(): PeersMuteState {
        // Find out all the peers that are muted
        HMSLogger.v(TAG, "Checking if peers are muted")

        // Works on a copy of the remote tracks, so the checks below read a fixed set of tracks.
        val map = store.remoteTrackCopy

        val peerTracks = map.map {
            it.second.track
        }

        val remoteAudioTracks = peerTracks.filterIsInstance<HMSRemoteAudioTrack>()

        HMSLogger.v(TAG, "Received ${remoteAudioTracks.size} to check")
        // If none is found, every remote audio track is muted
        val state = remoteAudioTracks.firstOrNull {
            // A track counts as unmuted only if its volume is not zero. For example, volumes 0.0
            // and 0.5 give PEERS_UNMUTED, volumes 0.0 and 0.0 give PEERS_MUTE, and no remote audio
            // tracks give NO_PEERS.
            it.volume != 0.0
        }?.let {
            PeersMuteState.PEERS_UNMUTED
        } ?: if (remoteAudioTracks.isEmpty()) {
            PeersMuteState.NO_PEERS
        } else {
            PeersMuteState.PEERS_MUTE
        }
        HMSLogger.v(TAG, "Done checking if peers are muted")
        return state
    }


    /**
     * The caller's fireUpdates receives every track and room update produced while the returned
     * flow runs.
     */
    fun onPhoneCallManager(fireUpdates: (List<SDKUpdate>) -> Unit): Flow<PhoneCallEvents> {
        val phoneMutingUsecase = PhoneMutingUseCase()

        val localMediaControl = object : ILocalMediaControl {
            // Returns null when there is no local peer or no audio track, otherwise true if the
            // track is not muted.
            override fun isLocalAudioEnabled(): Boolean? {
                return store.localPeer?.audioTrack?.let { !it.isMute }
            }

            override fun isLocalVideoEnabled(): Boolean? {
                return store.localPeer?.videoTrack?.let { !it.isMute }
            }

            // Does nothing without a local peer and track. Otherwise it flips isMute and fires
            // exactly one TRACK_MUTED or TRACK_UNMUTED update for that track.
            override fun setLocalAudioEnabled(enabled: Boolean) {
                store.localPeer?.let { localPeer ->
                    localPeer.audioTrack?.let { audioTrack ->
                        audioTrack.isMute = !enabled
                        (if (enabled) HMSTrackUpdate.TRACK_UNMUTED else HMSTrackUpdate.TRACK_MUTED).let { trackUpdate ->
                            fireUpdates(listOf(SDKUpdate.Track(trackUpdate, audioTrack, localPeer)))
                        }
                    }
                }
            }

            override fun setLocalVideoEnabled(enabled: Boolean) {
                store.localPeer?.let { localPeer ->
                    localPeer.videoTrack?.let { videoTrack ->
                        videoTrack.isMute = !enabled
                        (if (enabled) HMSTrackUpdate.TRACK_UNMUTED else HMSTrackUpdate.TRACK_MUTED).let { trackUpdate ->
                            fireUpdates(listOf(SDKUpdate.Track(trackUpdate, videoTrack, localPeer)))
                        }
                    }
                }
            }
        }

        val peerMediaControl = object : IPeerMediaControl {
            override fun setPeerAudioState(
                setMuteState: PeersMuteState,
                wasSelfMuted: Boolean
            ) {
                HMSLogger.v(TAG, "Audio mute/unmute of all remote tracks? $setMuteState")
                // Only PEERS_MUTE mutes remote tracks. In that case the local tracks are marked
                // muted unless the user had already muted themselves: if wasSelfMuted is false,
                // localTracksMute becomes true. NO_PEERS and PEERS_UNMUTED both clear the local
                // mark and unmute remote tracks.
                when (setMuteState) {
                    PeersMuteState.NO_PEERS -> {
                        store.localTracksMute = false
                        store.muteAllRemoteTracks(false)
                    }

                    PeersMuteState.PEERS_MUTE -> {
                        store.localTracksMute = !wasSelfMuted
                        store.muteAllRemoteTracks(true)
                    }

                    PeersMuteState.PEERS_UNMUTED -> {
                        store.localTracksMute = false
                        store.muteAllRemoteTracks(false)
                    }
                }
                HMSLogger.v(TAG, "Completed Audio mute/unmute of all remote tracks? $setMuteState")
            }

            override fun peerAudioState(): PeersMuteState {
                // Qualified with the outer class so it calls the manager's method rather than
                // recursing into this override.
                return this@MuteOnPhoneCallManager.peerAudioState()
            }
        }

        // store::hasLocalPeer is passed as a function, so the check is made each time the use case
        // calls it and not once here. Room update kinds from the use case are wrapped as
        // SDKUpdate.Room.
        return phoneMutingUsecase.execute(
            localMediaControl,
            peerMediaControl,
            store::hasLocalPeer,
            audioFocusFlow,
        ) {
            fireUpdates(listOf(SDKUpdate.Room(it)))
        }.catch { ft ->
            HMSLogger.e(TAG, "Got coroutine exception $ft")
            // The error is logged and then thrown again, so collectors of the flow still receive
            // it.
            throw ft
        }
    }
}
