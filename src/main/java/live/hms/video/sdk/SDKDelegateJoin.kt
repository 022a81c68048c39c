/*
 * Joins a room for the local peer: it opens the transport only when it is not already connected,
 * then sends the join. After that it marks the session joined, drops the preview listener,
 * publishes local tracks and starts audio, inconsistency detection and phone-call handling. Any
 * HMSException resets hasJoined and the stored room and goes to the update listener.
 */
package live.hms.video.sdk

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.launchIn
import live.hms.video.error.HMSException
import live.hms.video.sdk.models.HMSConfig
import live.hms.video.sdk.models.HMSLocalPeer
import live.hms.video.transport.models.TransportState
import live.hms.video.utils.HMSLogger

internal suspend fun SDKDelegate.joinMeeting(config: HMSConfig, peer: HMSLocalPeer, hmsUpdateListener: HMSUpdateListener) {
    try {
        if (transportState != TransportState.Connected) {
            transportLayer.connect(config.authtoken, config.initEndpoint, peer.peerID)
        }

        // call join

        transportLayer.join(config.authtoken, peer.peerID, config.userName, config.metadata, config.initEndpoint)

        hasJoined = true

        hmsPreviewListener = null

        publishLocalTracks(peer)

        hmsAudioManager.start { selectedDevice, devices ->
            HMSLogger.d("SDKDelegate", "onAudioManagerDevicesChanged: $devices, selected: $selectedDevice")
        }

        inconsistencyDetector.start(true)

        // The phone-call flow is collected on a new Default-dispatcher scope, and each of its
        // updates goes to fireUpdates.
        muteOnPhoneCalManager.onPhoneCallManager(::fireUpdates).launchIn(CoroutineScope(Dispatchers.Default))
    } catch (ex: HMSException) {
        hasJoined = false
        hmsUpdateListener.onError(ex)

        store._room = null
    }
}
