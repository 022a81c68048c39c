// Stand-in for the room server (init service, token service as the sign-in stand-in, and the
// JSON-RPC signalling server), which cannot be had here. This file: the SDP text the server reads
// and writes (answers to client offers, and the offers it sends each subscriber).
package roomserver

/** One m= section of a session description. */
class SdpSection(
    val kind: String,
    val mid: String,
    val direction: String,
    val payloadTypes: List<String>,
    /** (stream id, track id) of each a=msid line. */
    val msids: List<Pair<String, String>>,
    val label: String?,
    /** The a=rtpmap / a=fmtp lines, kept as they came. */
    val codecLines: List<String>,
) {
    val sending get() = direction == "sendonly" || direction == "sendrecv"
}

/** One section of a subscriber's offer: a track, or a section whose track has gone (trackId null). */
class Slot(val kind: String, var trackId: String?, var streamId: String?)

object Sdp {
    private const val CRLF = "\r\n"
    private val sessionId = System.currentTimeMillis()
    private val directions = setOf("sendonly", "recvonly", "sendrecv", "inactive")
    private val audioCodecs = listOf("a=rtpmap:111 opus/48000/2", "a=fmtp:111 minptime=10;useinbandfec=1")
    private val videoCodecs = listOf("a=rtpmap:96 VP8/90000", "a=rtpmap:98 VP9/90000", "a=rtpmap:102 H264/90000")

    fun parse(sdp: String): List<SdpSection> {
        val sections = mutableListOf<MutableList<String>>()
        for (line in sdp.split(Regex("\r\n|\n|\r"))) {
            if (line.startsWith("m=")) sections.add(mutableListOf(line))
            else if (line.isNotEmpty()) sections.lastOrNull()?.add(line)
        }
        return sections.mapIndexed { index, lines ->
            val m = lines[0].removePrefix("m=").split(" ")
            fun attr(name: String) = lines.firstOrNull { it.startsWith("a=$name:") }?.substringAfter(":")
            SdpSection(
                kind = m[0],
                mid = attr("mid") ?: index.toString(),
                direction = lines.map { it.removePrefix("a=") }.firstOrNull { it in directions } ?: "sendrecv",
                payloadTypes = m.drop(3),
                msids = lines.filter { it.startsWith("a=msid:") }.map {
                    val parts = it.removePrefix("a=msid:").split(" ")
                    parts[0] to (parts.getOrNull(1) ?: parts[0])
                },
                label = attr("label"),
                codecLines = lines.filter { it.startsWith("a=rtpmap:") || it.startsWith("a=fmtp:") },
            )
        }
    }

    /** Track ids the offer sends (a=msid in a sendonly or sendrecv section). */
    fun sentTrackIds(offer: String): Set<String> =
        parse(offer).filter { it.sending }.flatMap { s -> s.msids.map { it.second } }.toSet()

    /** The answer to a client's offer: each section mirrored with its direction inverted, no msid. */
    fun answer(offer: String, version: Long): String {
        val out = StringBuilder(header(sessionId, version))
        for (s in parse(offer)) {
            if (s.kind == "application") {
                out.application(s.mid, s.label ?: "")
                continue
            }
            val direction = when (s.direction) {
                "sendonly" -> "recvonly"
                "recvonly" -> "sendonly"
                else -> s.direction
            }
            val codecs = s.codecLines.filter { line ->
                line.substringAfter(":").substringBefore(" ") in s.payloadTypes
            }
            out.media(s.kind, s.payloadTypes, s.mid, direction, null, codecs)
        }
        return out.toString()
    }

    /** A subscriber's offer: the API data channel at mid 0, then one section per slot. */
    fun subscribeOffer(slots: List<Slot>, version: Long): String {
        val out = StringBuilder(header(sessionId + 1, version))
        out.application("0", "ion-sfu")
        slots.forEachIndexed { index, slot ->
            val audio = slot.kind == "audio"
            val msid = slot.trackId?.let { "${slot.streamId} $it" }
            out.media(
                slot.kind,
                if (audio) listOf("111") else listOf("96", "98", "102"),
                (index + 1).toString(),
                if (msid != null) "sendonly" else "inactive",
                msid,
                if (audio) audioCodecs else videoCodecs,
            )
        }
        return out.toString()
    }

    private fun header(id: Long, version: Long) =
        "v=0${CRLF}o=- $id $version IN IP4 127.0.0.1${CRLF}s=-${CRLF}t=0 0$CRLF"

    private fun StringBuilder.line(text: String) = append(text).append(CRLF)

    private fun StringBuilder.media(
        kind: String, payloadTypes: List<String>, mid: String, direction: String, msid: String?, codecs: List<String>,
    ) {
        line("m=$kind 9 UDP/TLS/RTP/SAVPF ${payloadTypes.joinToString(" ")}")
        line("c=IN IP4 0.0.0.0")
        line("a=mid:$mid")
        line("a=$direction")
        if (msid != null) line("a=msid:$msid")
        codecs.forEach { line(it) }
    }

    private fun StringBuilder.application(mid: String, label: String) {
        line("m=application 9 UDP/DTLS/SCTP webrtc-datachannel")
        line("c=IN IP4 0.0.0.0")
        line("a=mid:$mid")
        line("a=label:$label")
        line("a=sctp-port:5000")
    }
}
