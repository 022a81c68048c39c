package live.hms.video.connection.publish

import live.hms.video.connection.IConnectionObserver

/**
 * For publish connections, these callbacks are invoked from HMSCoroutineScope, so they may
 * suspend.
 */
interface IPublishConnectionObserver : IConnectionObserver {
    // when pubConnection is ready and there is a negotiation pending
    // with the server, this should be called. We can ignore this event
    // when we are waiting for `Join-Response` from server because it
    // will automatically renegotiate any changes since pubConnection
    // creation
    suspend fun onRenegotiationNeeded()
}
