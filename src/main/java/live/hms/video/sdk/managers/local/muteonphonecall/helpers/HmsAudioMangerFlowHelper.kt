/*
 * Converts audio focus callbacks from HMSAudioManager into a cold Flow of PhoneCallEvents. Each
 * collector registers its own listener, which maps focus changes to mute or unmute events and
 * reports each change to analytics. The listener is removed when the collector cancels.
 */
package live.hms.video.sdk.managers.local.muteonphonecall.helpers

import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.channels.trySendBlocking
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.launch
import live.hms.video.audio.AudioChangeEvent
import live.hms.video.audio.AudioManagerFocusChangeCallbacks
import live.hms.video.audio.HMSAudioManager
import live.hms.video.events.AnalyticsEventFactory
import live.hms.video.events.AnalyticsEventsService
import live.hms.video.utils.HMSCoroutineScope

// Emits MUTE_ALL on a transient focus loss and UNMUTE_ALL when focus is regained,
// reporting every focus change to analytics.
internal fun HMSAudioManager.audioFocusFlow(
    analyticsEventsService: AnalyticsEventsService
): Flow<PhoneCallEvents> = callbackFlow {
    val focusChangeTransformer = object : AudioManagerFocusChangeCallbacks {
        override fun onAudioFocusChange(event: AudioChangeEvent) {
            // The analytics value is "true" on gain, "false" on a transient loss, and the event's
            // name for any other change; those other changes send nothing into the flow.
            val focusOwnedStatus = when (event) {
                AudioChangeEvent.AUDIOFOCUS_GAIN -> {
                    // trySendBlocking may block the callback thread until the channel accepts the
                    // event, and a failed send is ignored.
                    trySendBlocking(PhoneCallEvents.UNMUTE_ALL)
                    true.toString()
                }
                AudioChangeEvent.AUDIOFOCUS_LOSS_TRANSIENT -> {
                    trySendBlocking(PhoneCallEvents.MUTE_ALL)
                    false.toString()
                }
                else -> {
                    event.name
                }
            }
            // Analytics runs on a separate scope so the callback does not wait on it; each change
            // is queued and then flushed straight away.
            HMSCoroutineScope.launch {
                analyticsEventsService.queue(AnalyticsEventFactory.focusOwnedStatus(focusOwnedStatus))
                    .flush()
            }
        }
    }
    addAudioFocusChangeCallback(focusChangeTransformer)
    // The flow stays open until it is cancelled, and the callback is then unregistered so the
    // listener does not outlive the collector.
    awaitClose {
        removeAudioFocusChangeCallback(focusChangeTransformer)
    }
}
