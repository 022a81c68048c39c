/*
 * Models the notifications the server sends as Gson-parsed data classes that share one sealed
 * parent. The companion's from picks a target class from the notification method name and has the
 * shared Gson instance parse the params object into it. Each class's SerializedName keys must
 * therefore match the server's params fields. Value holders such as PeerInfo, Track and
 * ServerError are reused inside several notifications, and an unknown method yields an Unsupported
 * instance rather than an error.
 */
package live.hms.video.sdk.models

import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName

import live.hms.video.error.ErrorFactory
import live.hms.video.error.HMSException
import live.hms.video.media.tracks.HMSTrack
import live.hms.video.sdk.models.role.HMSRole
import live.hms.video.sdk.peerlist.models.Recording
import live.hms.video.utils.GsonUtils

/**
 * Every class that from can return extends this sealed parent, so callers can handle the result
 * with an exhaustive when.
 */
sealed class HMSNotifications {
    /**
     * Parsed for "active-speakers"; the list is read from the "speaker-list" key of params.
     */
    data class SpeakerList(
        @SerializedName("speaker-list")
        val speakers: List<HMSSpeakerServerResponse>
    ) : HMSNotifications()

    companion object {
        // Maps a server notification method to the class its params are parsed into.
        fun from(method: String, params: JsonObject): HMSNotifications {
            // Several methods share one class: "peer-list" and "room-state" both give PeerList,
            // "on-track-update" and "on-track-add" both give TrackMetadata, and "on-hls-start" and
            // "on-hls-stop" both give HLSStateChangeNotification. A caller that needs to tell
            // these cases apart must keep the method string, since the type alone does not say
            // which one it was.
            val parseClass = when (method) {
                "peer-list" -> PeerList::class.java
                "room-state" -> PeerList::class.java
                "on-peer-join" -> PeerJoin::class.java
                "on-peer-update" -> Peer::class.java
                "on-peer-leave" -> PeerLeave::class.java
                "on-track-update" -> TrackMetadata::class.java
                "on-track-add" -> TrackMetadata::class.java
                "on-track-update-request" -> TrackUpdateRequest::class.java
                "on-change-track-mute-state-request" -> ChangeTrackMuteRequest::class.java
                "on-role-change-request" -> OnRoleChangeRequest::class.java
                "on-peer-leave-request" -> PeerRemoved::class.java
                "on-record-start" -> RecordingStateChangeNotification.Start::class.java
                "on-record-stop" -> RecordingStateChangeNotification.Stop::class.java
                "on-rtmp-start" -> RtmpUpdatedNotification.Start::class.java
                "on-rtmp-stop" -> RtmpUpdatedNotification.Stop::class.java
                "on-policy-change" -> PolicyChange::class.java
                "on-hls-start" -> HLSStateChangeNotification::class.java
                "on-hls-stop" -> HLSStateChangeNotification::class.java
                "active-speakers" -> SpeakerList::class.java
                "on-broadcast" -> OnBroadcast::class.java
                else -> {
                    // Any method not listed ends here; Unsupported has no fields, so whatever
                    // params holds is ignored.
                    Unsupported::class.java
                }
            }

            // Gson fills fields by reflection, so a key missing from params leaves even a non-null
            // Kotlin property null, or zero for numbers.
            return GsonUtils.gson.fromJson(params, parseClass)
        }
    }

    /**
     * Snapshot of the room's peers; peersMap is keyed by peer id, which is what contains looks up.
     */
    data class PeerList(
        @SerializedName("timestamp")
        val timestamp: Int,
        @SerializedName("peer_count")
        val peerCount: Int,
        @SerializedName("peers")
        val peersMap: HashMap<String,Peer>?,
        @SerializedName("room")
        val room: InitialRoom?,
    ) : HMSNotifications() {
        /**
         * Yields null, not false, when the payload had no "peers" object, so callers see three
         * outcomes: true, false and null.
         */
        fun contains(peerId: String): Boolean? = peersMap?.contains(peerId)

        /**
         * Falls back to an empty array when peersMap is absent, so callers can iterate without a
         * null check.
         */
        fun getPeers(): Array<Peer> = peersMap?.values?.toTypedArray() ?: arrayOf()
    }

    data class PeerJoin(
        @SerializedName("peer_id")
        val peerId: String,
        @SerializedName("role")
        val role: String,
        @SerializedName("info")
        val info: PeerInfo
    ) : HMSNotifications()

    data class PeerLeave(
        @SerializedName("peer_id")
        val peerId: String,
        @SerializedName("role")
        val role: String,
        @SerializedName("info")
        val info: PeerInfo
    ) : HMSNotifications()

    /**
     * Parsed directly for "on-peer-update" and also used as the value type of PeerList.peersMap;
     * tracksMap is keyed by track id.
     */
    data class Peer(
        @SerializedName("peer_id")
        val peerId: String,
        @SerializedName("role")
        val role: String,
        @SerializedName("info")
        val info: PeerInfo,
        @SerializedName("tracks")
        val tracksMap: HashMap<String,Track>?
    ) : HMSNotifications() {
        /**
         * An absent tracks object counts as not containing the track.
         */
        fun containsTrack(trackId: String): Boolean {
            return tracksMap?.containsKey(trackId) ?: false
        }

        fun getTracks(): Array<Track> {
            return tracksMap?.values?.toTypedArray() ?: arrayOf()
        }
        /**
         * Both conversions copy only id, role and info, so the peer's tracks are not carried into
         * PeerJoin or PeerLeave.
         */
        fun toPeerJoin(): PeerJoin = PeerJoin(peerId, role, info)

        fun toPeerLeave(): PeerLeave = PeerLeave(peerId, role, info)
    }

    /**
     * Read from the "room" key of a PeerList payload; peerCount is a var so it can be changed
     * after parsing, while the other fields stay fixed.
     */
    data class InitialRoom(
        @SerializedName("room_id")
        val roomId: String,
        @SerializedName("session_id")
        val sessionId: String,
        @SerializedName("name")
        val name: String,
        @SerializedName("started_at")
        val startedAt: Long,
        @SerializedName("recording")
        val recording: Recording?,
        @SerializedName("streaming")
        val streaming: Streaming?,
        @SerializedName("peer_count")
        var peerCount: Int
    )

    data class Streaming(
        @SerializedName("rtmp")
        val rtmp: Rtmp,
        @SerializedName("hls")
        val hls: Hls
    )


    /**
     * The start and stop times are nullable, so a payload may carry enabled without either
     * timestamp.
     */
    data class Rtmp(
        @SerializedName("enabled")
        val enabled: Boolean,
        @SerializedName("started_at")
        val startedAt: Long?,
        @SerializedName("stopped_at")
        val stoppedAt: Long?
    )

    data class Hls(
        @SerializedName("enabled")
        val enabled: Boolean,
        @SerializedName("variants")
        val variants: ArrayList<HMSHLSVariant>
    )

    /**
     * Serves as the value type of the tracks maps and can also be built from a local track through
     * from below.
     */
    data class Track(
        @SerializedName("mute")
        val isMute: Boolean,
        @SerializedName("type")
        val type: String,
        @SerializedName("source")
        val source: String,
        @SerializedName("description")
        val description: String,
        @SerializedName("track_id")
        val trackId: String,
        @SerializedName("stream_id")
        val streamId: String
    ) : HMSNotifications() {
        companion object {
            /**
             * The type is lowercased from its string form, so a type that prints as VIDEO is
             * stored as video; the stream id comes from the track's stream.
             */
            fun from(track: HMSTrack): Track =
                Track(
                    isMute = track.isMute,
                    type = track.type.toString().lowercase(),
                    source = track.source,
                    description = track.description,
                    trackId = track.trackId,
                    streamId = track.stream.id
                )
        }
    }

    /**
     * Parsed for track add and update notifications; it pairs the sending peer with its tracks
     * keyed by track id.
     */
    data class TrackMetadata(
        @SerializedName("tracks")
        val tracksMap: HashMap<String, Track>,
        @SerializedName("peer")
        val peer: TrackMetadataPeer
    ) : HMSNotifications() {

        fun getTracks(): Array<Track> {
            return tracksMap.values.toTypedArray()
        }
    }

    data class TrackMetadataPeer(
        @SerializedName("peer_id")
        val peerId: String,
        @SerializedName("info")
        val info: PeerInfo
    ) : HMSNotifications()

    /**
     * The JSON "data" field becomes metadata and "user_id" becomes customerUserId; only the name
     * is declared non-null.
     */
    data class PeerInfo(
        @SerializedName("name")
        val userName: String,
        @SerializedName("data")
        val metadata: String?,
        @SerializedName("user_id")
        val customerUserId: String?
    )

    /**
     * The nullable roles, type and source narrow which tracks the request targets, and the JSON
     * "value" field gives the wanted mute state.
     */
    data class ChangeTrackMuteRequest(
        @SerializedName("requested_by")
        val peerId: String?,
        @SerializedName("roles")
        val roles: List<String>?,
        @SerializedName("type")
        val type: String?,
        @SerializedName("source")
        val source: String?,
        @SerializedName("value")
        val mute: Boolean
    ) : HMSNotifications()

    data class TrackUpdateRequest(
        @SerializedName("requested_by")
        val peerId: String?,
        @SerializedName("track_id")
        val trackid: String,
        @SerializedName("stream_id")
        val streamId: String,
        @SerializedName("mute")
        val isMute: Boolean
    ) : HMSNotifications()

    /**
     * Parsed for "on-role-change-request"; besides the target role name, it carries a token
     * string.
     */
    data class OnRoleChangeRequest(
        @SerializedName("requested_by")
        val requested_by: String?,
        @SerializedName("role")
        val roleName: String,
        @SerializedName("token")
        val token: String
    ) : HMSNotifications()

    /**
     * from never produces this class, so any RoleChange has to be built directly with an HMSRole.
     */
    data class RoleChange(
        @SerializedName("role")
        val role: HMSRole
    ) : HMSNotifications()

    /**
     * The known roles arrive as a map from string keys to HMSRole objects, next to the role name
     * read from "name".
     */
    data class PolicyChange(
        @SerializedName("name")
        val roleName: String,
        @SerializedName("known_roles")
        val rolesMap: HashMap<String, HMSRole>
    ) : HMSNotifications()

    /**
     * The JSON key "private" maps to a Kotlin property of the same name; roleNames may be null
     * when the payload has no roles list.
     */
    data class OnBroadcast(
        @SerializedName("peer")
        val peer: BroadcastPeer,
        @SerializedName("private")
        val private: Boolean,
        @SerializedName("roles")
        val roleNames: ArrayList<String>?,
        @SerializedName("timestamp")
        val timestamp: Long,
        @SerializedName("info")
        val info:BroadcastInfo
    ) : HMSNotifications()

    data class BroadcastInfo(
        @SerializedName("message")
        val message:String,
        @SerializedName("type")
        val type:String
    )

    data class BroadcastPeer(
        @SerializedName("peer_id")
        val peerId: String,
        @SerializedName("info")
        val info: PeerInfo
    ) : HMSNotifications()

    /**
     * Parsed for "on-peer-leave-request"; roomWasEnded comes from "room_end", and
     * requestedByPeerId may be null.
     */
    data class PeerRemoved(
        @SerializedName("reason")
        val reason: String,
        @SerializedName("requested_by")
        val requestedByPeerId: String?,
        @SerializedName("timeout")
        val timeout: Int,
        @SerializedName("room_end")
        val roomWasEnded: Boolean
    ) : HMSNotifications()

    /**
     * Whether a Start or a Stop is parsed depends only on the method name; both carry an optional
     * ServerError next to the recording type.
     */
    sealed class RecordingStateChangeNotification() : HMSNotifications() {
        data class Start(
            @SerializedName("type")
            val type: RecordingType,
            @SerializedName("started_at")
            val startedAt: Long?,
            @SerializedName("error")
            val error: ServerError?

        ) : RecordingStateChangeNotification()

        data class Stop(
            @SerializedName("type")
            val type: RecordingType,
            @SerializedName("stopped_at")
            val stoppedAt: Long?,
            @SerializedName("error")
            val error: ServerError?
        ) : RecordingStateChangeNotification()
    }

    /**
     * Same split as for recording: the method picks Start or Stop, and the payload gives only the
     * timestamp and the optional error.
     */
    sealed class RtmpUpdatedNotification : HMSNotifications() {
        data class Start(
            @SerializedName("started_at")
            val startedAt: Long?,
            @SerializedName("error")
            val error: ServerError?
        ) : RtmpUpdatedNotification()

        data class Stop(
            @SerializedName("stopped_at")
            val stoppedAt: Long?,
            @SerializedName("error")
            val error: ServerError?
        ) : RtmpUpdatedNotification()
    }

    /**
     * hlsStartRecording and started have no SerializedName, so Gson matches them to JSON keys
     * named exactly like the properties; started and variants are vars so they can be set after
     * parsing.
     */
    data class HLSStateChangeNotification(
        @SerializedName("variants")
        var variants: ArrayList<HMSHLSVariant>?,
        val hlsStartRecording: HlsStartRecording,
        @SerializedName("error")
        val serverError: ServerError?,
        var started: Boolean
    ) : HMSNotifications()

    data class HlsStartRecording(
        @SerializedName("hls_vod")
        val vod: Boolean,
        @SerializedName("single_file_per_layer")
        val singleFilePerLayer: Boolean
    )


    data class ServerError(
        @SerializedName("code")
        val code: Int?,
        @SerializedName("message")
        val message: String?
    ) {
        /**
         * Missing values get defaults: a null code becomes 0, and a null message becomes an empty
         * string in both description and message. For example, code 400 with message null gives an
         * HMSException with code 400 and empty texts.
         */
        fun toHmsException() = HMSException(
            code = code ?: 0,
            name = "Server Error",
            description = message ?: "",
            message = message ?: "",
            action = ErrorFactory.Action.NONE.toString(),
        )
    }

    /**
     * Returned for any unrecognized method; it has no fields, so callers can only ignore it.
     */
    class Unsupported() : HMSNotifications()
}
