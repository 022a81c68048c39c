/*
 * Keeps the room's HLS streaming state in step with start and stop notifications, replacing the
 * state object each time and returning one HLS_STREAMING_STATE_UPDATED update. Without a room in
 * the store it changes nothing and returns an empty list.
 */
package live.hms.video.sdk.managers

import live.hms.video.sdk.SDKStore
import live.hms.video.sdk.models.HMSHLSStreamingState
import live.hms.video.sdk.models.HMSHLSVariant
import live.hms.video.sdk.models.HMSNotifications
import live.hms.video.sdk.models.SDKUpdate
import live.hms.video.sdk.models.enums.HMSRoomUpdate

internal class HLSUpdateManager(override val store: SDKStore):
    IManager<HMSNotifications.HLSStateChangeNotification> {

    override fun manage(params: HMSNotifications.HLSStateChangeNotification) : List<SDKUpdate> {
        val room = store._room ?: return listOf()

        if(params.started) {
            // for the first time
            if (room.hlsStreamingState?.variants == null) {
                room.hlsStreamingState = HMSHLSStreamingState(params.started, params.variants)
            } else {
                // already started: append the new variants to the existing list
                val variants:ArrayList<HMSHLSVariant>? = room.hlsStreamingState?.variants
                // Appends in place to the existing list, which the new state reuses; a repeated
                // variant is added again rather than deduplicated.
                params.variants?.forEach { variant ->
                    variants?.add(variant)
                }
                room.hlsStreamingState = HMSHLSStreamingState(params.started, variants)
            }
        } else {
            val variants = params.variants
            // no variants given: streaming has stopped entirely
            if(variants == null) {
                room.hlsStreamingState = HMSHLSStreamingState(false, null)
            } else {
                // the room has more streams so update the room object and remove the stopped stream
                val allVariants = room.hlsStreamingState?.variants
                variants.forEach { variant ->
                    val founditem = allVariants?.firstOrNull {
                        // A match needs an equal stream URL and equal metadata; only the first
                        // match is removed for each stopped variant.
                        it.hlsStreamUrl == variant.hlsStreamUrl && it.metadata == variant.metadata
                    }
                    if (founditem != null) {
                        allVariants.remove(founditem)
                    }
                }
                // For example, two running variants with one stopped leave one, so running stays
                // true; stopping both gives false with null variants.
                val running = allVariants != null && allVariants.size > 0
                room.hlsStreamingState = HMSHLSStreamingState(running, if (running) allVariants else null)
            }
        }

        return listOf(SDKUpdate.Room(HMSRoomUpdate.HLS_STREAMING_STATE_UPDATED))
    }
}
