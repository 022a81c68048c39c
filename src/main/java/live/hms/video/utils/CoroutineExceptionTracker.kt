/*
 * Builds a coroutine exception handler that logs the exception and its context under the given
 * tag, then rethrows it.
 */
package live.hms.video.utils

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineExceptionHandler

internal fun exceptionSurfacer(tag: String): CoroutineExceptionHandler = object : CoroutineExceptionHandler, AbstractCoroutineContextElement(CoroutineExceptionHandler.Key) {

    override fun handleException(context: CoroutineContext, exception: Throwable) {
        HMSLogger.e(tag, "Got coroutine exception $exception in context: $context")
        // Rethrowing keeps the exception from being swallowed after it is logged.
        throw exception
    }
}
