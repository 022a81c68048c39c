/*
 * Turns recording start and stop notifications into new recording state on the stored room and
 * returns a single room update naming which state changed. manage takes the running flag,
 * timestamp and error from the notification variant and hands them to setRecordingStateOnRoom.
 * That method writes either the server or the browser recording state, chosen by the recording
 * type. With no room in the store nothing is written.
 */
package live.hms.video.sdk.managers

import live.hms.video.sdk.SDKStore
import live.hms.video.sdk.models.HMSBrowserRecordingState
import live.hms.video.sdk.models.HMSNotifications.RecordingStateChangeNotification
import live.hms.video.sdk.models.HMSNotifications.ServerError
import live.hms.video.sdk.models.HMSServerRecordingState
import live.hms.video.sdk.models.RecordingType
import live.hms.video.sdk.models.SDKUpdate
import live.hms.video.sdk.models.enums.HMSRoomUpdate

internal class RecordingUpdateManager(override val store: SDKStore) : IManager<RecordingStateChangeNotification> {
    override fun manage(params: RecordingStateChangeNotification): List<SDKUpdate> {
        // The when has no else branch, so Start and Stop are the only variants it must cover.
        return when(params) {
            is RecordingStateChangeNotification.Start -> {
                setRecordingStateOnRoom(params.type, true, params.startedAt, params.error)
            }
            is RecordingStateChangeNotification.Stop -> {
                setRecordingStateOnRoom(params.type, false, params.stoppedAt, params.error)
            }
        }
    }

    // For a start the timestamp is the start time, for a stop it is the stop time.
    private fun setRecordingStateOnRoom(type: RecordingType, running: Boolean, startedAt: Long?, error: ServerError?) : List<SDKUpdate> {
        // Without a room there is nothing to update, so the caller receives an empty list and no
        // event fires.
        val hmsRoom = store._room ?: return emptyList()
        return when(type) {
            RecordingType.SFU -> {
                // Server recording state is replaced outright. On a stop, startedAt holds the stop
                // time.
                hmsRoom.serverRecordingState = HMSServerRecordingState(
                    running = running,
                    error = error?.toHmsException(),
                    startedAt = startedAt
                )
                // Each branch yields exactly one update; the new values themselves live on the
                // room object.
                listOf(SDKUpdate.Room(HMSRoomUpdate.SERVER_RECORDING_STATE_UPDATED))
            }
            RecordingType.BROWSER -> {
                // Browser state keeps both timestamps. On a start, the new start time is used and
                // the previous stop time is carried over. On a stop, the previous start time is
                // kept and the passed timestamp becomes the stop time. Example: prior
                // startedAt=100 and stoppedAt=null, then a Stop at 250 gives startedAt=100 and
                // stoppedAt=250.
                var startedAtFinal = startedAt
                var stoppedAtFinal: Long? = hmsRoom.browserRecordingState?.stoppedAt
                if(!running) {
                    startedAtFinal = hmsRoom.browserRecordingState?.startedAt
                    stoppedAtFinal = startedAt
                }
                hmsRoom.browserRecordingState = HMSBrowserRecordingState(
                    running = running,
                    error = error?.toHmsException(),
                    startedAt = startedAtFinal,
                    stoppedAt = stoppedAtFinal
                )
                listOf(SDKUpdate.Room(HMSRoomUpdate.BROWSER_RECORDING_STATE_UPDATED))
            }
        }
    }
}
