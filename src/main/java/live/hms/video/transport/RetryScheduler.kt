package live.hms.video.transport

import java.util.concurrent.ScheduledFuture
import kotlinx.coroutines.CompletableDeferred
import live.hms.video.error.HMSException
import live.hms.video.events.AnalyticsEvent
import live.hms.video.events.AnalyticsEventFactory
import live.hms.video.events.AnalyticsEventsService
import live.hms.video.transport.models.TransportFailureCategory
import live.hms.video.transport.models.TransportState
import live.hms.video.utils.HMSCoroutineScope
import live.hms.video.utils.HMSLogger
import live.hms.video.utils.cMaxTransportRetryDelayUnit
import live.hms.video.utils.cMaxTransportRetryTimeMillis

/**
 * Runs one retry loop per failure category. A second schedule call for a category already retrying
 * waits on the first loop instead of starting its own.
 */
internal class RetryScheduler(
    private val analyticsEventsService: AnalyticsEventsService,
    private val onStateChange: (TransportState, HMSException?) -> Unit
) {
    private var errorOccuredAtMillis: Long = 0

    /**
     * Retry task in progress for each category, completed with the time of
     * failure once the category is recovered, or exceptionally when it gives up.
     */
    private val inProgress = HashMap<TransportFailureCategory, CompletableDeferred<Long>>()
    /**
     * Pending scheduled attempts, each with the deferred its schedule call waits on, kept so reset
     * can cancel both.
     */
    private val retryFutures = HashMap<ScheduledFuture<*>, CompletableDeferred<Unit>>()

    private fun sendEvent(error: HMSException, category: TransportFailureCategory) {
        val event: AnalyticsEvent = when (category) {
            TransportFailureCategory.SignalDisconnect -> AnalyticsEventFactory.disconnect(error)
            TransportFailureCategory.PublishIceConnectionFailed -> AnalyticsEventFactory.publishFail(error)
            TransportFailureCategory.SubscribeIceConnectionFailed -> AnalyticsEventFactory.subscribeFail(error)
            TransportFailureCategory.ConnectFailed -> AnalyticsEventFactory.connect(error)
        }

        analyticsEventsService.flushOrQueue(event)
    }

    /**
     * Cancels every pending attempt and every waiting schedule call, and forgets the categories, so
     * a later schedule starts a new loop.
     */
    fun reset() {
        retryFutures.forEach { (future, deferred) -> future.cancel(true); deferred.cancel() }
        retryFutures.clear()
        inProgress.values.forEach { it.cancel() }
        inProgress.clear()
    }

    /**
     * Each function passed will be executed asynchronously in coroutine context.
     * It's not blocking the current-threads.
     * It will await until completion of current task. [task]
     */
    suspend fun schedule(
        category: TransportFailureCategory,
        error: HMSException,
        shouldSendStateUpdate: Boolean,
        task: suspend () -> Boolean,
        maxRetryInMillis: Long = cMaxTransportRetryTimeMillis
    ) = schedule(
        category, error, shouldSendStateUpdate,
        task, maxRetryInMillis, failedAtMillis = System.currentTimeMillis(),
        true
    )

    private suspend fun schedule(
        category: TransportFailureCategory,
        error: HMSException,
        shouldSendStateUpdate: Boolean,
        task: suspend () -> Boolean,
        maxRetryInMillis: Long,
        failedAtMillis: Long,
        isNewTask: Boolean
    ) {
        HMSLogger.d(TAG, "schedule: category=$category error=$error")

        // Only the outer call registers the category. Recursive retries pass false, so they
        // neither await their own deferred nor resend the analytics event.
        if (isNewTask) {
            /** Waiting for the same task if it's already in progress */
            val taskInProgress = inProgress[category]
            if (taskInProgress != null) {
                HMSLogger.d(TAG, "schedule: Already a task for $category scheduled, waiting for its completion")
                taskInProgress.await()
                return
            }

            /** Creating a new task and putting it in inProgress */
            inProgress[category] = CompletableDeferred()
            // terminal stays false while retrying and becomes true only when the loop gives up.
            error.isTerminal = false
            sendEvent(error, category)
        }

        val dependencies = TransportFailureCategory.dependencies[category].orEmpty()
        var isRecovered = true
        var faultyDependency: TransportFailureCategory? = null
        // Checking & resuming faulty dependency tasks, stopping at the first one that fails
        for (dependency in dependencies) {
            // Assigned before the continue, so after a break this holds the dependency whose task
            // failed.
            faultyDependency = dependency
            val dependencyTask = inProgress[dependency] ?: continue
            HMSLogger.d(TAG, "schedule: Suspending retry task of $category, waiting for $dependency to recover")
            try {
                dependencyTask.await()
            } catch (ex: Exception) {
                isRecovered = false
                break
            }
            HMSLogger.d(TAG, "schedule: Resuming retry task of $category as $dependency is recovered")
        }

        if (!isRecovered) {
            HMSLogger.d(TAG, "schedule: Stopping retry task of $category as it's dependency $faultyDependency failed to recover")
        }

        // Removing current task from retry & broadcasting completion reason
        if ((System.currentTimeMillis() - failedAtMillis >= maxRetryInMillis) or !isRecovered) {
            error.description += ". [$category] Could not recover in $maxRetryInMillis milli seconds."
            if (!isRecovered) {
                error.description += " Could not recover all of it's required dependencies - [${dependencies.map { it.name }}]"
            }
            val taskInProgress = inProgress.remove(category)
            // The entry was put by the outer call and only this loop or a reset removes it.
            taskInProgress?.completeExceptionally(error)
            error.isTerminal = true
            sendEvent(error, category)
            if (shouldSendStateUpdate) {
                onStateChange(TransportState.Failed, error)
            } else {
                // Without state updates, the caller learns of failure only through this exception.
                // Nested retries forward it through deferred.
                throw error
            }
            return
        }

        // Start scheduling the retryTask
        if (shouldSendStateUpdate) {
            onStateChange(TransportState.Reconnecting, error)
        }
        val delayInMillis = getDelayForCategory(category)
        HMSLogger.i(TAG, "schedule: [$category] Scheduling retry task in ${delayInMillis}ms")
        val deferred = CompletableDeferred<Unit>()
        val scheduledFuture =
            HMSCoroutineScope.schedule(delayInMillis, cMaxTransportRetryDelayUnit) {
                // A throwing task counts as a failed attempt and is retried, not propagated.
                val isRetrySuccessful = try {
                    task()
                } catch (ex: Exception) {
                    HMSLogger.w(TAG, "[$category] Un-caught exception $ex in retry-task, initiating retry", ex)
                    false
                }
                // A reset while the task ran cancelled this attempt, and the loop ends with it.
                if (deferred.isCancelled) return@schedule

                if (isRetrySuccessful) {
                    val taskInProgress = inProgress.remove(category)
                    // Waiters on this category receive the time of the first failure.
                    taskInProgress!!.complete(failedAtMillis)
                    if (shouldSendStateUpdate) {
                        onStateChange(TransportState.Joined, null)
                    }
                    HMSLogger.i(TAG, "schedule: [$category] [failedRetryCount=${failedAtMillis}] Recovered \u267b\ufe0f")
                } else {
                    try {
                        // The original failedAtMillis is passed on so the deadline is not reset by
                        // each attempt.
                        schedule(category, error, shouldSendStateUpdate, task, maxRetryInMillis, failedAtMillis, false)
                    } catch (ex: Exception) {
                        deferred.completeExceptionally(ex)
                    }
                }
                // Has no effect if the deferred was already completed exceptionally above.
                deferred.complete(Unit)
            }
        retryFutures[scheduledFuture] = deferred
        // Suspends until this attempt and every nested retry finish.
        deferred.await()
        retryFutures.remove(scheduledFuture)
    }

    companion object {
        private const val TAG = "RetryScheduler"
        /**
         * SignalDisconnect waits 1000 ms between attempts. All other categories retry immediately.
         */
        private fun getDelayForCategory(category: TransportFailureCategory): Long =
            if (category == TransportFailureCategory.SignalDisconnect) 1000 else 0
    }
}
