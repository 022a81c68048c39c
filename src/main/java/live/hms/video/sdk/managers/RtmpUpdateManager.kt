/*
 * Applies RTMP streaming start and stop notifications to the stored room's streaming state and
 * reports one room update. Each variant rebuilds the state from its own timestamp and carries the
 * other timestamp over from the previous state. So a start keeps the last stop time and a stop
 * keeps the last start time. The error is replaced on every notification, so a null error clears
 * an earlier one.
 */
package live.hms.video.sdk.managers

import live.hms.video.sdk.SDKStore
import live.hms.video.sdk.models.HMSNotifications.RtmpUpdatedNotification
import live.hms.video.sdk.models.HMSRtmpStreamingState
import live.hms.video.sdk.models.SDKUpdate
import live.hms.video.sdk.models.enums.HMSRoomUpdate

internal class RtmpUpdateManager(override val store: SDKStore) : IManager<RtmpUpdatedNotification> {
    override fun manage(params: RtmpUpdatedNotification): List<SDKUpdate> {
        // No stored room means no state change and an empty result.
        val update = store._room ?: return emptyList()

        when (params) {
            is RtmpUpdatedNotification.Start -> {
                val streamingState = update.rtmpHMSRtmpStreamingState
                update.rtmpHMSRtmpStreamingState = HMSRtmpStreamingState(
                    running = true,
                    startedAt = params.startedAt,
                    stoppedAt = streamingState?.stoppedAt,
                    error = params.error?.toHmsException()
                )
            }
            is RtmpUpdatedNotification.Stop -> {
                val streamingState = update.rtmpHMSRtmpStreamingState
                update.rtmpHMSRtmpStreamingState = HMSRtmpStreamingState(
                    running = false,
                    startedAt = streamingState?.startedAt,
                    stoppedAt = params.stoppedAt,
                    error = params.error?.toHmsException()
                )
            }
        }
        // Returned for both variants, after the state has been rebuilt.
        return listOf(SDKUpdate.Room(HMSRoomUpdate.RTMP_STREAMING_STATE_UPDATED))
    }
}
