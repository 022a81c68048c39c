package live.hms.video.utils

import live.hms.video.media.settings.HMSAudioTrackSettings
import live.hms.video.media.settings.HMSVideoTrackSettings
import live.hms.video.media.tracks.HMSLocalAudioTrack
import live.hms.video.media.tracks.HMSLocalVideoTrack
import live.hms.video.media.tracks.HMSTrack
import live.hms.video.media.tracks.HMSTrackType

import org.webrtc.SessionDescription

object SDPUtils {

    private const val TAG = "SDPUtils"

    private const val SDP_SEPARATOR = "\r\n"

    private val SDP_SEPARATOR_REGEX = "(\r\n|\r|\n)".toRegex()

    private const val MEDIA_AUDIO = "m=audio"

    private const val MEDIA_VIDEO = "m=video"

    private const val ATTRIBUTE_RTPMAP = "a=rtpmap"

    /**
     * Collects line i and following lines up to, not including, the next line starting with 'm'.
     * An empty line would throw on [0].
     */
    private fun getMediaLines(i: Int, sdpLines: Array<String>): ArrayList<String> {
        var index = i
        val lines = arrayListOf<String>()
        lines.add(sdpLines[index])
        while ((++index) < sdpLines.size) {
            if (sdpLines[index][0] == 'm') break
            lines.add(sdpLines[index])
        }
        return lines
    }

    private fun getPayloadTypeToCodecMap(
        i: Int,
        sdpLines: Array<String>
    ): Pair<ArrayList<Int>, HashMap<Int, String>> {
        var index = i
        // Throws IllegalArgumentException unless index points at an audio or video m= line.
        require(sdpLines[index].startsWith(MEDIA_AUDIO) || sdpLines[index].startsWith(MEDIA_VIDEO)) {
            "Expected `startIndex=$i` to be a audio/video media attribute in sdp"
        }
        val mediaEntries = sdpLines[index].split(" ")
        val payloadPriority = arrayListOf<Int>()
        // 0 -> "m="
        // 1 -> port
        // 2 -> RTP/SAVPF, DTLS/SAVPF etc.
        // >2 -> payload types in the order of priority
        for (it in 3 until mediaEntries.size) {
            // "m=audio 9 UDP/TLS/RTP/SAVPF 111 103" gives [111, 103]. A non-numeric entry throws
            // NumberFormatException.
            payloadPriority.add(mediaEntries[it].toInt())
        }
        val payloadTypeToCodecMap = hashMapOf<Int, String>()
        // Starts on the m= line itself and stops before the next m= line, so only this section's
        // rtpmap lines are read.
        do {
            if (sdpLines[index].startsWith(ATTRIBUTE_RTPMAP)) {
                // length + 1 also skips the colon. The key is the number before the first space,
                // the value the codec name, up to the first slash, of the token after it. A repeated
                // payload type overwrites the earlier entry.
                val rtpMapEntry =
                    sdpLines[index].substring(ATTRIBUTE_RTPMAP.length + 1).trim().split(" ")
                payloadTypeToCodecMap[rtpMapEntry[0].toInt()] = rtpMapEntry[1].substringBefore("/")
            }
            index++
        } while (index < sdpLines.size && sdpLines[index][0] != 'm')
        HMSLogger.d(TAG, "getPayloadTypeToCodecMap: payloadPriority=$payloadPriority payloadTypeToCodecMap=$payloadTypeToCodecMap")
        return Pair(payloadPriority, payloadTypeToCodecMap)
    }

    /*
     * Whitelist the given codec for publish audio sdp
     * */
    private fun mungeAudioMedia(
        audioTrackSettings: HMSAudioTrackSettings,
        i: Int,
        sdpLines: Array<String>
    ): ArrayList<String> {
        var index = i
        val newLines = arrayListOf<String>()
        val (payloadPriority, payloadTypeToCodecMap) = getPayloadTypeToCodecMap(i, sdpLines)

        // keep only the payload types whose codec name matches the given codec
        val whiteListCodecPayloadMap = payloadTypeToCodecMap
            .filter { (_, v) ->
                v.equals(audioTrackSettings.codec.name, ignoreCase = true)
            }
        // Fails the publish rather than writing an m= line with no payload types.
        if (whiteListCodecPayloadMap.isEmpty()) {
            throw IllegalStateException("Codec=${audioTrackSettings.codec} not supported in this device")
        }

        // Matching payload types are joined in map iteration order, not in the priority order of
        // the m= line.
        val whiteListCodecForPublishSDP =
            whiteListCodecPayloadMap.keys.joinToString(" ") // FIXME: Use priority to select one codec
        do {
            if (sdpLines[index].startsWith(MEDIA_AUDIO)) {
                val mediaEntries = sdpLines[index].split(" ")
                // Keeps port and protocol and replaces only the payload list. Other lines,
                // including rtpmap lines of dropped payload types, are copied unchanged.
                newLines.add("$MEDIA_AUDIO ${mediaEntries[1]} ${mediaEntries[2]} $whiteListCodecForPublishSDP")
            } else {
                newLines.add(sdpLines[index])
            }
            index++
        } while (index < sdpLines.size && sdpLines[index][0] != 'm')
        return newLines
    }

    /*
    * Whitelist the given codec for publish video sdp
    * */
    private fun mungeVideoMedia(
        videoTrackSettings: HMSVideoTrackSettings,
        i: Int,
        sdpLines: Array<String>
    ): ArrayList<String> {
        var index = i
        val newLines = arrayListOf<String>()
        val (payloadPriority, payloadTypeToCodecMap) = getPayloadTypeToCodecMap(i, sdpLines)

        // keep only the payload types whose codec name matches the given codec
        val whiteListCodecPayloadMap = payloadTypeToCodecMap
            .filter { (_, v) ->
                v.equals(videoTrackSettings.codec.name, ignoreCase = true)
            }
        // Same rule as for audio: no matching codec fails the publish.
        if (whiteListCodecPayloadMap.isEmpty()) {
            throw IllegalStateException("Codec=${videoTrackSettings.codec} not supported in this device")
        }
        val whiteListCodecForPublishSDP =
            whiteListCodecPayloadMap.keys.joinToString(" ") // FIXME: Use priority to select one codec
        do {
            if (sdpLines[index].startsWith(MEDIA_VIDEO)) {
                val mediaEntries = sdpLines[index].split(" ")
                newLines.add("$MEDIA_VIDEO ${mediaEntries[1]} ${mediaEntries[2]} $whiteListCodecForPublishSDP")
            } else {
                newLines.add(sdpLines[index])
            }
            index++
        } while (index < sdpLines.size && sdpLines[index][0] != 'm')

        return newLines
    }

    /**
     * Depending on the incoming tracks for publishing it will select particular codec for audio/video
     * Remove all media attribute values except for the one present in the track settings
     * @See [HMSAudioTrackSettings]
     * @See [HMSVideoTrackSettings]
     * */
    fun mungePublishSDP(sdp: SessionDescription, tracks: Array<HMSTrack>): SessionDescription {
        val newLines = ArrayList<String>()
        // Accepts CRLF, CR or LF endings. trim removes trailing separators, so no empty last line
        // reaches the [0] checks.
        val sdpLines =
            sdp.description
                .trim()
                .split(SDP_SEPARATOR_REGEX)
                .toTypedArray()
        var i = 0

        //append a=.... lines upto first m= line
        while (i < sdpLines.size && sdpLines[i][0] != 'm') {
            newLines.add(sdpLines[i])
            i++
        }

        while (i < sdpLines.size) {
            if (sdpLines[i].startsWith(MEDIA_AUDIO) || sdpLines[i].startsWith(MEDIA_VIDEO)) {
                // check the current media attribute with track type, and process further only when
                // they match; a section no track matches is kept as it is
                val linesBefore = newLines.size
                for (track in tracks) {
                    val trackMediaType = when (track.type) {
                        HMSTrackType.AUDIO -> MEDIA_AUDIO
                        HMSTrackType.VIDEO -> MEDIA_VIDEO
                    }
                    if(!sdpLines[i].startsWith(trackMediaType)) continue
                    val modifiedLines = when (track.type) {
                        HMSTrackType.AUDIO -> {
                            mungeAudioMedia(
                                (track as HMSLocalAudioTrack).settings,
                                i,
                                sdpLines
                            )
                        }
                        HMSTrackType.VIDEO -> {
                            mungeVideoMedia(
                                (track as HMSLocalVideoTrack).settings,
                                i,
                                sdpLines
                            )
                        }
                    }
                    newLines.addAll(modifiedLines)
                    break;
                }
                if (newLines.size == linesBefore) newLines.addAll(getMediaLines(i, sdpLines))
            } else {
                // We are not interested in other type of media attributes for now
                val mediaLines = getMediaLines(i, sdpLines)
                newLines.addAll(mediaLines)
            }
            // Moves to the next m= line whatever the branch above added.
            do {
                i++
            } while (i < sdpLines.size && sdpLines[i][0] != 'm')
        }
        // Rejoins every line with CRLF and adds a final CRLF after the last one.
        val modifiedSDP = "${newLines.joinToString(SDP_SEPARATOR)}$SDP_SEPARATOR"
        HMSLogger.d(TAG, "mungePublishSDP: modified sdp [size=${modifiedSDP.length}] $modifiedSDP")
        return SessionDescription(sdp.type, modifiedSDP)
    }
}
