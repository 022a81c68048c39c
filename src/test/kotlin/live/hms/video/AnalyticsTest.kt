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
        val app = App(HMSSDK.Builder(context).setAnalyticEventLevel(HMSAnalyticsEventLevel.ERROR).build())
        app.sdk.join(config("alice", "host"), app)
        app.await("track TRACK_ADDED audio")
        val id = app.sdk.localPeer!!.peerID
        fun sent() = server.analyticsEvents(id).map { it["name"].asString }.toSet()
        waitFor("the ERROR event") { sent().isNotEmpty() }
        // Leaving sends what is queued, so an INFO event let through would be there now.
        ok { app.sdk.leave(it) }
        assertEquals(setOf("videopresence.failed"), sent())
    }
}
