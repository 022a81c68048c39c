/*
 * Bundles the token, peer id and endpoint needed to connect.
 */
package live.hms.video.transport.models

internal data class ConnectParameters(
    val token: String,
    val peerId: String,
    val endpoint: String
)
