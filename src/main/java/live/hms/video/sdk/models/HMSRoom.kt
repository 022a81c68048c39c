/*
 * Room model whose recording, streaming and peer-count fields are settable only inside the module.
 */
package live.hms.video.sdk.models

import live.hms.video.sdk.SDKStore

/**
 * Equality and copy cover only the constructor values, store included, and not the body's state
 * fields.
 */
data class HMSRoom internal constructor(
        var roomId: String,
        var name: String,
        private val store: SDKStore,
        var startedAt : Long? = null
) {
    var serverRecordingState: HMSServerRecordingState? = null
        internal set

    var browserRecordingState: HMSBrowserRecordingState? = null
        internal set

    var rtmpHMSRtmpStreamingState: HMSRtmpStreamingState? = null
        internal set

    var hlsStreamingState: HMSHLSStreamingState? = null
        internal set

    var peerCount: Int = 0
        internal set

    /**
     * Reads the store on every access, so it reflects later store changes.
     */
    val localPeer: HMSLocalPeer?
        get() = store.localPeer

    val peerList: Array<HMSPeer>
        get() = store.getPeers()
}
