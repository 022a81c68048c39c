/*
 * Tests actions one peer takes on the room and what the other peers hear: broadcast, direct and
 * role messages, name and metadata changes, role changes asked for or forced, remote mute
 * requests, removal of a peer, ending the room, and RTMP, recording and HLS state. Each test joins
 * peers through RoomTest.joined, runs the action through ok or fails, which block on a Result
 * listener, then awaits the matching line in each receiving App. Checks that something was not
 * heard run after a pause, since absence cannot be awaited.
 */
package live.hms.video

import live.hms.video.media.tracks.HMSTrackType
import live.hms.video.sdk.models.HMSHLSConfig
import live.hms.video.sdk.models.HMSHLSMeetingURLVariant
import live.hms.video.sdk.models.HMSMessage
import live.hms.video.sdk.models.HMSRecordingConfig
import live.hms.video.sdk.models.enums.HMSMessageRecipientType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class RoomActionsTest : RoomTest() {

    @Test
    fun messagesReachOnlyTheirRecipients() {
        val alice = joined("alice")
        val bob = joined("bob", "guest")
        val carol = joined("carol", "viewer")
        // alice waits for carol so all three are in the room before any message is sent.
        alice.await("peer PEER_JOINED carol")

        // For a message, ok returns the HMSMessage handed to onSuccess, so the sent text can be
        // checked.
        val sent = ok { alice.sdk.sendBroadcastMessage("hello all", hmsMessageResultListener = it) }
        assertEquals("hello all", (sent as HMSMessage).message)
        bob.await("message hello all alice")
        carol.await("message hello all alice")

        val carolPeer = alice.sdk.remotePeers.first { it.name == "carol" }
        ok { alice.sdk.sendDirectMessage("psst", peerTo = carolPeer, hmsMessageResultListener = it) }
        carol.await("message psst alice")
        // The received direct message carries a PEER recipient type.
        assertEquals(HMSMessageRecipientType.PEER, carol.messages.last().recipient.recipientType)

        val guests = carol.sdk.roles.filter { it.name == "guest" }
        // Only bob has the guest role, so only he should get this.
        ok { carol.sdk.sendGroupMessage("guests only", hmsRolesTo = guests, hmsMessageResultListener = it) }
        bob.await("message guests only carol")
        assertEquals(listOf("guest"), bob.messages.last().recipient.recipientRoles.map { it.name })
        // Gives any wrongly routed message time to arrive before the checks that nothing was
        // heard.
        Thread.sleep(500)
        assertFalse(bob.heard("message psst"))
        // alice hears no messages at all: her broadcast does not come back to her, and none of the
        // others were sent to her.
        assertFalse(alice.heard("message"))
        // carol got the broadcast and the direct message, but not her own group message to guests.
        assertEquals(listOf("hello all", "psst"), carol.messages.map { it.message })

        val early = app()
        // An app that never joined cannot send and fails with 6008.
        assertEquals(6008, fails { early.sdk.sendBroadcastMessage("too early", hmsMessageResultListener = it) }.code)
    }

    @Test
    fun nameAndMetadataChangesReachEveryone() {
        val alice = joined("alice")
        val bob = joined("bob", "guest")
        bob.await("peer PEER_JOINED alice")
        ok { alice.sdk.changeName("alicia", it) }
        // The line uses peer.name, so both apps report the new name.
        alice.await("peer NAME_CHANGED alicia")
        bob.await("peer NAME_CHANGED alicia")
        ok { alice.sdk.changeMetadata("{\"hand\":true}", it) }
        alice.await("peer METADATA_CHANGED alicia")
        bob.await("peer METADATA_CHANGED alicia")
        // The metadata string arrives at bob unchanged.
        assertEquals("{\"hand\":true}", bob.sdk.remotePeers.single().metadata)
    }

    @Test
    fun roleChangesAskUnlessForced() {
        val alice = joined("alice")
        val bob = joined("bob", "guest")
        alice.await("track TRACK_ADDED video regular bob")
        val viewer = alice.sdk.roles.first { it.name == "viewer" }
        val bobPeer = alice.sdk.remotePeers.single()

        // With false bob is only asked; nothing changes until he accepts the recorded request.
        ok { alice.sdk.changeRole(bobPeer, viewer, false, it) }
        bob.await("role request viewer")
        ok { bob.sdk.acceptChangeRole(bob.roleRequests.single(), it) }
        bob.await("peer ROLE_CHANGED bob")
        // As a viewer bob publishes nothing, so both his tracks are removed.
        bob.await("track TRACK_REMOVED video regular bob")
        bob.await("track TRACK_REMOVED audio regular bob")
        alice.await("peer ROLE_CHANGED bob")
        alice.await("track TRACK_REMOVED video regular bob")
        assertEquals("viewer", bob.sdk.localPeer!!.hmsRole.name)
        assertNull(bob.sdk.localPeer!!.videoTrack)

        val guest = alice.sdk.roles.first { it.name == "guest" }
        // With true the role changes at once, without a request.
        ok { alice.sdk.changeRole(alice.sdk.remotePeers.single(), guest, true, it) }
        bob.await("track TRACK_ADDED video regular bob")
        alice.await("track TRACK_ADDED video regular bob")
        // Still one request: the forced change asked nothing.
        assertEquals(1, bob.roleRequests.size)

        // bob, now a guest again, is refused with 401 when he tries to change alice's role.
        assertEquals(401, fails { bob.sdk.changeRole(bob.sdk.remotePeers.single(), viewer, true, it) }.code)
    }

    @Test
    fun trackStateRequestsReachTheOwner() {
        val alice = joined("alice")
        val bob = joined("bob", "guest")
        alice.await("track TRACK_ADDED audio regular bob")
        val bobAudio = alice.sdk.remotePeers.single().audioTrack!!

        // false asks for mute; bob's SDK gets the request and mutes his own audio, which both
        // sides then report.
        ok { alice.sdk.changeTrackState(bobAudio, false, it) }
        bob.await("track request mute=true audio")
        bob.await("track TRACK_MUTED audio regular bob")
        alice.await("track TRACK_MUTED audio regular bob")
        assertTrue(bob.sdk.localPeer!!.audioTrack!!.isMute)

        val guests = alice.sdk.roles.filter { it.name == "guest" }
        // The video mute goes to every guest; the check below shows alice, a host, gets no
        // request.
        ok { alice.sdk.changeTrackState(false, HMSTrackType.VIDEO, "regular", guests, it) }
        bob.await("track request mute=true video")
        alice.await("track TRACK_MUTED video regular bob")
        assertFalse(alice.heard("track request"))
    }

    @Test
    fun removedPeerLeaves() {
        val alice = joined("alice")
        val bob = joined("bob", "guest")
        alice.await("peer PEER_JOINED bob")
        ok { alice.sdk.removePeerRequest(alice.sdk.remotePeers.single(), "bye", it) }
        // bob hears the reason alice gave, with ended=false since the room goes on.
        bob.await("removed bye ended=false")
        assertEquals("alice", bob.removals.single().peerWhoRemoved?.name)
        alice.await("peer PEER_LEFT bob")
        assertTrue(alice.sdk.remotePeers.isEmpty())
    }

    @Test
    fun endingTheRoomRemovesEveryone() {
        val alice = joined("alice")
        val bob = joined("bob", "guest")
        bob.await("peer PEER_JOINED alice")
        ok { alice.sdk.endRoom("done", true, it) }
        bob.await("removed done ended=true")
        // Ending the room also takes alice, who ended it, out of the room.
        assertNull(alice.sdk.localPeer)
        val late = app()
        late.sdk.join(config("dave", "guest"), late)
        // After the room is ended with true, a new join is refused with 403.
        late.await("error 403")
    }

    @Test
    fun rtmpAndRecordingStateReachesEveryone() {
        val alice = joined("alice")
        val bob = joined("bob", "guest")
        bob.await("peer PEER_JOINED alice")
        // With an RTMP URL and the last argument true, both the RTMP state and the browser
        // recording state report running.
        ok { alice.sdk.startRtmpOrRecording(HMSRecordingConfig("http://meet", listOf("rtmp://live/x"), true), it) }
        bob.await("room RTMP_STREAMING_STATE_UPDATED")
        bob.await("room BROWSER_RECORDING_STATE_UPDATED")
        assertTrue(bob.sdk.room!!.rtmpHMSRtmpStreamingState!!.running)
        assertTrue(bob.sdk.room!!.browserRecordingState!!.running)
        // Cleared so the awaits below match only the updates from the stop.
        bob.lines.clear()
        ok { alice.sdk.stopRtmpAndRecording(it) }
        bob.await("room RTMP_STREAMING_STATE_UPDATED")
        bob.await("room BROWSER_RECORDING_STATE_UPDATED")
        assertFalse(bob.sdk.room!!.rtmpHMSRtmpStreamingState!!.running)
        // Once stopped, the recording state carries a stoppedAt time.
        assertNotNull(bob.sdk.room!!.browserRecordingState!!.stoppedAt)
    }

    @Test
    fun hlsStateReachesEveryone() {
        val alice = joined("alice")
        val bob = joined("bob", "guest")
        bob.await("peer PEER_JOINED alice")
        val variants = listOf(HMSHLSMeetingURLVariant("http://meet/a"), HMSHLSMeetingURLVariant("http://meet/b"))
        ok { alice.sdk.startHLSStreaming(HMSHLSConfig(variants), it) }
        bob.await("room HLS_STREAMING_STATE_UPDATED")
        assertEquals(2, bob.sdk.room!!.hlsStreamingState!!.variants!!.size)
        bob.lines.clear()
        // Stopping with just the first variant leaves only the second one running.
        ok { alice.sdk.stopHLSStreaming(HMSHLSConfig(variants.take(1)), it) }
        bob.await("room HLS_STREAMING_STATE_UPDATED")
        assertEquals(listOf("http://meet/b"), bob.sdk.room!!.hlsStreamingState!!.variants!!.map { it.meetingUrl })
        bob.lines.clear()
        // Stopping with null ends the stream, and running turns false.
        ok { alice.sdk.stopHLSStreaming(null, it) }
        bob.await("room HLS_STREAMING_STATE_UPDATED")
        assertFalse(bob.sdk.room!!.hlsStreamingState!!.running)
    }
}
