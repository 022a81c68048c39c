package live.hms.video.utils

import android.os.Build
import android.util.Log
import org.webrtc.Logging
import org.webrtc.RTCStats

object HMSLogger {
    /**
     * Threshold for SDK logs; the DEBUG default drops VERBOSE, including logDeviceInfo output.
     */
    var level = LogLevel.DEBUG
    /**
     * Threshold for webRTC logs, applied apart from level.
     */
    var webRtcLogLevel = LogLevel.ERROR
    private var loggable: Loggable? = null

    /**
     * Built once, when HMSLogger is first used.
     */
    val DEVICE_INFO = arrayOf(
        "Android SDK: " + Build.VERSION.SDK_INT,
        "Release: " + Build.VERSION.RELEASE,
        "Brand: " + Build.BRAND,
        "Device: " + Build.DEVICE,
        "Id: " + Build.ID,
        "Hardware: " + Build.HARDWARE,
        "Manufacturer: " + Build.MANUFACTURER,
        "Model: " + Build.MODEL,
        "Product: " + Build.PRODUCT
    )

    private fun log(
        level: LogLevel,
        tag: String,
        message: String,
        e: Throwable? = null,
        webRtc: Boolean = false
    ) {
        // A webRTC log is checked only against webRtcLogLevel, any other log only against level. A
        // message passes when its ordinal is at least the threshold, e.g. with level WARN, DEBUG
        // is dropped and ERROR passes.
        if (webRtc && webRtcLogLevel.ordinal > level.ordinal)
            return
        if (!webRtc && this.level.ordinal > level.ordinal) return
        // The injected loggable gets every message that passes the filter, before Logcat. An OFF
        // message always passes, reaching the loggable but never Logcat.
        loggable?.onLogMessage(level, tag, message, webRtc)
        when (level) {
            LogLevel.VERBOSE -> Log.v(tag, message)
            LogLevel.DEBUG -> Log.d(tag, message)
            LogLevel.INFO -> Log.i(tag, message)
            // Only WARN and ERROR pass the throwable on to Logcat.
            LogLevel.WARN -> Log.w(tag, message, e)
            LogLevel.ERROR -> Log.e(tag, message, e)
            LogLevel.OFF -> Unit
        }
    }

    fun v(tag: String, message: String) {
        log(LogLevel.VERBOSE, tag, message)
    }

    @JvmStatic
    fun d(tag: String, message: String) {
        log(LogLevel.DEBUG, tag, message)
    }

    fun i(tag: String, message: String) {
        log(LogLevel.INFO, tag, message)
    }

    fun w(tag: String, message: String) {
        log(LogLevel.WARN, tag, message)
    }

    fun w(tag: String, message: String, tr: Throwable) {
        log(LogLevel.WARN, tag, message, tr)
    }

    @JvmStatic
    fun e(tag: String, message: String) {
        log(LogLevel.ERROR, tag, message)
    }

    fun e(tag: String, message: String, tr: Throwable) {
        log(LogLevel.ERROR, tag, message, tr)
    }

    /**
     * Used to inject a class that implements the HMSLogger.Loggable interface.
     * The methods in the interface will be executed on regular logs `onLogMessage`,
     * logs to a file `onLogToFile`.
     *
     * @param loggable A class that implements the HMSLogger.Loggable interface.
     */
    fun injectLoggable(loggable: Loggable) {
        this.loggable = loggable
    }

    /**
     * Used to remove the injected class and free the memory
     */
    fun removeInjectedLoggable() {
        this.loggable = null
    }

    /**
     * Logs the output of `Build` in a readable format
     */
    @JvmStatic
    fun logDeviceInfo(tag: String) {
        // Logged at VERBOSE, so this shows only when level is VERBOSE.
        log(LogLevel.VERBOSE, tag, DEVICE_INFO.joinToString(", "))
    }

    /**
     * Logs webRTC [Logging.Severity] and message to console
     */
    internal fun webRTCLog(severity: Logging.Severity, tag: String, message: String) {
        val level = when(severity) {
            Logging.Severity.LS_ERROR -> LogLevel.ERROR
            Logging.Severity.LS_INFO -> LogLevel.INFO
            Logging.Severity.LS_VERBOSE -> LogLevel.VERBOSE
            Logging.Severity.LS_WARNING -> LogLevel.WARN
            Logging.Severity.LS_NONE -> LogLevel.OFF
        }
        // webRTC => true
        log(level = level, tag = tag, message = message, webRtc = true)
    }

    /**
     * Passes the stats to the injected loggable to be written to [fileName]
     */
    internal fun logFile(
        fileName: LogFiles,
        tag: String,
        message: Map<String, RTCStats>
    ) {
        // Not filtered by any level, and does nothing when no loggable is injected.
        this.loggable?.onLogToFile(fileName, tag, message)
    }

    /**
     * Log levels, ordered like the priorities of [android.util.Log]
     *
     * @see [android.util.Log]
     */
    enum class LogLevel {
        /**
         * Order matters: filtering compares ordinals, so each entry must be more severe than the
         * one above it, with OFF last.
         */
        VERBOSE,
        DEBUG,
        INFO,
        WARN,
        ERROR,
        OFF;
    }

    enum class LogFiles {
        STATISTICS
    }

    /**
     * Interface with two methods, [onLogMessage] and [onLogToFile].
     * Methods in this interface is injected as a class.
     * Use [injectLoggable] to inject a class that implements this interface.
     *
     * @see HMSLogger.injectLoggable
     * @see HMSLogger.removeInjectedLoggable
     */
    interface Loggable {
        /**
         * Called for every log that passes the level filter, with [isWebRtc] set for logs from webRTC.
         * Only logs that satisfy the constraint [level.ordinal] >= [HMSLogger.level.ordinal] are logged
         */
        fun onLogMessage(level: LogLevel, tag: String, message: String, isWebRtc: Boolean)

        /**
         * Called when to log message to a file
         */
        fun onLogToFile(fileName: LogFiles, tag: String, message: Map<String, RTCStats>) { }

    }
}
