/*
 * Defines the parameter objects carried in JSON-RPC signal messages, each a sealed subclass whose
 * wire keys come from its @SerializedName annotations. Incoming params are turned into a subclass
 * by fromReceivedParams, which picks a target class from the signal method and lets Gson fill it.
 * Outgoing requests are built directly as data class instances and serialized the same way.
 * Trickle, Offer and Event also convert to or from the connection and analytics models, and
 * Unsupported catches methods with no mapping.
 */
package live.hms.video.signal.jsonrpc.models

import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName
import java.util.HashMap
import live.hms.video.connection.models.HMSConnectionRole
import live.hms.video.connection.models.HMSIceCandidate
import live.hms.video.connection.models.HMSSessionDescription
import live.hms.video.connection.models.HMSTrickle
import live.hms.video.events.AnalyticsEvent
import live.hms.video.media.tracks.HMSTrackType
import live.hms.video.sdk.models.HMSHLSMeetingURLVariant
import live.hms.video.sdk.models.HMSHlsRecordingConfig
import live.hms.video.sdk.models.HMSNotifications
import live.hms.video.signal.HMSSignalMethod
import live.hms.video.utils.GsonUtils

internal sealed class HMSParams {

    companion object {

        /**
         * Converts the params of a received jsonrpc method call
         * into the matching HMSParams class
         */
        fun fromReceivedParams(
            method: HMSSignalMethod,
            params: JsonElement
        ) : HMSParams {
            // Only ANSWER, JOIN, OFFER, TRICKLE and SERVER_ERROR map to payload classes; every
            // other method maps to Unsupported, which has no fields, so Gson ignores its JSON
            // keys.
            val cls = when(method) {
                HMSSignalMethod.ANSWER -> Answer::class.java
                HMSSignalMethod.JOIN -> Join::class.java
                HMSSignalMethod.OFFER -> Offer::class.java
                HMSSignalMethod.TRICKLE -> Trickle::class.java
                HMSSignalMethod.SERVER_ERROR -> OnError::class.java
                else -> Unsupported::class.java
            }
            // Gson matches JSON keys to the @SerializedName values; a key absent from the JSON
            // leaves its field unset, since Gson does not run the Kotlin constructor's default
            // arguments for these classes.
            return GsonUtils.gson.fromJson(params, cls)
        }
    }


    /**
     * Subset of HMSD params like send offer
     */
    data class SendOffer(@SerializedName("desc") val description: HMSSessionDescription,
                         @SerializedName("tracks") val tracks: HashMap<String, HMSNotifications.Track>
                         ): HMSParams()


    /**
     * params when create room and join
     */
    data class Join(
        @SerializedName("name") val name: String,
        @SerializedName("data") val data: String,
        @SerializedName("offer") val offer: HMSSessionDescription,
        @SerializedName("disableVidAutoSub") val disableVideoAutoSubscribe: Boolean = true
    ) : HMSParams()

    /**
     * Wraps the description under the key "desc", the same key SendOffer uses when sending.
     */
    data class Answer(
        @SerializedName("desc") val description: HMSSessionDescription
    ) : HMSParams()


    /**
     * params to trickle
     */
    data class Trickle(
        @SerializedName("target") val target: Int,
        @SerializedName("candidate") val candidate: HMSIceCandidate
    ) : HMSParams() {
        /**
         * Converts the numeric target into a role through HMSConnectionRole.from and pairs it with
         * the candidate.
         */
        fun toTrickle() = HMSTrickle(candidate, HMSConnectionRole.from(target))

        companion object {
            // Reverse of toTrickle: writes the role's value as target so the same shape can be
            // sent.
            fun from(src : HMSTrickle) = Trickle(src.role.value, src.candidate)
        }
    }

    /**
     * Join respones
     */
    data class Offer(
        @SerializedName("type") val type: HMSSessionDescription.Type,
        @SerializedName("sdp") val description: String
    ) : HMSParams() {
        /**
         * Offer arrives flat, as "type" and "sdp" keys, unlike Answer's nested "desc"; toSDP
         * rebuilds the session description from those two fields.
         */
        fun toSDP() = HMSSessionDescription(type, description)
    }

    /**
     * On error
     */
    data class OnError(
        @SerializedName("code") val code: Int,
        @SerializedName("message") val message: String
    ) : HMSParams()

    /**
     * while sending even to websocket
     */
    data class Event(
        @SerializedName("name") val name: String,
        @SerializedName("info") val properties: HashMap<String, Any> = hashMapOf(),
        @SerializedName("timestamp") val timestamp: Long,
    ): HMSParams() {
        companion object {
            /**
             * Copies name, properties and timestamp from the analytics event; properties are sent
             * under the key "info".
             */
            fun from(src: AnalyticsEvent) = Event(src.name, src.properties, src.timestamp)
        }
    }

    data class Leave(
        @SerializedName("version") val version: String
    ) : HMSParams()

    /**
     * Targets a peer by requested_for and names the role under the key "role".
     */
    data class RoleChangeRequest(
        @SerializedName("requested_for") val requested_for: String,
        @SerializedName("force") val force: Boolean,
        @SerializedName("role") val roleName: String
    ) : HMSParams()

    /**
     * Sends back a token together with the role name.
     */
    data class RoleChangeAccept(
        @SerializedName("token") val token: String,
        @SerializedName("role") val roleName: String
    ) : HMSParams()

    /**
     * version defaults to "1.0" when not given; RtmpStart, RtmpStop and PeerMetadataUpdate use the
     * same default.
     */
    data class TrackUpdate(
        @SerializedName("tracks") val tracks: HashMap<String, HMSNotifications.Track>,
        @SerializedName("version") val version: String = "1.0"
    ) : HMSParams()

    /**
     * The peer id is sent under the key requested_for, with a reason string.
     */
    data class RemovePeerRequest(
        @SerializedName("requested_for") val requestedByPeerId: String,
        @SerializedName("reason") val reason: String
    ) : HMSParams()

    data class EndRoomRequest(
        @SerializedName("lock") val lock: Boolean,
        @SerializedName("reason") val reason: String
    ) : HMSParams()

    /**
     * Names one track by peer, track id and stream id, with the mute flag.
     */
    data class TrackUpdateRequest(
        @SerializedName("requested_for") val peerId: String,
        @SerializedName("track_id") val trackId: String,
        @SerializedName("stream_id") val streamId: String,
        @SerializedName("mute") val mute: Boolean) : HMSParams()

    /**
     * Every selector here is nullable; the mute flag is sent under the key "value".
     */
    data class TrackUpdateAllRequest(
            @SerializedName("requested_for") val requestedForPeerId: String?,
            @SerializedName("roles") val roles: List<String>?,
            @SerializedName("type") val type: HMSTrackType?,
            @SerializedName("source") val source: String?,
            @SerializedName("value") val mute: Boolean) : HMSParams()

    /**
     * peerId defaults to null, while roleNames must always be given.
     */
    data class SendBroadcast(
        @SerializedName("info") val info: HMSNotifications.BroadcastInfo,
        @SerializedName("peer_id") val peerId: String? = null,
        @SerializedName("roles") val roleNames: List<String>
    ) : HMSParams()

    /**
     * Plain class with no fields, used only as the fallback target in fromReceivedParams.
     */
    class Unsupported : HMSParams()

    /**
     * Sends the meeting URL, the list of RTMP URLs and the record flag.
     */
    data class RtmpStart(
        @SerializedName("meeting_url") val meetingUrl: String,
        @SerializedName("rtmp_urls") val rtmpUrls: List<String>,
        @SerializedName("record") val record: Boolean,
        @SerializedName("version") val version: String = "1.0",
    ) : HMSParams()

    /**
     * The recording config under "hls_recording" may be null, while the variant list is required.
     */
    data class HLSStart (
        @SerializedName("variants") val meetingURLVariants: List<HMSHLSMeetingURLVariant>,
        @SerializedName("hls_recording") val hmsHlsRecordingConfig: HMSHlsRecordingConfig?
    ) : HMSParams()

    /**
     * Unlike HLSStart, the variant list may be null here.
     */
    data class HLSStop(
        @SerializedName("variants") val meetingURLVariants: List<HMSHLSMeetingURLVariant>?
    ) : HMSParams()

    /**
     * Carries only the version field.
     */
    data class RtmpStop(
        @SerializedName("version") val version: String = "1.0"
    ) : HMSParams()

    /**
     * Both name and data are nullable.
     */
    data class PeerMetadataUpdate(
            @SerializedName("name") val name: String?,
            @SerializedName("data") val data: String?,
            @SerializedName("version") val version: String = "1.0"
    ) : HMSParams()

}
