/*
 * Enumerates the kinds of transport failure, with a companion map of the categories each one
 * depends on.
 */
package live.hms.video.transport.models

internal enum class TransportFailureCategory {
    ConnectFailed,
    SignalDisconnect,
    PublishIceConnectionFailed,
    SubscribeIceConnectionFailed;

    companion object {
        /**
         * Both ICE connection failures list SignalDisconnect as a dependency, while ConnectFailed
         * and SignalDisconnect list none.
         */
        val dependencies = hashMapOf<TransportFailureCategory, Array<TransportFailureCategory>>(
            ConnectFailed to arrayOf(),
            SignalDisconnect to arrayOf(),
            PublishIceConnectionFailed to arrayOf(SignalDisconnect),
            SubscribeIceConnectionFailed to arrayOf(SignalDisconnect)
        )
    }
}
