/*
 * Declares only an empty public class, with no members or behaviour.
 */
package live.hms.video.transport

class RetrySchedulerKt
