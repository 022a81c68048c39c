/*
 * Runs coroutines and delayed jobs on one scheduler thread, since the scope's dispatcher wraps
 * that thread's executor. Each scheduled job only launches a coroutine, so the returned future
 * finishes once the launch is done, not when the task ends.
 */
package live.hms.video.utils

import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch

object HMSCoroutineScope : CoroutineScope {
    private val executor = Executors.newSingleThreadScheduledExecutor();
    private val dispatcher = executor.asCoroutineDispatcher()

    override val coroutineContext: CoroutineContext
        get() = dispatcher

    fun schedule(delay: Long, unit: TimeUnit = TimeUnit.MILLISECONDS, task: suspend () -> Unit): ScheduledFuture<*> {
        return executor.schedule({
            launch {
                task()
            }
        }, delay, unit)
    }

    fun scheduleWithFixedDelay(delay: Long, unit: TimeUnit = TimeUnit.MILLISECONDS, task: suspend () -> Unit): ScheduledFuture<*> {
        // The first run and the gap between runs both use delay, measured from each launch rather
        // than from the task's end, so tasks that suspend can overlap.
        return executor.scheduleWithFixedDelay({
            launch {
                task()
            }
        }, delay, delay, unit)
    }
}
