/*
 * Wraps a WebRTC DataChannel to exchange UTF-8 text. Incoming buffers are decoded and handed to
 * the Observer, and send suspends until the channel has been seen OPEN. That open state lives in
 * channelOpenDeferred, completed either by the state observer or by the check at the end of init.
 * metadata only tags log lines and toString. close unregisters the observer before closing the
 * native channel and logs an IllegalStateException instead of throwing it.
 */
package live.hms.video.connection

import java.nio.ByteBuffer
import java.nio.charset.Charset
import java.nio.charset.StandardCharsets

import kotlinx.coroutines.CompletableDeferred

import live.hms.video.utils.HMSLogger

import org.webrtc.DataChannel

internal class HMSDataChannel(
    private val nativeChannel: DataChannel,
    private val observer: Observer,
    private val metadata: String = ""
) {


    /**
     * Only ever completed with true and never fails. A channel that never opens therefore leaves
     * every send waiting until its caller is cancelled.
     */
    private val channelOpenDeferred = CompletableDeferred<Boolean>()

    /**
     * Captured once at construction together with id, so logs and toString show these values.
     */
    val label: String = nativeChannel.label()

    val id: Int = nativeChannel.id()

    init {

        HMSLogger.i(TAG, "Created data channel $this")

        nativeChannel.registerObserver(object : DataChannel.Observer {

            override fun onBufferedAmountChange(previousAmount: Long) {
                HMSLogger.d(
                    TAG, "[$metadata] onBufferedAmountChange: previousAmount=$previousAmount"
                )
            }

            override fun onMessage(buffer: DataChannel.Buffer) {

                // Decodes the bytes between the buffer's position and limit; Charset.decode
                // substitutes replacement characters for malformed input instead of throwing.
                val str = StandardCharsets.UTF_8.decode(buffer.data).toString()
                HMSLogger.d(
                    TAG, "[$metadata] onMessage: label=$label, [size=${str.length}] message=$str"
                )
                observer.onMessage(str)
            }

            override fun onStateChange() {

                val state = nativeChannel.state()

                HMSLogger.d(TAG, "[$metadata] onStateChanged: state=$state")

                if (state == DataChannel.State.OPEN) {
                    // The init check may also complete the deferred. The second complete is then
                    // ignored.
                    channelOpenDeferred.complete(true)
                }
            }
        })

        // Checked after the observer is registered: a channel that is already open raises no
        // later OPEN state change, and one that opens meanwhile is seen by the observer.
        if (nativeChannel.state() == DataChannel.State.OPEN) {
            channelOpenDeferred.complete(true)
        }
    }

    /**
     * Unregistering first stops any further messages or state changes from reaching the observer
     * during or after the close.
     */
    fun close() {
        HMSLogger.d(TAG, "Closing $this START")

        try {
            nativeChannel.unregisterObserver()
            nativeChannel.close()
        } catch (e: IllegalStateException) {
            HMSLogger.w(TAG, "[$metadata] Could not close $this cleanly", e)
        }
        HMSLogger.d(TAG, "Closing $this DONE")
    }

    interface Observer {
        fun onMessage(message: String)
    }

    suspend fun send(message: String) {

        // await would also return at once on a completed deferred; this check just skips the
        // suspension point in the common case.
        if (!channelOpenDeferred.isCompleted) {
            // not open yet, so wait
            channelOpenDeferred.await()
        }

        val charset = Charset.forName("UTF-8")
        val buffer = ByteBuffer.wrap(message.toByteArray(charset))

        // The logged size is the character count, not the byte count: "é" counts as 1 but is sent
        // as 2 bytes.
        HMSLogger.d(
            TAG, "[$metadata] Sending [size=${message.length}] message=$message"
        )

        // false marks the buffer as text rather than binary.
        nativeChannel.send(DataChannel.Buffer(buffer,false))
    }

    override fun toString(): String {
        return "HMSDataChannel{id=$id, label=$label, metadata=[$metadata]}"
    }

    companion object {
        private const val TAG = "HMSDataChannel"
    }
}
