package live.hms.video

import java.util.concurrent.CopyOnWriteArrayList
import live.hms.video.media.settings.HMSTrackSettings
import live.hms.video.media.tracks.HMSTrackType
import live.hms.video.sdk.HMSSDK
import live.hms.video.sdk.models.HMSConfig
import live.hms.video.utils.HMSLogger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class JoinTest : RoomTest() {

    @Test
    fun builderSettingsTakeEffect() {
        // A copy-on-write list lets the logger add lines while the assertion below iterates them.
        val webRtcLines = CopyOnWriteArrayList<String>()
        // Only WebRTC lines are kept, prefixed with their level, so the check below can match
        // "INFO Created peer connection".
        HMSLogger.injectLoggable(object : HMSLogger.Loggable {
            override fun onLogMessage(level: HMSLogger.LogLevel, tag: String, message: String, isWebRtc: Boolean) {
                if (isWebRtc) webRtcLines.add("$level $message")
            }
        })
        // The builder's WebRTC level is read back through this global, so the old value is saved
        // and put back in the finally block; otherwise later tests would run at INFO.
        val webRtcLevel = HMSLogger.webRtcLogLevel
        // With simulcast on, the video sender is expected to carry three layers, checked by rid
        // and maximum bitrate below.
        val settings = HMSTrackSettings.Builder().simulcast(true).build()
        // Built with App directly rather than app(), so it is not in the list the @After step
        // leaves; the test leaves it itself.
        val app = App(HMSSDK.Builder(context).setTrackSettings(settings).setWebRtcLogLevel(HMSLogger.LogLevel.INFO).build())
        try {
            app.sdk.join(config("alice", "host"), app)
            app.await("track TRACK_ADDED video regular alice")
            // The whole list is the failure message, so a failing run shows what was logged.
            assertTrue(webRtcLines.toString(), webRtcLines.any { it.startsWith("INFO Created peer connection") })
            val encodings = app.sdk.localPeer!!.videoTrack!!.transceiver!!.sender.parameters.encodings
            assertEquals(listOf("low" to 150_000, "medium" to 500_000, "high" to 1_200_000), encodings.map { it.rid to it.maxBitrateBps })
            // Asks the server again on each call, because the event reaches it some time after the
            // join; it is null until then.
            fun aec() = server.analyticsEvents(app.sdk.localPeer!!.peerID).firstOrNull { it["name"].asString == "aec.isHardware" }
            waitFor("the echo canceller event") { aec() != null }
            assertEquals(false, aec()!!.getAsJsonObject("info")["isHardwareAEC"].asBoolean)
            ok { app.sdk.leave(it) }
        } finally {
            HMSLogger.removeInjectedLoggable()
            HMSLogger.webRtcLogLevel = webRtcLevel
        }
    }

    @Test
    fun previewMakesTheRolesTracks() {
        val host = app()
        host.sdk.preview(config("alice", "host"), host)
        host.await("preview")
        // The host role gives one audio and one video track.
        assertEquals(setOf(HMSTrackType.AUDIO, HMSTrackType.VIDEO), host.previewTracks!!.map { it.type }.toSet())

        // A second preview on the same SDK, with the first one still standing, ends in error 5002.
        host.sdk.preview(config("alice", "host"), host)
        assertEquals("error 5002 PreviewAlreadyStarted", host.await("error"))

        val viewer = app()
        // A viewer in another room gets no tracks, so the line is exactly "preview []".
        viewer.sdk.preview(config("vera", "viewer", "other"), viewer)
        viewer.await("preview []")
    }

    @Test
    fun previewWithABadTokenFails() {
        val app = app()
        app.sdk.preview(HMSConfig("mallory", "not-a-token", initEndpoint = server.initEndpoint), app)
        assertEquals("error 2004 InvalidTokenFormat", app.await("error"))
        // Cleared so the next await cannot match this first error again.
        app.lines.clear()

        // A real token with its last two characters replaced keeps its form but no longer checks
        // out, so the server answers 401.
        val forged = server.token("room", "mallory", "host").dropLast(2) + "xx"
        app.sdk.preview(HMSConfig("mallory", forged, initEndpoint = server.initEndpoint), app)
        assertEquals("error 401 HTTPError", app.await("error"))
    }

    @Test
    fun joinSeesThePeersAlreadyThereAndPublishes() {
        val alice = joined("alice")
        alice.await("track TRACK_ADDED audio regular alice")
        alice.await("track TRACK_ADDED video regular alice")

        val bob = joined("bob", "guest")
        // alice was there before bob joined, yet bob still hears her as PEER_JOINED.
        bob.await("peer PEER_JOINED alice")
        bob.await("track TRACK_ADDED audio regular alice")
        bob.await("track TRACK_ADDED video regular alice")
        alice.await("peer PEER_JOINED bob")
        alice.await("track TRACK_ADDED video regular bob")
        assertEquals(listOf("alice"), bob.sdk.remotePeers.map { it.name })
        // peers counts the local peer too: bob plus alice.
        assertEquals(2, bob.sdk.peers.size)
        assertEquals("bob", bob.sdk.localPeer!!.name)
        assertEquals("guest", bob.sdk.localPeer!!.hmsRole.name)
        assertEquals(setOf("host", "guest", "viewer"), bob.sdk.roles.map { it.name }.toSet())
        assertEquals("room", bob.sdk.room!!.roomId)

        // Joining again on an SDK that has already joined fails with 5001.
        bob.sdk.join(config("bob", "guest"), bob)
        bob.await("error 5001 AlreadyJoined")
    }

    @Test
    fun leaveTellsTheOthers() {
        val alice = joined("alice")
        val bob = joined("bob", "guest")
        alice.await("track TRACK_ADDED audio regular bob")
        assertEquals(2, alice.sdk.room!!.peerCount)
        // One update counts as each of the two joins lands; the lines are then cleared so the
        // await below matches only the update after bob leaves.
        assertEquals(2, alice.lines.count { it == "room ROOM_PEER_COUNT_UPDATED" })
        alice.lines.clear()
        ok { bob.sdk.leave(it) }
        alice.await("track TRACK_REMOVED audio regular bob")
        alice.await("peer PEER_LEFT bob")
        alice.await("room ROOM_PEER_COUNT_UPDATED")
        assertEquals(1, alice.sdk.room!!.peerCount)
        // After leaving, the SDK holds no local peer and no peer list.
        assertNull(bob.sdk.localPeer)
        assertTrue(bob.sdk.peers.isEmpty())
        assertEquals(listOf("alice"), alice.sdk.peers.map { it.name })
    }
}
