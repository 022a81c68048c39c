package live.hms.video

import live.hms.video.sdk.models.HMSConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ConnectionTest : RoomTest() {

    @Test
    fun droppedSocketReconnectsAndCatchesUpOnWhatItMissed() {
        val alice = joined("alice")
        val bob = joined("bob", "guest")
        alice.await("track TRACK_ADDED video regular bob")
        val aliceId = alice.sdk.localPeer!!.peerID
        server.drop(aliceId)
        alice.await("reconnecting")
        // The first retry comes a second later, so bob is gone before alice joins again.
        ok { bob.sdk.leave(it) }
        alice.await("reconnected")
        // Learnt from the peer list of the re-join, before it is reported done.
        assertTrue(alice.lines.indexOf("peer PEER_LEFT bob") in 0 until alice.lines.indexOf("reconnected"))
        assertEquals(listOf("alice"), alice.sdk.peers.map { it.name })
        assertTrue(server.analyticsEvents(aliceId).any { it["name"].asString == "disconnected" })
        val carol = joined("carol", "guest")
        alice.await("track TRACK_ADDED video regular carol")
        carol.await("track TRACK_ADDED audio regular alice")
    }

    @Test
    fun unreachableInitEndpointFailsTheJoin() {
        val app = app()
        app.sdk.join(HMSConfig("alice", server.token("room", "alice", "host"), initEndpoint = "http://127.0.0.1:1/init"), app)
        assertEquals("error 2003 EndpointUnreachable", app.await("error"))
    }
}
