/*
 * Tests RetryScheduler, which runs a retry loop for each transport failure category until the
 * loop's task returns true or its time runs out. It reports every state change through a callback
 * and records each failure in analytics once per call. The tests collect the reported states and
 * the analytics event names, then check the following: concurrent calls for one category share one
 * loop; a loop that times out fails terminally and takes its dependent categories down with it;
 * and reset cancels the waiting calls.
 */
package live.hms.video.unit

import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import live.hms.video.error.ErrorFactory
import live.hms.video.error.HMSException
import live.hms.video.events.AnalyticsEvent
import live.hms.video.events.AnalyticsEventsService
import live.hms.video.events.IAnalyticsTransport
import live.hms.video.sdk.models.enums.HMSAnalyticsEventLevel
import live.hms.video.transport.RetryScheduler
import live.hms.video.transport.models.TransportFailureCategory
import live.hms.video.transport.models.TransportState
import live.hms.video.utils.HMSCoroutineScope
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The loop that decides between onReconnected and a terminal onError once the socket or ICE fails.
 * Each test runs on the SDK's one worker thread, so its schedule calls start in the order made.
 */
@RunWith(RobolectricTestRunner::class)
class RetrySchedulerTest {
    /**
     * The scheduler's coroutines write to these lists, so copy-on-write lists keep the reads in
     * the asserts consistent.
     */
    private val states = CopyOnWriteArrayList<Pair<TransportState, HMSException?>>()
    private val events = CopyOnWriteArrayList<String>()
    /**
     * The analytics service is set at ERROR level, and a transport records only each event's name.
     */
    private val scheduler = RetryScheduler(
        AnalyticsEventsService(HMSAnalyticsEventLevel.ERROR).apply { addTransport(object : IAnalyticsTransport { override fun event(event: AnalyticsEvent) { events.add(event.name) } }) }
    ) { state, error -> states.add(state to error) }

    private fun lost() = ErrorFactory.WebSocketConnectionErrors.WebSocketConnectionLost(ErrorFactory.Action.NONE, "lost")

    @Test
    fun concurrentFailuresOfOneCategoryShareOneLoopUntilItRecovers() = runBlocking(HMSCoroutineScope.coroutineContext) { withTimeout(10_000) {
        var attempts = 0
        // The task fails on attempt 1 and succeeds on attempt 2.
        val task: suspend () -> Boolean = { ++attempts >= 2 }
        val category = TransportFailureCategory.ConnectFailed
        (1..2).map { HMSCoroutineScope.async { scheduler.schedule(category, lost(), true, task, 10_000) } }.awaitAll()
        // Two attempts in all for two calls shows that the calls shared one loop.
        assertEquals(2, attempts)
        // Each call reports Reconnecting, and the shared recovery reports Joined once.
        assertEquals(listOf(TransportState.Reconnecting, TransportState.Reconnecting, TransportState.Joined), states.map { it.first })
        assertEquals(listOf("connect.failed"), events)
    } }

    @Test
    fun aLoopPastItsTimeFailsTerminallyAndTakesItsDependentsDown() = runBlocking(HMSCoroutineScope.coroutineContext) { withTimeout(10_000) {
        val signalError = lost()
        val iceError = ErrorFactory.WebrtcErrors.ICEFailure(ErrorFactory.Action.PUBLISH, "ice")
        var iceAttempts = 0
        val signal = HMSCoroutineScope.async {
            // Each attempt takes 50 ms and fails, so this loop runs past its 300 ms limit.
            scheduler.schedule(TransportFailureCategory.SignalDisconnect, signalError, true, { delay(50); false }, 300)
        }
        val ice = HMSCoroutineScope.async {
            scheduler.schedule(TransportFailureCategory.PublishIceConnectionFailed, iceError, true, { ++iceAttempts; true }, 10_000)
        }
        listOf(signal, ice).awaitAll()

        val failed = states.filter { it.first == TransportState.Failed }.map { it.second }
        assertEquals(setOf(signalError, iceError), failed.toSet())
        assertTrue(signalError.isTerminal && iceError.isTerminal)
        assertTrue(signalError.description.contains("Could not recover in 300"))
        assertTrue(iceError.description.contains("dependencies"))
        // The ICE loop fails with a "dependencies" message before its task ever runs, because the
        // signal category it depends on failed.
        assertEquals(0, iceAttempts)
        // Sorted, because the two coroutines' events may arrive in either order.
        assertEquals(listOf("disconnected", "disconnected", "publish.failed", "publish.failed"), events.sorted())
    } }

    @Test
    fun resetEndsTheWaitingCallsAndLetsTheCategoryStartAgain() = runBlocking(HMSCoroutineScope.coroutineContext) { withTimeout(10_000) {
        val category = TransportFailureCategory.SignalDisconnect
        // The first call waits for its attempt a second away, the second on the first call's loop.
        val waiting = (1..2).map { HMSCoroutineScope.async { runCatching { scheduler.schedule(category, lost(), true, { false }, 10_000) } } }
        // Gives both calls time to start waiting before reset.
        delay(100)
        scheduler.reset()
        assertTrue(waiting.awaitAll().all { it.exceptionOrNull() is CancellationException })
        // After reset, the same category starts a new loop, which succeeds on its first attempt.
        scheduler.schedule(category, lost(), true, { true }, 10_000)
        assertEquals(TransportState.Joined, states.last().first)
    } }
}
