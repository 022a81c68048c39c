/*
 * Tests the media side of a joined app: local mute, description and settings changes reaching
 * another peer, screen share publishing and removal with its notification, a video plugin
 * replacing camera frames at a capped rate, audio levels with dominant-speaker events, and the
 * stats flow. Sink records each rendered frame's rotation and width. Turn re-emits every frame it
 * is given with rotation 90, so a sink can tell plugin output (90) from camera output (0). Tests
 * wait on App lines, or through waitFor on what a Sink or the server has collected.
 */
package live.hms.video

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import live.hms.video.connection.degredation.Audio
import live.hms.video.connection.degredation.Peer
import live.hms.video.connection.degredation.Video
import live.hms.video.media.settings.HMSVideoResolution
import live.hms.video.plugin.video.HMSVideoPlugin
import live.hms.video.plugin.video.HMSVideoPluginType
import live.hms.video.sdk.HMSAudioListener
import live.hms.video.sdk.HMSPluginResultListener
import live.hms.video.sdk.VideoPluginAnalytics
import live.hms.video.sdk.models.HMSSpeaker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.webrtc.VideoFrame
import org.webrtc.VideoSink

class MediaTest : RoomTest() {

    /** Records the rotation of each frame a track renders. */
    private class Sink : VideoSink {
        /**
         * Copy-on-write lists let the test read and clear them while frames keep arriving.
         */
        val frames = CopyOnWriteArrayList<Int>()
        val widths = CopyOnWriteArrayList<Int>()
        override fun onFrame(frame: VideoFrame) {
            frames.add(frame.rotation)
            widths.add(frame.buffer.width)
        }
    }

    /** Hands back each frame it gets turned by 90 degrees, so its output can be told apart. */
    private class Turn(private val supported: Boolean = true) : HMSVideoPlugin {
        /**
         * Counts frames handed to the plugin; the frame-rate check reads it before and after a
         * one-second sleep.
         */
        val seen = AtomicInteger()
        /**
         * Volatile so that a stop() made on another thread is seen by the test's assertion.
         */
        @Volatile var stopped = false
        override fun getName() = "turn"
        override fun getPluginType() = HMSVideoPluginType.TRANSFORM
        override fun init() {}
        /**
         * With false, addPlugin refuses the plugin with error 7001.
         */
        override fun isSupported() = supported
        override fun stop() { stopped = true }
        override fun processVideoFrame(videoFrame: VideoFrame, hmsPluginResultListener: HMSPluginResultListener, isMLProcessingEnabled: Boolean?) {
            seen.incrementAndGet()
            // Keeps the buffer and timestamp and only sets the rotation to 90, which is how the
            // sink spots plugin output.
            hmsPluginResultListener.onFrameProcessed(VideoFrame(videoFrame.buffer, 90, videoFrame.timestampNs))
        }
    }

    @Test
    fun localTrackChangesReachOthers() {
        val bob = joined("bob", "guest")
        // alice joins last: the camera stand-in is one device, and the newest camera track holds it.
        val alice = joined("alice")
        bob.await("track TRACK_ADDED video regular alice")
        val audio = alice.sdk.localPeer!!.audioTrack!!
        val video = alice.sdk.localPeer!!.videoTrack!!

        audio.setMute(true)
        alice.await("track TRACK_MUTED audio regular alice")
        bob.await("track TRACK_MUTED audio regular alice")
        audio.setMute(false)
        bob.await("track TRACK_UNMUTED audio regular alice")
        video.setMute(true)
        bob.await("track TRACK_MUTED video regular alice")
        // Muting the video track also disables it.
        assertFalse(video.isEnabled)
        video.setMute(false)
        bob.await("track TRACK_UNMUTED video regular alice")
        video.setDescription("whiteboard")
        bob.await("track TRACK_DESCRIPTION_CHANGED video regular alice")
        // bob reads the new description from his remote copy of alice's track.
        assertEquals("whiteboard", bob.sdk.remotePeers.single().videoTrack!!.description)

        val sink = Sink()
        video.addSink(sink)
        runBlocking {
            // setSettings suspends, hence runBlocking; the new capture size is 320 by 180 at most
            // 15 fps.
            video.setSettings(video.settings.builder().resolution(HMSVideoResolution(320, 180)).maxFrameRate(15).build())
            audio.setSettings(audio.settings.builder().volume(0.5).build())
        }
        // Frames from before the change are dropped; the wait then needs more than two frames, the
        // last one 320 wide.
        sink.widths.clear()
        waitFor("320-wide frames") { sink.widths.size > 2 && sink.widths.last() == 320 }
        // RoomTest registers a front and a back camera, so there is another camera to switch to.
        ok { video.switchCamera(it) }
    }

    @Test
    fun screenShareIsPublishedAndRemoved() {
        val alice = joined("alice")
        val bob = joined("bob", "guest")
        bob.await("peer PEER_JOINED alice")
        // The shadow NotificationManager counts the notifications posted while sharing.
        val notifications = shadowOf(context.getSystemService(NotificationManager::class.java))
        val notification = Notification.Builder(context, "share").setContentTitle("sharing").build()

        ok { alice.sdk.startScreenshare(it, Intent(), notification) }
        alice.await("track TRACK_ADDED video screen alice")
        bob.await("track TRACK_ADDED video screen alice")
        assertTrue(alice.sdk.isScreenShared())
        assertEquals(1, notifications.size())

        ok { alice.sdk.stopScreenshare(it) }
        alice.await("track TRACK_REMOVED video screen alice")
        bob.await("track TRACK_REMOVED video screen alice")
        assertFalse(alice.sdk.isScreenShared())
        // The notification is removed after the stop returns, so it is polled for rather than
        // asserted.
        waitFor("the notification gone") { notifications.size() == 0 }

        // Leaving while sharing stops the share, then leaves.
        bob.lines.clear()
        // Started this time without a notification; the share still publishes.
        ok { alice.sdk.startScreenshare(it, Intent(), null) }
        bob.await("track TRACK_ADDED video screen alice")
        ok { alice.sdk.leave(it) }
        bob.await("track TRACK_REMOVED video screen alice")
        bob.await("peer PEER_LEFT alice")
    }

    @Test
    fun pluginProcessesTheCamerasFrames() {
        val alice = joined("alice")
        val sink = Sink()
        alice.sdk.localPeer!!.videoTrack!!.addSink(sink)
        // An unsupported plugin is refused with 7001, and nothing is added.
        assertEquals(7001, fails { alice.sdk.addPlugin(Turn(supported = false), it) }.code)

        val plugin = Turn()
        ok { alice.sdk.addPlugin(plugin, it) }
        assertEquals(listOf<HMSVideoPlugin>(plugin), alice.sdk.plugins)
        // A second plugin while one is active is refused with 7004.
        assertEquals(7004, fails { alice.sdk.addPlugin(Turn(), it) }.code)
        sink.frames.clear()
        waitFor("the plugin's frames") { sink.frames.size > 3 }
        // Once the old frames are cleared, every rendered frame comes from the plugin.
        assertEquals(setOf(90), sink.frames.toSet())
        // The camera gives 30 fps; the plugin gets them at 15 (half of 30 at 360p, capped at 15).
        val (before, start) = plugin.seen.get() to System.nanoTime()
        Thread.sleep(1000)
        // One period is 1e9 / 15 ns, about 66.7 ms; after about one second that is 15 periods, so
        // up to 17 frames pass, while 30 fps would give about 30 and fail.
        val periods = (System.nanoTime() - start) / (1_000_000_000L / 15)
        assertTrue("${plugin.seen.get() - before} frames in $periods periods", plugin.seen.get() - before <= periods + 2)

        ok { alice.sdk.removePlugin(plugin, it) }
        // Removing the plugin calls its stop().
        assertTrue(plugin.stopped)
        assertTrue(alice.sdk.plugins.isEmpty())
        sink.frames.clear()
        waitFor("camera frames") { sink.frames.size > 3 }
        // With the plugin gone, frames come straight from the camera with rotation 0 again.
        assertEquals(setOf(0), sink.frames.toSet())
        // The plugin analytics class can be made and flushed.
        VideoPluginAnalytics().onStart()
    }

    @Test
    fun audioLevelsAndDominantSpeaker() {
        val alice = joined("alice")
        val bob = joined("bob", "guest")
        val levels = CopyOnWriteArrayList<List<String>>()
        bob.sdk.addAudioObserver(object : HMSAudioListener {
            override fun onAudioLevelUpdate(speakers: Array<HMSSpeaker>) {
                // Each update becomes "name trackMatches level", where trackMatches shows that the
                // speaker's track object carries the same id as the speaker entry.
                levels.add(speakers.map { "${it.peer?.name} ${it.hmsTrack?.trackId == it.trackId} ${it.level}" })
            }
        })
        bob.await("peer BECAME_DOMINANT_SPEAKER alice")
        // Waits until the newest update lists alice at 100 and bob at 90, both with their tracks
        // resolved.
        waitFor("both speaking") { levels.lastOrNull() == listOf("alice true 100", "bob true 90") }

        alice.sdk.localPeer!!.audioTrack!!.setMute(true)
        // With alice muted bob becomes dominant; once bob is muted too, no one is, which is
        // reported with bob as the peer.
        bob.await("peer BECAME_DOMINANT_SPEAKER bob")
        bob.sdk.localPeer!!.audioTrack!!.setMute(true)
        bob.await("peer NO_DOMINANT_SPEAKER bob")

        bob.sdk.removeAudioObserver()
        // Clearing the lines and waiting for a new dominant-speaker event gives level updates time
        // to come; an unchanged count shows the observer is no longer called.
        val heard = levels.size
        bob.lines.clear()
        alice.sdk.localPeer!!.audioTrack!!.setMute(false)
        bob.await("peer BECAME_DOMINANT_SPEAKER alice")
        assertEquals(heard, levels.size)
    }

    @Test
    fun statsFlowGivesPerTrackStats() {
        val alice = joined("alice")
        val bob = joined("bob", "guest")
        bob.await("track TRACK_ADDED video regular alice")
        val remote = bob.sdk.remotePeers.single()
        val (video, audio) = remote.videoTrack!!.trackId to remote.audioTrack!!.trackId

        val reports = runBlocking {
            withTimeout(10_000) {
                // Keeps only reports that include alice's video track and takes the first two;
                // withTimeout throws if two do not come within 10 s.
                bob.sdk.getStats().filterNotNull().filter { it.containsKey(video) }.take(2).toList()
            }
        }
        val (first, second) = reports.map { it[video] as Video }
        // Packets received on the video track grow from the first report to the second.
        assertTrue(second.packetsReceived!! > first.packetsReceived!!)
        assertTrue(reports[1][audio] is Audio)
        // Each report also carries stats for the local peer under Peer.LOCAL_PEER.
        assertTrue(reports[1][Peer.LOCAL_PEER] is Peer)
    }
}
