/*
 * Wraps a received WebRTC MediaStream together with the subscribe connection it arrived on.
 */
package live.hms.video.media.streams

import live.hms.video.connection.subscribe.HMSSubscribeConnection
import org.webrtc.MediaStream

class HMSRemoteStream internal constructor(
    private val nativeStream: MediaStream,
    internal val connection: HMSSubscribeConnection
) : HMSMediaStream(nativeStream.id) {
    /**
     * Matches the same native object or any stream with an equal id.
     */
    fun compareNative(stream: MediaStream): Boolean = nativeStream == stream || nativeStream.id == stream.id
}
