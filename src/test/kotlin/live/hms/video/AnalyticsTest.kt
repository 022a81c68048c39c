package live.hms.video

import android.Manifest
import live.hms.video.sdk.HMSSDK
import live.hms.video.sdk.models.enums.HMSAnalyticsEventLevel
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class AnalyticsTest : RoomTest() {

    @Test
    fun eventsReachTheServerUpToTheConfiguredLevel() {
        // Without the camera, the video track fails: an ERROR event; the echo canceller and audio device events are INFO.
        shadowOf(context).denyPermissions(Manifest.permission.CAMERA)
        val expected = mapOf(
            HMSAnalyticsEventLevel.OFF to setOf(),
            HMSAnalyticsEventLevel.ERROR to setOf("videopresence.failed"),
            HMSAnalyticsEventLevel.INFO to setOf("videopresence.failed", "aec.isHardware", "audio.focus.type", "audio.stats"),
        )
        expected.forEach { (level, names) ->
            val app = App(HMSSDK.Builder(context).setAnalyticEventLevel(level).build())
            app.sdk.join(config("user-$level", "host"), app)
            app.await("track TRACK_ADDED audio")
            val id = app.sdk.localPeer!!.peerID
            fun sent() = server.analyticsEvents(id).map { it["name"].asString }.toSet()
            val end = System.currentTimeMillis() + 5_000
            do Thread.sleep(300) while (sent() != names && System.currentTimeMillis() < end)
            ok { app.sdk.leave(it) }
            assertEquals("$level", names, sent())
        }
    }
}
