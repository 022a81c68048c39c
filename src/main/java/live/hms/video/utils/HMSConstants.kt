/*
 * Holds shared constants for timing, retries, the default init endpoint, and channel and callback
 * labels. Delays and timeouts are plain milliseconds, with TimeUnit values declared beside some of
 * them.
 */
package live.hms.video.utils

import java.util.concurrent.TimeUnit

/**
 * Extra name used with the screen share notification intent.
 */
internal const val SCREEN_SHARE_NOTIFICATION_INTENT_NAME = "hms_screenshare_notification_extra"

/**
 * One second, in milliseconds.
 */
internal const val WEBRTC_STATS_LOOP_DELAY_PERIOD = 1000L

const val cInconsistencyDetectTimerDelay = 1000L
const val cMaxTransportRetries = 5
/**
 * 60 * 1000 gives 60000 ms, read through cMaxTransportRetryDelayUnit.
 */
const val cMaxTransportRetryDelay = 60 * 1000L // 60 seconds
val cMaxTransportRetryDelayUnit = TimeUnit.MILLISECONDS
const val cDefaultInitEndpoint = "https://prod-init.video.example/init"
const val cInconsistencyDetectBufferDelay = 5000L // 5 seconds
const val cApiDataChannelLabel = "ion-sfu"
const val cPublishRenegotiationCallback = "publish-renegotiation-callback"
const val cSubscribeRenegotiationCallback = "subscribe-renegotiation-callback"
const val cMaxTransportRetryTimeMillis = 60 * 1000L // 60 seconds
const val cSubscribeIceRestartWaitTimeout = 60 * 1000L // 60 seconds
val cSubscribeIceRestartWaitTimeoutUnit = TimeUnit.MILLISECONDS
val cInconsistencyDetectTimerDelayTimeUnit = TimeUnit.MILLISECONDS
/**
 * Aliases the timer delay's unit, so changing that one changes this one too.
 */
val cInconsistencyDetectBufferDelayTimeUnit = cInconsistencyDetectTimerDelayTimeUnit
const val cJsonRpcVersion = "2.0"
