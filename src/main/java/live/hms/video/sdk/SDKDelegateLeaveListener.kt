/*
 * Result listener that launches delegate.leaveMeeting on HMSCoroutineScope on both success and
 * error, so leaving always goes ahead.
 */
package live.hms.video.sdk

import kotlinx.coroutines.launch
import live.hms.video.error.HMSException
import live.hms.video.utils.HMSCoroutineScope

class SDKDelegateLeaveListener(val delegate: SDKDelegate) : HMSActionResultListener {

    override fun onError(error: HMSException) {
        HMSCoroutineScope.launch { delegate.leaveMeeting() }
    }

    override fun onSuccess() {
        HMSCoroutineScope.launch { delegate.leaveMeeting() }
    }

}
