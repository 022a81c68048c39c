package live.hms.video.sdk

import live.hms.video.error.HMSException
import live.hms.video.sdk.models.HMSMessage

/**
 * Result of sending a message: the message as sent, or the error that stopped it.
 */
interface HMSMessageResultListener {
    fun onSuccess(hmsMessage: HMSMessage)
    fun onError(error: HMSException)
}
