/*
 * Each make function returns a new random UUID string, so every kind of id uses the same generator
 * and format, with nothing marking the kind.
 */
package live.hms.video.utils

import java.util.UUID

/**
 * Helper to generate ids
 */
object IdHelper {

    // UUIDv4 is used
    private fun uuidv4(): String {
        return UUID.randomUUID().toString()
    }

    fun makeHMSTrackId(): String = uuidv4()

    fun makePeerId(): String = uuidv4()

    fun makeStreamId(): String = uuidv4()

    fun makeAudioMediaStreamTrackId(): String = uuidv4()
    fun makeVideoMediaStreamTrackId(): String = uuidv4()

    fun makeCallSignalId(): String = uuidv4()
}
