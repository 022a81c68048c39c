/*
 * Builds a SendBroadcast payload from an HMSMessage and sends it through the transport. It then
 * reports either the same message or the HMSException to the listener.
 */
package live.hms.video.sdk

import live.hms.video.error.HMSException
import live.hms.video.sdk.models.HMSMessage
import live.hms.video.sdk.models.HMSNotifications
import live.hms.video.signal.jsonrpc.models.HMSParams

internal suspend fun SDKDelegate.sendMessageBroadcast(
    hmsMessage: HMSMessage,
    hmsMessageResultListener: HMSMessageResultListener
) {

    try {
        val listRoles: MutableList<String> = mutableListOf()

        // This copies each recipient role's name in order. With no recipient roles, the list stays
        // empty.
        val iterator = hmsMessage.recipient.recipientRoles.iterator()

        while (iterator.hasNext()) {
            val role = iterator.next()
            listRoles.add(role.name)
        }


        val sendBroadcast = HMSParams.SendBroadcast(
            info = HMSNotifications.BroadcastInfo(
                message = hmsMessage.message,
                type = hmsMessage.type
            ),
            peerId = hmsMessage.recipient.recipientPeer?.peerID,
            roleNames = listRoles
        )

        transportLayer.sendMessage(sendBroadcast)
        hmsMessageResultListener.onSuccess(hmsMessage)

    } catch (ex: HMSException) {
        hmsMessageResultListener.onError(ex)
    }

}
