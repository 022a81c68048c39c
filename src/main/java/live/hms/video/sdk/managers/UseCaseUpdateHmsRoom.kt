/*
 * Merges an InitialRoom notification into the room held by SDKStore and returns the room updates
 * that the merge causes. The stored streaming and recording running flags, name, peer count and
 * room id are read first. Then the four streaming and recording states are replaced from the
 * notification, and each old value is compared with the incoming one. Each difference adds one
 * SDKUpdate.Room, in the order browser, server, rtmp, hls, id, name, peer count. The startedAt
 * time is copied every time but never produces an update.
 */
package live.hms.video.sdk.managers

import live.hms.video.sdk.SDKStore
import live.hms.video.sdk.models.HMSBrowserRecordingState
import live.hms.video.sdk.models.HMSHLSStreamingState
import live.hms.video.sdk.models.HMSNotifications
import live.hms.video.sdk.models.HMSRtmpStreamingState
import live.hms.video.sdk.models.HMSServerRecordingState
import live.hms.video.sdk.models.SDKUpdate
import live.hms.video.sdk.models.enums.HMSRoomUpdate
import live.hms.video.utils.HMSLogger

internal class UseCaseUpdateHmsRoom {

    private val TAG = "UseCaseUpdateRecordingStreaming"

    fun updateHmsRoom(
        room: HMSNotifications.InitialRoom?,
        store: SDKStore
    ): List<SDKUpdate> {
        val updates = mutableListOf<SDKUpdate>()

        // Nothing is merged unless both the incoming room and the stored room exist; otherwise the
        // returned list is empty.
        val roomData = store._room

        if(room != null && roomData != null) {
            // Read before browserRecordingState is replaced below, so the comparison uses the old
            // value.
            val recordingStateBefore = roomData.browserRecordingState

            // ************** Mutable Values
            room.let { it ->
                roomData.startedAt = it.startedAt
            }

            // ************** Read these values before updating to compare afterwards
            var browserEnabledNow = recordingStateBefore?.run { this.running } ?: false
            // These snapshots must be taken before the states are rebuilt; reading them afterwards
            // would always match the incoming values and no update would fire.
            var rtmpEnabledNow = roomData.rtmpHMSRtmpStreamingState?.run { this.running } ?: false
            var serverEnabledNow = roomData.serverRecordingState?.run { this.running } ?: false
            var hlsEnabledNow = roomData.hlsStreamingState?.running ?: false
            var roomNameNow = roomData.name
            var peerCountNow = roomData.peerCount
            var roomIdNow = roomData.roomId


            room.let {
                // Each state object is rebuilt whole rather than patched, with null in the second
                // slot. A missing section in the notification counts as not enabled.
                roomData.rtmpHMSRtmpStreamingState = HMSRtmpStreamingState(
                    room.streaming?.rtmp?.enabled ?: false,
                    null,
                    room.streaming?.rtmp?.startedAt,
                    room.streaming?.rtmp?.stoppedAt
                )

                roomData.browserRecordingState = HMSBrowserRecordingState(
                    room.recording?.browser?.enabled ?: false,
                    null,
                    room.recording?.browser?.startedAt,
                    room.recording?.browser?.stoppedAt
                )

                // Unlike the other recording and streaming states, the server recording state is
                // given no stopped time.
                roomData.serverRecordingState = HMSServerRecordingState(
                    room.recording?.sfu?.enabled ?: false,
                    null,
                    room.recording?.sfu?.startedAt
                )

                // HLS carries its variants list instead of start and stop times.
                roomData.hlsStreamingState = HMSHLSStreamingState(
                    room.streaming?.hls?.enabled ?: false,
                    room.streaming?.hls?.variants
                )
                HMSLogger.v(TAG, "Set room values")
            }

            room?.let {

                // A missing section counts as false. For example, if browser recording was stored
                // as running and the notification has no recording block, false differs from true
                // and BROWSER_RECORDING_STATE_UPDATED is added.
                if(    browserEnabledNow != (room.recording?.browser?.enabled ?: false)
                    //Status of browser recording changed
                ) {
                    updates.add(  SDKUpdate.Room(HMSRoomUpdate.BROWSER_RECORDING_STATE_UPDATED) )
                }

                if(    serverEnabledNow != (room.recording?.sfu?.enabled ?: false)
                ) {
                    updates.add(  SDKUpdate.Room(HMSRoomUpdate.SERVER_RECORDING_STATE_UPDATED) )
                }

                if(    rtmpEnabledNow != (room.streaming?.rtmp?.enabled ?: false)
                ) {
                    updates.add(  SDKUpdate.Room(HMSRoomUpdate.RTMP_STREAMING_STATE_UPDATED) )
                }

                if(    hlsEnabledNow != (room.streaming?.hls?.enabled ?: false)
                    //Status of hls_streaming changed
                ) {
                    updates.add(  SDKUpdate.Room(HMSRoomUpdate.HLS_STREAMING_STATE_UPDATED) )
                }

                // Unlike the streaming states, id, name and peer count are written back only when
                // they differ, together with their update.
                if(    roomIdNow !=  room?.roomId
                    //roomId of room changed
                ) {
                    updates.add(  SDKUpdate.Room(HMSRoomUpdate.ROOM_ID_UPDATED) )
                    store._room?.roomId = room.roomId

                }
                if(    roomNameNow != room.name
                    //name of room changed
                ) {
                    updates.add(  SDKUpdate.Room(HMSRoomUpdate.ROOM_NAME_UPDATED) )
                    store._room?.name = room.name

                }
                if(    peerCountNow != room.peerCount
                    //peer count of room changed
                ) {
                    updates.add(  SDKUpdate.Room(HMSRoomUpdate.ROOM_PEER_COUNT_UPDATED) )
                    store._room?.peerCount = room.peerCount

                }

            }

        } else {
            HMSLogger.v(TAG, "Did NOT room values");
        }
        // Empty when nothing changed or the merge was skipped.
        return updates
    }
}
