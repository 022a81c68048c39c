/*
 * Base for the SDK tests. Before each test it starts a RoomServer with the roles from a JSON file,
 * grants microphone and camera permission, and registers a front and a back camera with the shadow
 * CameraManager. After each test it leaves every app made through app() and stops the server. App
 * turns each listener callback into a text line that await polls for by prefix, and Result turns
 * an action's listener into a CompletableFuture that ok, fails and the cleanup step block on. In
 * INSTRUMENTATION_TEST looper mode the main looper runs on its own thread, so callbacks keep
 * arriving while the test thread sleeps in await or waitFor.
 */
package live.hms.video

import android.Manifest
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import java.io.File
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import live.hms.video.error.HMSException
import live.hms.video.media.tracks.HMSTrack
import live.hms.video.sdk.HMSActionResultListener
import live.hms.video.sdk.HMSMessageResultListener
import live.hms.video.sdk.HMSPreviewListener
import live.hms.video.sdk.HMSSDK
import live.hms.video.sdk.HMSUpdateListener
import live.hms.video.sdk.models.HMSConfig
import live.hms.video.sdk.models.HMSMessage
import live.hms.video.sdk.models.HMSPeer
import live.hms.video.sdk.models.HMSRemovedFromRoom
import live.hms.video.sdk.models.HMSRoleChangeRequest
import live.hms.video.sdk.models.HMSRoom
import live.hms.video.sdk.models.enums.HMSPeerUpdate
import live.hms.video.sdk.models.enums.HMSRoomUpdate
import live.hms.video.sdk.models.enums.HMSTrackUpdate
import live.hms.video.sdk.models.trackchangerequest.HMSChangeTrackStateRequest
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.LooperMode
import org.robolectric.shadows.ShadowCameraCharacteristics
import roomserver.RoomServer

/**
 * Runs apps against the room server stand-in: each [App] is an HMSSDK built as an app builds it,
 * with a listener that records what it hears as lines such as "peer PEER_JOINED bob" or
 * "track TRACK_ADDED video bob".
 */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
abstract class RoomTest {
    /**
     * Created anew for each test in startServer.
     */
    protected lateinit var server: RoomServer
    /**
     * Only apps made through app() are listed here and left after the test; an App built directly
     * is not.
     */
    private val apps = mutableListOf<App>()
    protected val context get() = RuntimeEnvironment.getApplication()

    @Before
    fun startServer() {
        server = RoomServer(0, 0, File("stubs/roomserver/roles.json"), graceMs = 5_000, speakersMs = 300)
        server.start()
        // Granted for every test; a test may still deny one afterwards to make a track fail.
        shadowOf(context).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
        val cameras = shadowOf(context.getSystemService(CameraManager::class.java))
        // Camera "0" faces front and "1" faces back, so the camera can be switched.
        listOf("0" to CameraCharacteristics.LENS_FACING_FRONT, "1" to CameraCharacteristics.LENS_FACING_BACK).forEach { (id, facing) ->
            val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
            shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, facing)
            cameras.addCamera(id, characteristics)
        }
    }

    @After
    fun stopServer() {
        // Each leave ends, either way, before the next test's tracks exist.
        apps.map { app -> Result().also { app.sdk.leave(it) } }.forEach { it.get() }
        // Stopped only after every leave has finished.
        server.stop()
    }

    /**
     * The token comes from the server for this room, name and role, and initEndpoint points the
     * SDK at that server.
     */
    fun config(name: String, role: String, room: String = "room") =
        HMSConfig(name, server.token(room, name, role), initEndpoint = server.initEndpoint)

    /** Runs an action and waits for its success. */
    fun ok(action: (Result) -> Unit): Any = Result().also(action).ok()

    /** Runs an action and waits for its failure. */
    fun fails(action: (Result) -> Unit) = Result().also(action).error()

    fun app(): App = App(HMSSDK.Builder(context).build()).also { apps.add(it) }

    /** An app that joined the room and heard onJoin. */
    fun joined(name: String, role: String = "host", room: String = "room"): App = app().apply {
        sdk.join(config(name, role, room), this)
        // Returns only after onJoin has added its "join" line.
        await("join")
    }

    /**
     * Polls the check every 20 ms for up to 10 s and throws an AssertionError naming what was
     * awaited; the check runs before the deadline test, so a check that succeeds on its last try
     * still passes.
     */
    fun waitFor(what: String, check: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!check()) {
            if (System.currentTimeMillis() > end) throw AssertionError("$what not within 10s")
            Thread.sleep(20)
        }
    }
}

class App(val sdk: HMSSDK) : HMSUpdateListener, HMSPreviewListener {
    /**
     * Lines are added from SDK callbacks while the test thread reads them; copy-on-write iteration
     * reads a snapshot, so a concurrent add does not break it.
     */
    val lines = CopyOnWriteArrayList<String>()
    val roleRequests = CopyOnWriteArrayList<HMSRoleChangeRequest>()
    val removals = CopyOnWriteArrayList<HMSRemovedFromRoom>()
    val messages = CopyOnWriteArrayList<HMSMessage>()
    /**
     * Stays null until onPreview runs.
     */
    var previewTracks: Array<HMSTrack>? = null

    private fun hear(line: String) {
        lines.add(line)
    }

    /** Waits for a line that starts with [prefix], and returns it. */
    fun await(prefix: String, seconds: Long = 10): String {
        // The search starts from the first line, so a line heard before the call matches at once;
        // tests clear lines before waiting for a second, new event.
        val end = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < end) {
            lines.firstOrNull { it.startsWith(prefix) }?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("no \"$prefix\" within ${seconds}s, heard $lines")
    }

    /**
     * Checks once, without waiting.
     */
    fun heard(prefix: String) = lines.any { it.startsWith(prefix) }

    override fun onJoin(room: HMSRoom) = hear("join ${room.roomId}")
    override fun onPreview(room: HMSRoom, localTracks: Array<HMSTrack>) {
        previewTracks = localTracks
        hear("preview ${localTracks.map { it.type }}")
    }
    override fun onPeerUpdate(type: HMSPeerUpdate, peer: HMSPeer) = hear("peer $type ${peer.name}")
    override fun onTrackUpdate(type: HMSTrackUpdate, track: HMSTrack, peer: HMSPeer) =
        hear("track $type ${track.type.name.lowercase()} ${track.source} ${peer.name}")
    override fun onMessageReceived(message: HMSMessage) {
        messages.add(message)
        hear("message ${message.message} ${message.sender.name}")
    }
    override fun onRoomUpdate(type: HMSRoomUpdate, hmsRoom: HMSRoom) = hear("room $type")
    override fun onRoleChangeRequest(request: HMSRoleChangeRequest) {
        roleRequests.add(request)
        hear("role request ${request.suggestedRole.name}")
    }
    override fun onRemovedFromRoom(notification: HMSRemovedFromRoom) {
        removals.add(notification)
        hear("removed ${notification.reason} ended=${notification.roomWasEnded}")
    }
    override fun onChangeTrackStateRequest(details: HMSChangeTrackStateRequest) {
        hear("track request mute=${details.mute} ${details.track.type.name.lowercase()}")
    }
    override fun onReconnecting(error: HMSException) = hear("reconnecting")
    override fun onReconnected() = hear("reconnected")
    /**
     * For example "error 5001 AlreadyJoined": the code, then the error name.
     */
    override fun onError(error: HMSException) = hear("error ${error.code} ${error.name}")
}

/** An action's outcome, waited on by the test. */
class Result : HMSActionResultListener, HMSMessageResultListener {
    /**
     * Holds Unit, the sent HMSMessage, or the HMSException; only the first outcome is kept,
     * because complete does nothing on a future that is already done.
     */
    private val outcome = CompletableFuture<Any>()
    override fun onSuccess() { outcome.complete(Unit) }
    override fun onSuccess(hmsMessage: HMSMessage) { outcome.complete(hmsMessage) }
    /**
     * The error becomes the outcome's value rather than an exception, so ok and error tell the two
     * apart by type; get throws a TimeoutException if neither comes within 10 s.
     */
    override fun onError(error: HMSException) { outcome.complete(error) }

    /** Fails the test unless the action succeeded. */
    fun ok(): Any = get().also { if (it is HMSException) fail("action failed: $it") }

    /** Fails the test unless the action failed, and gives the error. */
    fun error(): HMSException = get() as? HMSException ?: throw AssertionError("action succeeded")

    /** Waits for either outcome. */
    fun get(): Any = outcome.get(10, TimeUnit.SECONDS)
}
