package live.hms.video.sdk

import live.hms.video.error.HMSException

/**
 * Result of an action: success or the error that stopped it.
 */
interface HMSActionResultListener {
    fun onSuccess()
    fun onError(error: HMSException)
}
