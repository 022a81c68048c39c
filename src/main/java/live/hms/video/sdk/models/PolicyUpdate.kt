/*
 * A closed set of two singleton updates: publish tracks or unpublish tracks.
 */
package live.hms.video.sdk.models

sealed class PolicyUpdate {
    object PublishTracks : PolicyUpdate()
    object UnpublishTracks : PolicyUpdate()
}
