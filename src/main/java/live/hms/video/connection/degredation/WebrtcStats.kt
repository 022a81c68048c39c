/*
 * Sealed base type for the audio, video and peer stats records.
 */
package live.hms.video.connection.degredation

sealed class WebrtcStats
