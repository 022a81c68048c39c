/*
 * Starts a preview by connecting the transport for the local peer, then storing the preview
 * listener. A null peer is only logged and returns. A connect failure goes to the listener and
 * clears the stored room.
 */
package live.hms.video.sdk

import live.hms.video.error.HMSException
import live.hms.video.sdk.models.HMSConfig
import live.hms.video.sdk.models.HMSLocalPeer
import live.hms.video.utils.HMSLogger

internal suspend fun SDKDelegate.previewMeeting(
    peer: HMSLocalPeer?,
    listener: HMSPreviewListener,
    config: HMSConfig
) {

    try {
        if (peer == null) {
            HMSLogger.e("SDKDelegate", "Local Peer is null")
            return
        }

        transportLayer.connect(config.authtoken, config.initEndpoint, peer.peerID)

        // This is set only after connect returns, so a failed connect stores no preview listener.
        hmsPreviewListener = listener


    } catch (ex: HMSException) {
        listener.onError(ex)

        store._room = null
    }
}
