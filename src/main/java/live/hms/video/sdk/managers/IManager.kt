package live.hms.video.sdk.managers

import live.hms.video.sdk.SDKStore
import live.hms.video.sdk.models.SDKUpdate

/**
 * A handler for one notification type that turns it into SDK updates for the store.
 */
internal interface IManager<NotificationParamsType> {
    val store: SDKStore

    /**
     * @return List of SDK updates.
     * There are cases when a single message produces multiple updates.
     */
    fun manage(params: NotificationParamsType): List<SDKUpdate>
}
