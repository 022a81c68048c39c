package live.hms.video.sdk

import live.hms.video.error.HMSException

/**
 * Hears the errors the SDK reports.
 */
interface IErrorListener {
    fun onError(error: HMSException)
}
