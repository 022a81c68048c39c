package live.hms.video.signal.init

import com.google.gson.annotations.SerializedName

/**
 * Room configuration returned by the init service for an auth token: the signalling endpoint to
 * open and the ICE servers the peer connections use (read by HMSConfiguration.from).
 */
internal data class InitConfig(
    @SerializedName("endpoint")
    val endpoint: String,
    @SerializedName("rtcConfig")
    val rtcConfig: RTCConfig
) {
    data class RTCConfig(
        @SerializedName("iceServers")
        val iceServers: List<ICEServer>
    )

    /**
     * username and credential are only given for TURN servers.
     */
    data class ICEServer(
        @SerializedName("urls")
        val urls: List<String>,
        @SerializedName("username")
        val username: String?,
        @SerializedName("credential")
        val credential: String?
    )
}
