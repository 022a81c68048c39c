/*
 * Suspending extension whose only step is running tearDownSDKDelegate.
 */
package live.hms.video.sdk

internal suspend fun SDKDelegate.runStateChangeTearDown() {
    tearDownSDKDelegate()
}
