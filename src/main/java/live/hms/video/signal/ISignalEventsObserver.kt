/*
 * Callback interface through which signalling hands over offers, trickle candidates, raw
 * notifications and errors; only onOffer suspends.
 */
package live.hms.video.signal

import com.google.gson.JsonObject
import live.hms.video.connection.models.HMSSessionDescription
import live.hms.video.connection.models.HMSTrickle
import live.hms.video.error.HMSException

internal interface ISignalEventsObserver {
    suspend fun onOffer(sessionDescription: HMSSessionDescription)

    /**
     * Receives the unparsed JSON object, leaving interpretation to the implementer.
     */
    fun onNotification(jsonObject: JsonObject)

    // when receiving the trickle response
    fun onTrickle(trickle: HMSTrickle)

    fun onFailure(error: HMSException)

    fun onServerError(error: HMSException)
}
