/*
 * Lists the lifecycle states a transport can be in.
 */
package live.hms.video.transport.models

internal enum class TransportState {
    Disconnected, Connecting, Connected, Joined, Failed, Reconnecting
}
