/*
 * Drives one scripted session of the SDK under Robolectric on a faked device with permissions
 * granted and one front camera. A single listener object serves both preview and join, and its two
 * latches let run block until onPreview and onJoin arrive. Each step depends on the one before:
 * preview, then join, then a timed stay, then leave. Every wait is bounded, so a silent server
 * ends the run instead of hanging it. Each action gets its own result listener, which tags its
 * output with the action's name.
 */
package example

import android.Manifest
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import java.util.concurrent.CountDownLatch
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
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.LooperMode
import org.robolectric.shadows.ShadowCameraCharacteristics

/**
 * An example app, run under Robolectric as Android: it previews and joins the room its token
 * names, prints everything it hears, sends one broadcast message, changes its name and leaves.
 * Settings (system properties): example.endpoint (the init endpoint), example.token,
 * example.name, example.message, example.seconds (how long to stay). README shows how to run it;
 * `mvn test` leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
class ExampleApp {
    /**
     * Used as the peer name in the config, as the prefix of every printed line, in the default
     * message and in the new name.
     */
    private val name = System.getProperty("example.name", "example")

    private fun say(line: String) = println("[$name] $line")

    /**
     * Both interfaces are implemented on one object, so the same instance can be passed to preview
     * and to join.
     */
    private val listener = object : HMSUpdateListener, HMSPreviewListener {
        // Each latch starts at one, so the first matching callback releases the waiting run; later
        // countDown calls have no effect.
        val previewed = CountDownLatch(1)
        val joined = CountDownLatch(1)

        override fun onPreview(room: HMSRoom, localTracks: Array<HMSTrack>) {
            say("preview of ${room.roomId} with local tracks ${localTracks.map { it.type }}")
            previewed.countDown()
        }
        override fun onJoin(room: HMSRoom) {
            say("joined ${room.roomId}, peers ${room.peerList.map { it.name }}")
            joined.countDown()
        }
        override fun onPeerUpdate(type: HMSPeerUpdate, peer: HMSPeer) = say("peer $type: ${peer.name}")
        override fun onTrackUpdate(type: HMSTrackUpdate, track: HMSTrack, peer: HMSPeer) =
            say("track $type: ${track.type} ${track.source} of ${peer.name}")
        override fun onMessageReceived(message: HMSMessage) = say("message from ${message.sender.name}: ${message.message}")
        override fun onRoomUpdate(type: HMSRoomUpdate, hmsRoom: HMSRoom) = say("room $type")
        override fun onRoleChangeRequest(request: HMSRoleChangeRequest) = say("asked to become ${request.suggestedRole.name}")
        override fun onRemovedFromRoom(notification: HMSRemovedFromRoom) = say("removed: ${notification.reason}")
        override fun onChangeTrackStateRequest(details: HMSChangeTrackStateRequest) = say("asked to mute=${details.mute} ${details.track.type}")
        override fun onReconnecting(error: HMSException) = say("reconnecting: ${error.message}")
        override fun onReconnected() = say("reconnected")
        override fun onError(error: HMSException) = say("error: $error")
    }

    /**
     * A fresh listener is built for each action and implements both result interfaces, so it fits
     * the message-listener parameter of sendBroadcastMessage and the action listener of
     * changeName.
     */
    private fun result(action: String) = object : HMSActionResultListener, HMSMessageResultListener {
        override fun onSuccess() = say("$action: done")
        override fun onSuccess(hmsMessage: HMSMessage) = say("$action: sent \"${hmsMessage.message}\"")
        override fun onError(error: HMSException) = say("$action failed: $error")
    }

    @Test
    fun run() {
        val context = RuntimeEnvironment.getApplication()
        // As a user would on a device: allow the microphone and camera; the device has one camera.
        shadowOf(context).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
        val camera = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(camera).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT)
        shadowOf(context.getSystemService(CameraManager::class.java)).addCamera("0", camera)

        val sdk = HMSSDK.Builder(context).build()
        val config = HMSConfig(name, System.getProperty("example.token"), initEndpoint = System.getProperty("example.endpoint"))
        sdk.preview(config, listener)
        // The result of await is ignored, so join goes ahead even if no preview arrived within 20
        // seconds.
        listener.previewed.await(20, TimeUnit.SECONDS)
        sdk.join(config, listener)
        // say returns Unit, so this ends the test without failing it.
        if (!listener.joined.await(20, TimeUnit.SECONDS)) return say("could not join")

        // Halfway through its stay, so that a peer started a little later hears it too.
        val stayMillis = 1000L * Integer.getInteger("example.seconds", 20)
        // With the default example.seconds of 20, stayMillis is 20000: 10 s pass before the
        // message and the rename, and 10 s after.
        Thread.sleep(stayMillis / 2)
        sdk.sendBroadcastMessage(System.getProperty("example.message", "hello from $name"), hmsMessageResultListener = result("broadcast"))
        sdk.changeName("$name (renamed)", result("change name"))
        Thread.sleep(stayMillis / 2)

        // Both outcomes count down, so the wait ends on success or failure, and after 20 s at most
        // if neither arrives.
        val left = CountDownLatch(1)
        sdk.leave(object : HMSActionResultListener {
            override fun onSuccess() = say("left").also { left.countDown() }
            override fun onError(error: HMSException) = say("leave failed: $error").also { left.countDown() }
        })
        left.await(20, TimeUnit.SECONDS)
    }
}
