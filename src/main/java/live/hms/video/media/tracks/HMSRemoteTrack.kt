/*
 * Remote tracks expose a readable and writable playback permission flag.
 */
package live.hms.video.media.tracks

interface HMSRemoteTrack {
    var isPlaybackAllowed: Boolean
}
