/*
 * Buffers analytics events filtered by level and hands them to registered transports on flush.
 * flush drains the buffer oldest first and sends each event to every transport in the order they
 * were added. With no transports, flush leaves the buffer untouched, so events wait until a
 * transport is added and flush runs again. Adding a transport does not flush by itself.
 */
package live.hms.video.events

import java.util.ArrayList
import java.util.Deque
import java.util.LinkedList
import live.hms.video.sdk.models.enums.HMSAnalyticsEventLevel
import live.hms.video.utils.HMSLogger

/**
 * @suppress
 * Stores the analytics events, allows them to be flushed to APIs at once
 */
class AnalyticsEventsService(
    private var level: HMSAnalyticsEventLevel
) {

    companion object {
        private const val TAG = "AnalyticsEventsService"
        private const val cMaxBufferSize = 100
    }

    private val transports = ArrayList<IAnalyticsTransport>()

    private val pendingEvents: Deque<AnalyticsEvent> = LinkedList()

    /**
     * @suppress
     */
    @Synchronized
    @JvmSynthetic
    fun addTransport(transport: IAnalyticsTransport) = transports.add(transport)

    /**
     * @suppress
     */
    @Synchronized
    @JvmSynthetic
    fun flush() {
        if (transports.isEmpty()) {
            HMSLogger.w(
                TAG,
                "No valid signalling api found to flush analytics"
            )
            return
        }
        synchronized(pendingEvents) {
            while (!pendingEvents.isEmpty()) {
                // Each event leaves the buffer before it is sent, so an exception from a transport
                // loses that event and stops the drain with later events still buffered.
                pendingEvents.removeFirst().let {


                    transports.forEach { transport ->
                        transport.event(it)
                    }
                }
            }
        }
    }

    fun flushOrQueue(event: AnalyticsEvent) {
        if (transports.isEmpty()) {
            HMSLogger.w(
                TAG,
                "No valid signalling api found to flush analytics, queueing it"
            )
            queue(event)
            return
        }
        // Queued first so the level filter and buffer cap apply, then flushed together with
        // anything buffered earlier.
        queue(event).flush()
    }

    /**
     * @suppress
     */
    @Synchronized
    @JvmSynthetic
    fun queue(event: AnalyticsEvent): AnalyticsEventsService {
        // Events more detailed than the configured level (a higher ordinal) are dropped without
        // logging, so OFF drops everything.
        if (event.level.ordinal <= level.ordinal) {
            HMSLogger.d(
                TAG,
                "$event queued"
            )
            pendingEvents.addLast(event) // append to end

            // TODO support removing stuff based on priority instead of time
            if (pendingEvents.size > cMaxBufferSize) {
                // When the 101st event arrives the oldest one is dropped, keeping the size at 100.
                val old = pendingEvents.removeFirst()
                HMSLogger.d(
                    TAG,
                    "Max buffer size reached, removing $old to accommodate new events"
                )
            }
        }
        return this
    }

    /**@suppress
     *
     */
    @Synchronized
    @JvmSynthetic
    fun removeTransport(transport: IAnalyticsTransport) = transports.remove(transport)
}
