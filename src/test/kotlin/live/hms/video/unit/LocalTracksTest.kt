/*
 * Tests three paths a local peer's tracks take. A publish offer is cut down to the codec of each
 * track sent. Mute and unmute requests from another peer go through TrackUpdateRequestedManager
 * against the tracks held in an SDKStore. The track settings builders refuse incomplete or
 * conflicting input. JUnit makes a new instance for each test, so the lazy factory, the shared
 * stream and the audio track are fresh in every test.
 */
package live.hms.video.unit

import live.hms.video.error.HMSException
import live.hms.video.factories.HMSPeerConnectionFactory
import live.hms.video.media.codec.HMSVideoCodec
import live.hms.video.media.settings.HMSAudioTrackSettings
import live.hms.video.media.settings.HMSSimulcastSettings
import live.hms.video.media.settings.HMSTrackSettings
import live.hms.video.media.settings.HMSVideoTrackSettings
import live.hms.video.media.streams.HMSLocalStream
import live.hms.video.media.tracks.HMSCapturer
import live.hms.video.media.tracks.HMSLocalAudioTrack
import live.hms.video.media.tracks.HMSLocalVideoTrack
import live.hms.video.media.tracks.HMSTrack
import live.hms.video.sdk.SDKStore
import live.hms.video.sdk.managers.TrackUpdateRequestedManager
import live.hms.video.sdk.models.HMSLocalPeer
import live.hms.video.sdk.models.HMSNotifications
import live.hms.video.sdk.models.SDKUpdate
import live.hms.video.sdk.models.role.HMSRole
import live.hms.video.utils.SDPUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.webrtc.SessionDescription

/** The rules that local tracks and their settings are published and changed by. */
@RunWith(RobolectricTestRunner::class)
class LocalTracksTest {
    /**
     * HMSPeerConnectionFactory.factory is read only after initialize has run on the Robolectric
     * application; being lazy, the factory is built only by tests that make a track.
     */
    private val factory by lazy { HMSPeerConnectionFactory.initialize(RuntimeEnvironment.getApplication()); HMSPeerConnectionFactory.factory }
    private val stream = HMSLocalStream()
    /**
     * One audio track with id "a1" per test instance; the mute test checks this same object after
     * each request, and its id is the one the TrackUpdateRequest notifications name.
     */
    private val audio by lazy { HMSLocalAudioTrack(stream, factory.createAudioTrack("a1", null), HMSAudioTrackSettings.Builder().build(), "regular") }
    /**
     * Each call builds a new video track, always with id "v1", whose settings carry the given
     * codec; its capturer's start and stop do nothing.
     */
    private fun video(codec: HMSVideoCodec) = HMSLocalVideoTrack(
        stream, factory.createVideoTrack("v1", null), HMSVideoTrackSettings.Builder().codec(codec).build(),
        object : HMSCapturer { override fun start() {}; override fun stop() {} }, "regular",
    )

    @Test
    fun publishSdpOffersOnlyEachTracksCodec() {
        // Audio offers payloads 111 (opus) and 103 (ISAC), video offers 96 (VP8), 98 (VP9) and 102
        // (H264), and the data channel section has no codec list; index 4 is the audio m-line and
        // index 8 the video m-line.
        val offer = listOf(
            "v=0", "o=- 1 1 IN IP4 127.0.0.1", "s=-", "t=0 0",
            "m=audio 9 UDP/TLS/RTP/SAVPF 111 103", "a=mid:0", "a=rtpmap:111 opus/48000/2", "a=rtpmap:103 ISAC/16000",
            "m=video 9 UDP/TLS/RTP/SAVPF 96 98 102", "a=mid:1", "a=rtpmap:96 VP8/90000", "a=rtpmap:98 VP9/90000", "a=rtpmap:102 H264/90000",
            "m=application 9 UDP/DTLS/SCTP webrtc-datachannel", "a=mid:2",
        )
        val sdp = SessionDescription(SessionDescription.Type.OFFER, offer.joinToString("\n"))
        // The input is joined with "\n" but the result is split on "\r\n", so the munged text is
        // rewritten line by line with CRLF endings.
        val munged = SDPUtils.mungePublishSDP(sdp, arrayOf(audio, video(HMSVideoCodec.VP9))).description.split("\r\n")
        // With the audio track and a VP9 video track, only the m-lines change: audio keeps 111 and
        // video keeps 98, while every rtpmap line and the data channel section stay as they were.
        val expected = offer.toMutableList().apply {
            set(4, "m=audio 9 UDP/TLS/RTP/SAVPF 111")
            set(8, "m=video 9 UDP/TLS/RTP/SAVPF 98")
        }
        // The munged text ends with a CRLF, so splitting it leaves a trailing empty string.
        assertEquals(expected + "", munged)
        // A section without a track of its kind (an unpublished video) stays as it is.
        val audioOnly = SDPUtils.mungePublishSDP(sdp, arrayOf(audio)).description.split("\r\n")
        assertEquals(offer.toMutableList().apply { set(4, "m=audio 9 UDP/TLS/RTP/SAVPF 111") } + "", audioOnly)

        // Every " H264" becomes " AV1", so no payload type maps to H264, and asking for an H264
        // video track throws IllegalStateException rather than leaving the section unchanged.
        val noH264 = SessionDescription(SessionDescription.Type.OFFER, offer.joinToString("\r\n").replace(" H264", " AV1"))
        assertThrows(IllegalStateException::class.java) { SDPUtils.mungePublishSDP(noH264, arrayOf<HMSTrack>(video(HMSVideoCodec.H264))) }
    }

    @Test
    fun anUnmuteRequestIsOnlyReportedWhileAMuteRequestMutes() {
        val store = SDKStore()
        // Alice is the local peer, so the requests (sent by "p1", which is not in the store) act
        // on her tracks.
        val alice = HMSLocalPeer("u0", "alice", HMSRole("host", null, null, priority = 1))
        store.add(alice, isLocal = true)
        alice.audioTrack = audio
        alice.videoTrack = video(HMSVideoCodec.VP8)
        val requests = TrackUpdateRequestedManager(store)
        fun List<SDKUpdate>.names() = map {
            when (it) {
                is SDKUpdate.Track -> "${it.type} ${it.track.type}"
                is SDKUpdate.HMSTrackStateUpdate -> "request mute=${it.mute} ${it.track.type}"
                else -> it.toString()
            }
        }

        // An unmute request does not unmute: it is only passed on as a request update, and there
        // is no TRACK_UNMUTED. The audio track was not muted before either.
        assertEquals(listOf("request mute=false AUDIO"), requests.manage(HMSNotifications.TrackUpdateRequest("p1", "a1", "s", false)).names())
        assertFalse(audio.isMute)
        // A mute request is applied at once, so TRACK_MUTED comes before the request update.
        assertEquals(
            listOf("TRACK_MUTED AUDIO", "request mute=true AUDIO"),
            requests.manage(HMSNotifications.TrackUpdateRequest("p1", "a1", "s", true)).names()
        )
        assertTrue(audio.isMute)
        // A bulk request for the video type with source "screen" matches none of alice's tracks
        // (hers are "regular"), so nothing is muted or reported.
        assertEquals(listOf<String>(), requests.manage(HMSNotifications.ChangeTrackMuteRequest("p1", null, "video", "screen", true)).names())
        // With no source given, the video type alone selects alice's camera track.
        assertEquals(
            listOf("TRACK_MUTED VIDEO", "request mute=true VIDEO"),
            requests.manage(HMSNotifications.ChangeTrackMuteRequest("p1", null, "video", null, true)).names()
        )
        // With neither type nor source, the request covers both tracks, video reported before
        // audio, and as an unmute it is reported only.
        assertEquals(
            listOf("request mute=false VIDEO", "request mute=false AUDIO"),
            requests.manage(HMSNotifications.ChangeTrackMuteRequest("p1", null, null, null, false)).names()
        )
        // Both tracks are still muted after the bulk unmute request.
        assertTrue(audio.isMute && alice.videoTrack!!.isMute)
    }

    @Test
    fun incompleteSettingsAreRejected() {
        // A settings object with neither audio nor video fails with code 3005.
        val none = assertThrows(HMSException::class.java) { HMSTrackSettings.Builder().audio(null).video(null).build() }
        assertEquals(3005, none.code)
        // Simulcast needs video settings, so turning it on with video null throws.
        assertThrows(HMSException::class.java) { HMSTrackSettings.Builder().video(null).simulcast(true).build() }
        val low = HMSSimulcastSettings.Item(100, 15)
        // The same item given as both low and high layer is rejected by the simulcast builder.
        assertThrows(IllegalStateException::class.java) { HMSSimulcastSettings.Builder().low(low).high(low).build() }
    }
}
