/*
 * Declares the suspending operations the SDK's transport layer offers: connecting and joining a
 * room, publishing camera and screenshare tracks, moderation requests, messaging, streaming and
 * recording control, and packet stats queries. Only publish, getLocalTrackByType and connect are
 * marked as throwing HMSException.
 */
package live.hms.video.transport

import android.app.Notification
import android.content.Context
import android.content.Intent
import live.hms.video.error.HMSException
import live.hms.video.events.AnalyticsEventsService
import live.hms.video.media.settings.HMSTrackSettings
import live.hms.video.media.tracks.HMSTrack
import live.hms.video.media.tracks.HMSTrackType
import live.hms.video.sdk.models.HMSHLSConfig
import live.hms.video.sdk.models.HMSRecordingConfig
import live.hms.video.signal.init.InitConfig
import live.hms.video.signal.jsonrpc.models.HMSParams
import live.hms.video.transport.models.TransportState
import org.webrtc.RTCStatsReport

internal interface ITransport {

    /**
     * Read-only through this interface, so callers can only observe the current state.
     */
    val state: TransportState
    val isSocketConnectionOpen: Boolean
    val analyticsEventsService: AnalyticsEventsService

    /**
     * initEndpoint has the same default as in connect, so callers can leave it out in either call.
     */
    suspend fun join(authToken: String, peerId: String, userName: String, metadata: String, initEndpoint: String = "https://init.service.example/init")
    suspend fun leave()

    @Throws(HMSException::class)
    suspend fun publish(tracks: Array<HMSTrack>): List<HMSTrack>
    suspend fun unpublish(tracks: Array<HMSTrack>)

    suspend fun publishScreenshare(track: HMSTrack)
    suspend fun unpublishScreenshare()

    suspend fun roleChangeRequest(peerId: String, roleName: String, force: Boolean)
    suspend fun roleChangeAccept(token: String, roleName: String)
    suspend fun endRoom(reason: String, lock: Boolean): Boolean
    suspend fun removePeerRequest(peerId: String, reason: String)

    /**
     * Both stats getters return a nullable report, so callers must handle the case where no report
     * is returned.
     */
    suspend fun getPublishPacketStats(): RTCStatsReport?
    suspend fun getSubscribePacketStats(): RTCStatsReport?

    suspend fun getScreenShareTrack(context: Context, settings: HMSTrackSettings, intent: Intent?, notification: Notification?): HMSTrack
    @Throws(HMSException::class)
    suspend fun getLocalTrackByType(context: Context, settings: HMSTrackSettings, type: HMSTrackType): HMSTrack

    /**
     * Changes the state of one track of one peer. The overload below covers tracks in bulk.
     */
    suspend fun changeTrackState(track: HMSTrack, peerId: String, mute: Boolean)
    /**
     * Bulk form of changeTrackState. It targets tracks by type, source and roles, and
     * requestedBy records the asker.
     */
    suspend fun changeTrackState(mute: Boolean, type: HMSTrackType?, source: String?, roles: List<String>?, requestedBy: String)
    suspend fun changeName(name: String)
    suspend fun changeMetadata(metadata: String)

    suspend fun sendMessage(params: HMSParams)

    suspend fun startHLSStreaming(config: HMSHLSConfig)
    suspend fun stopHLSStreaming(config: HMSHLSConfig?)
    suspend fun startRtmpOrRecording(config: HMSRecordingConfig)
    suspend fun stopRtmpAndRecording()

    /**
     * Unlike join, this declares initEndpoint before peerId. A caller that leaves out initEndpoint
     * must therefore pass peerId as a named argument.
     */
    @Throws(HMSException::class)
    suspend fun connect(authToken: String, initEndpoint: String = "https://init.service.example/init", peerId: String): InitConfig
}
