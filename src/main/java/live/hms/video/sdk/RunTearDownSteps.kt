/*
 * Tears down an SDKDelegate: closes degradation tracking and the active speaker manager, stops
 * inconsistency detection and audio, clears the store, then resets the join, reconnect and preview
 * flags and nulls every listener and the audio observer.
 */
package live.hms.video.sdk

import live.hms.video.utils.HMSLogger

internal suspend fun SDKDelegate.runTearDownSteps() {
    HMSLogger.d("SDKDelegate", "tearDownSDKDelegate")

    trackDegradationManager.close()
    subscribeDegradationAnalyticsGenerator.onCallEnded()

    inconsistencyDetector.stop()
    store.clear()
    hmsAudioManager.stop()
    activeSpeakerManager.close()
    hasJoined = false
    isReconnecting = false
    isPreviewListenerCalled = false
    hmsUpdateListener = null
    hmsPreviewListener = null
    errorListener = null
    audioObserver = null
}
