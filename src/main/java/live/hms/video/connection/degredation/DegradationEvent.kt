package live.hms.video.connection.degredation

/**
 * count is read as seconds: restoration reports convert it with TimeUnit.SECONDS.toMillis.
 */
internal data class DegradationEvent(
    val eventStartTime: Long /*epoch time in millis*/,
    val count: Long
)
