package live.hms.video.sdk

import live.hms.video.error.HMSException

interface IErrorListener {
    fun onError(error: HMSException)
}
