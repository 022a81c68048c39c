/*
 * Result listener for stopping screenshare from a notification; success and failure are both only
 * logged at verbose level.
 */
package live.hms.video.sdk

import live.hms.video.error.HMSException
import live.hms.video.utils.HMSLogger

class ScreenshareStopListener : HMSActionResultListener {
    /**
     * The exception is appended to the message through its string form.
     */
    override fun onError(error: HMSException) {
        HMSLogger.v(
            "SDKDelegate",
            "Screenshare could not be stopped from notification $error"
        )
    }

    override fun onSuccess() {
        HMSLogger.v("SDKDelegate", "Screenshare successfully stopped from notification")
    }

}
