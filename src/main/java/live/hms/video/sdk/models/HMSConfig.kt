package live.hms.video.sdk.models

/**
 * Config class which should hold all parameters required to start a meeting
 * @property userName the username of the local peer
 * @property authtoken the auth token required to authenticate the user
 * @property metadata optional property which can be used to store custom data about the local peer
 */
data class HMSConfig @JvmOverloads constructor(
    val userName: String,
    val authtoken: String,
    var metadata: String = "",
    val initEndpoint: String = "https://prod-init.video.example/init"
)
