/*
 * Pairs a Boolean deferred with its action, plus a mutable extras map that defaults to empty.
 */
package live.hms.video.transport.models

import java.util.HashMap

import kotlinx.coroutines.CompletableDeferred

import live.hms.video.error.HMSAction

data class TransportCallbackTriple(
    val deferred: CompletableDeferred<Boolean>,
    val action: HMSAction,
    val extra: HashMap<String, Any> = HashMap()
)
