package live.hms.video.events

/**
 * @suppress
 *
 * Sends events, flushed to a list of interfaces
 */
interface IAnalyticsTransport {

    /**
     * @suppress
     */
    @JvmSynthetic
    fun event(event: AnalyticsEvent)
}
