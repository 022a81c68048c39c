package live.hms.video

import live.hms.video.media.tracks.HMSLocalAudioTrack
import live.hms.video.sdk.models.HMSConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.webrtc.PeerConnection

class ConnectionTest : RoomTest() {

    @Test
    fun droppedSocketReconnectsAndCatchesUpOnWhatItMissed() {
        val alice = joined("alice")
        val bob = joined("bob", "guest")
        val carol = joined("carol", "guest")
        alice.await("track TRACK_ADDED audio regular carol")
        alice.await("track TRACK_ADDED video regular bob")
        alice.lines.clear()
        val aliceId = alice.sdk.localPeer!!.peerID
        // The server forgets alice's socket at once, and bob's leave is queued on the SDK's one worker
        // thread before alice's retry (a second after she notices), so she learns it only on re-joining.
        server.drop(aliceId)
        ok { bob.sdk.leave(it) }
        alice.await("reconnecting")
        alice.await("reconnected")
        // Learnt from the peer list of the re-join, before it is reported done.
        assertTrue(alice.lines.indexOf("peer PEER_LEFT bob") in 0 until alice.lines.indexOf("reconnected"))
        assertEquals(setOf("alice", "carol"), alice.sdk.peers.map { it.name }.toSet())
        assertTrue(server.analyticsEvents(aliceId).any { it["name"].asString == "disconnected" })
        // The new subscribe connection's tracks replace the closed one's, and carol's changes reach them.
        alice.await("track TRACK_REMOVED audio regular carol")
        alice.await("track TRACK_ADDED audio regular carol")
        val held = alice.sdk.remotePeers.single { it.name == "carol" }.audioTrack!!
        carol.sdk.localPeer!!.audioTrack!!.setMute(true)
        alice.await("track TRACK_MUTED audio regular carol")
        assertTrue(held.isMute)
        val dave = joined("dave", "guest")
        alice.await("track TRACK_ADDED video regular dave")
        dave.await("track TRACK_ADDED audio regular alice")
    }

    @Test
    fun publishIceFailureRestartsIceOnTheSameConnection() {
        val alice = joined("alice")
        alice.await("track TRACK_ADDED audio regular alice")
        val audio = alice.sdk.localPeer!!.audioTrack as HMSLocalAudioTrack
        val transceiver = audio.transceiver
        PeerConnection.simulateIceFailure(audio.trackId)
        alice.await("reconnecting")
        alice.await("reconnected")
        // Not joined again: the track is still on its first transceiver.
        assertSame(transceiver, audio.transceiver)
    }

    @Test
    fun unreachableInitEndpointFailsTheJoin() {
        val app = app()
        app.sdk.join(HMSConfig("alice", server.token("room", "alice", "host"), initEndpoint = "http://127.0.0.1:1/init"), app)
        assertEquals("error 2003 EndpointUnreachable", app.await("error"))
    }
}
