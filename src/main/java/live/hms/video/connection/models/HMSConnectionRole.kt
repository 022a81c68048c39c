/*
 * Maps an integer role code to the publish or subscribe role, with value giving the code back.
 */
package live.hms.video.connection.models

/**
 * Internal Role of a PeerConnection
 */
internal enum class HMSConnectionRole(val value: Int) {
    PUBLISH(0),
    SUBSCRIBE(1);

    companion object {
        fun from(value: Int): HMSConnectionRole {
            // Any code other than 0 or 1 throws IllegalArgumentException here; for example,
            // from(1) returns SUBSCRIBE.
            require(value == 0 || value == 1) {
                "HMSConnection Role can either be 0 or 1"
            }
            return when (value) {
                0 -> PUBLISH
                1 -> SUBSCRIBE
                else -> {
                    error("value=$value expected to be either 0 or 1")
                }
            }
        }
    }
}
