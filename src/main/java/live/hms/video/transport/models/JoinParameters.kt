/*
 * Groups token, peer id and name, data and endpoint for joining.
 */
package live.hms.video.transport.models

internal data class JoinParameters(val token: String, val peerId: String, val peerName: String, val data: String, val endpoint: String)
