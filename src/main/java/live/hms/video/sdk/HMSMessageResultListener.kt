package live.hms.video.sdk

import live.hms.video.error.HMSException
import live.hms.video.sdk.models.HMSMessage

interface HMSMessageResultListener {
    fun onSuccess(hmsMessage: HMSMessage)
    fun onError(error: HMSException)
}
