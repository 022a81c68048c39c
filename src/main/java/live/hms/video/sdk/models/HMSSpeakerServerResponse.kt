package live.hms.video.sdk.models

import com.google.gson.annotations.SerializedName

import live.hms.video.sdk.SDKStore

/**
 * Parses the json object of a speaker sent by the server
 */
data class HMSSpeakerServerResponse(

    @SerializedName("peer_id") val peerId: String,
    @SerializedName("track_id") val trackId: String,
    @SerializedName("level") val level: Int,
) {
    /**
     * The store lets the speaker resolve its peer and track on demand.
     */
    internal fun toHmsSpeaker(sdkStore: SDKStore) = HMSSpeaker(peerId, trackId, level, sdkStore)
}
