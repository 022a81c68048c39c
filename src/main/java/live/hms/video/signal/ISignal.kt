package live.hms.video.signal

import live.hms.video.connection.models.HMSSessionDescription
import live.hms.video.connection.models.HMSTrickle
import live.hms.video.events.IAnalyticsTransport
import live.hms.video.media.tracks.HMSTrack
import live.hms.video.media.tracks.HMSTrackType
import live.hms.video.sdk.models.HMSHLSConfig
import live.hms.video.sdk.models.HMSNotifications
import live.hms.video.sdk.models.HMSRecordingConfig
import live.hms.video.signal.jsonrpc.models.HMSParams

/**
 * Analytics sending comes from IAnalyticsTransport.
 */
internal interface ISignal : IAnalyticsTransport {
    /**
     * Answer and trickle neither suspend nor return a reply. Join and offer suspend and return the
     * remote description.
     */
    fun answer(answer: HMSSessionDescription)
    fun trickle(trickle: HMSTrickle)
    val observer: ISignalEventsObserver

    fun trackUpdate(
        tracks: List<HMSNotifications.Track>
    )

    /**
     * Send the join message and return the answer to the offer.
     *
     * @param offer [HMSTransport]'s offer.
     */
    suspend fun join(userName: String, data: String, offer: HMSSessionDescription): HMSSessionDescription

    /**
     * Sends a new offer together with track metadata and returns the answering description.
     */
    suspend fun offer(offer: HMSSessionDescription, metaData: List<HMSNotifications.Track>): HMSSessionDescription

    suspend fun open(url: String)
    /**
     * This overload targets one peer's track. The later overload targets tracks by type, source
     * and roles.
     */
    suspend fun changeTrackState(track: HMSTrack, peerId: String, mute: Boolean)
    suspend fun endRoom(reason: String, lock: Boolean): Boolean
    suspend fun removePeer(peerId: String, reason: String)
    suspend fun changeName(name: String)
    suspend fun changeMetadata(metadata: String)

    /**
     * Send the message to trigger a mute/un-mute of the tracks.
     *
     * @param mute If true, the tracks will be muted, un-muted otherwise.
     * @param type [HMSTrackType.AUDIO] or [HMSTrackType.VIDEO].
     * @param source Source of the tracks.
     * @param roles Roles whose tracks are affected.
     * @param requestedBy Who is requesting the mute/un-mute.
     */
    suspend fun changeTrackState(
        mute: Boolean,
        type: HMSTrackType?,
        source: String?,
        roles: List<String>?,
        requestedBy: String
    )

    /**
     * One config covers both RTMP and recording. Stopping takes no config and stops both.
     */
    suspend fun startRtmpOrRecording(config: HMSRecordingConfig)
    suspend fun startHLSStreaming(config: HMSHLSConfig)
    /**
     * Unlike the RTMP stop, stopping HLS takes its config.
     */
    suspend fun stopHLSStreaming(config: HMSHLSConfig?)
    suspend fun stopRtmpAndRecording()
    /**
     * Sends a role change for another peer. roleChangeAccept answers a received request by its
     * token.
     */
    suspend fun roleChangeRequest(forPeerId: String, force: Boolean, toRole: String)
    suspend fun roleChangeAccept(token: String, forRole: String)
    suspend fun leave()
    suspend fun close()
    suspend fun sendMessage(params: HMSParams)
    fun isConnected(): Boolean
}
