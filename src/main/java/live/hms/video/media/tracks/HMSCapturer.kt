package live.hms.video.media.tracks

/**
 * A source of local frames that can be started and stopped.
 */
interface HMSCapturer {
    fun start()
    fun stop()
}
