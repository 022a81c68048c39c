package live.hms.video

import android.media.AudioManager
import live.hms.video.media.tracks.HMSRemoteAudioTrack
import live.hms.video.media.tracks.HMSRemoteVideoTrack
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.webrtc.PeerConnection

class NetworkTest : RoomTest() {

    /**
     * alice joins, then bob, whose audio focus listener (the last one asked for) is returned with
     * alice's audio track as bob hears it.
     */
    private fun aliceAndBob(): Triple<App, AudioManager.OnAudioFocusChangeListener, HMSRemoteAudioTrack> {
        val audio = shadowOf(context.getSystemService(AudioManager::class.java))
        joined("alice")
        waitFor("alice's focus request") { audio.lastAudioFocusRequest != null }
        val alices = audio.lastAudioFocusRequest.listener
        val bob = joined("bob", "guest")
        bob.await("track TRACK_ADDED audio regular alice")
        waitFor("bob's focus request") { audio.lastAudioFocusRequest.listener !== alices }
        return Triple(bob, audio.lastAudioFocusRequest.listener, bob.sdk.remotePeers.single().audioTrack as HMSRemoteAudioTrack)
    }

    /** A call takes the focus; repeated until bob's phone-call watch, started just after join, hears it. */
    private fun callStarts(bob: App, focus: AudioManager.OnAudioFocusChangeListener) = waitFor("ROOM_MUTED") {
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
        Thread.sleep(100)
        bob.heard("room ROOM_MUTED")
    }

    @Test
    fun phoneCallMutesAudioUntilFocusReturns() {
        val (bob, focus, alicesAudio) = aliceAndBob()
        val mic = bob.sdk.localPeer!!.audioTrack!!
        callStarts(bob, focus)
        bob.await("track TRACK_MUTED audio regular bob")
        assertTrue(mic.isMute)
        assertEquals(0.0, alicesAudio.volume, 0.0)

        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN)
        bob.await("room ROOM_UNMUTED")
        bob.await("track TRACK_UNMUTED audio regular bob")
        assertFalse(mic.isMute)
        assertEquals(1.0, alicesAudio.volume, 0.0)
    }

    @Test
    fun phoneCallEndRestoresOnlyWhatItMuted() {
        val (bob, focus, alicesAudio) = aliceAndBob()
        val mic = bob.sdk.localPeer!!.audioTrack!!
        mic.setMute(true)
        bob.await("track TRACK_MUTED audio regular bob")
        alicesAudio.setVolume(0.0)
        bob.lines.clear()

        callStarts(bob, focus)
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN)
        bob.await("room ROOM_UNMUTED")
        assertTrue(mic.isMute)
        assertEquals(0.0, alicesAudio.volume, 0.0)
        assertFalse(bob.heard("track TRACK_UNMUTED"))
    }

    @Test
    fun packetLossDegradesRenderedVideosUntilItFalls() {
        joined("alice")
        joined("carol", "guest")
        val bob = joined("bob", "guest")
        bob.await("track TRACK_ADDED video regular alice")
        bob.await("track TRACK_ADDED video regular carol")
        val alicesVideo = bob.sdk.remotePeers.first { it.name == "alice" }.videoTrack as HMSRemoteVideoTrack
        // Only alice's video is rendered. Were carol's (guest, lower priority) counted too, it would go first.
        alicesVideo.addSink { }
        try {
            PeerConnection.setSimulatedPacketLoss(5)
            // TrackDegradation looks every 5 s: its first look after bob's join sets the baseline, the
            // next sees the loss (past the grace time of 1 s) and degrades, so this takes about 10 s.
            bob.await("track TRACK_DEGRADED video regular alice", 15)
            assertTrue(alicesVideo.isDegraded)
            assertFalse(alicesVideo.isEnabled)
            PeerConnection.setSimulatedPacketLoss(0)
            // The next look without loss restores: 5 s on, or 10 s if a report came before the reset.
            bob.await("track TRACK_RESTORED video regular alice", 15)
        } finally {
            PeerConnection.setSimulatedPacketLoss(0)
        }
        assertFalse(alicesVideo.isDegraded)
        assertTrue(alicesVideo.isEnabled)
        assertFalse(bob.heard("track TRACK_DEGRADED video regular carol"))

        val bobId = bob.sdk.localPeer!!.peerID
        ok { bob.sdk.leave(it) }
        waitFor("the degradation event") {
            server.analyticsEvents(bobId).any { it["name"].asString == "video.degradation.stats" }
        }
        val info = server.analyticsEvents(bobId).single { it["name"].asString == "video.degradation.stats" }["info"].asJsonObject
        assertEquals(alicesVideo.trackId, info["trackID"].asString)
        assertEquals("false", info["hidden"].asString)
        assertTrue(info["duration"].asLong >= 1000)
        assertTrue(info["degradedAt"].asLong < info["recoveredAt"].asLong)
    }
}
