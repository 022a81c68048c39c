/*
 * Tests how an SDKStore holding a local peer alice and a remote peer bob ("p1", role guest) is
 * kept in step with the server. Remote tracks are built on a stream with id "s1", and their
 * notification metadata carries the same stream id. OnTrackAddManager pairs a WebRTC track with
 * its metadata. ReconnectPeerListManager reconciles the store against a fresh peer list using the
 * other managers. ActiveSpeakerManager turns speaker lists into dominant-speaker updates. Each
 * manager returns the SDKUpdates it produced, and the tests compare those updates by name.
 */
package live.hms.video.unit

import com.google.gson.JsonParser
import live.hms.video.connection.subscribe.HMSSubscribeConnection
import live.hms.video.factories.HMSPeerConnectionFactory
import live.hms.video.media.streams.HMSRemoteStream
import live.hms.video.media.tracks.HMSRemoteAudioTrack
import live.hms.video.media.tracks.HMSRemoteVideoTrack
import live.hms.video.sdk.SDKStore
import live.hms.video.sdk.managers.ActiveSpeakerManager
import live.hms.video.sdk.managers.OnPeerJoinManager
import live.hms.video.sdk.managers.OnPeerLeaveManager
import live.hms.video.sdk.managers.OnPeerUpdateManager
import live.hms.video.sdk.managers.OnTrackAddManager
import live.hms.video.sdk.managers.OnTrackRemoveManager
import live.hms.video.sdk.managers.OnTrackUpdateManager
import live.hms.video.sdk.managers.ReconnectPeerListManager
import live.hms.video.sdk.models.HMSLocalPeer
import live.hms.video.sdk.models.HMSNotifications
import live.hms.video.sdk.models.HMSRemotePeer
import live.hms.video.sdk.models.HMSRoom
import live.hms.video.sdk.models.HMSSpeakerServerResponse
import live.hms.video.sdk.models.SDKUpdate
import live.hms.video.sdk.models.role.HMSRole
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.webrtc.MediaStream
import sun.misc.Unsafe

/** How remote peers and their tracks enter, change and leave the store. */
@RunWith(RobolectricTestRunner::class)
class PeerUpdatesTest {
    private val guest = HMSRole("guest", null, null, priority = 1)
    /**
     * The roles map holds "guest", the role name that the peer-list JSON refers to.
     */
    private val store = SDKStore().apply { rolesMap = mapOf("guest" to guest) }
    private val alice = HMSLocalPeer("u0", "alice", guest).also { store.add(it, isLocal = true) }
    private val bob = HMSRemotePeer("p1", "u1", "bob", guest).also { store.add(it) }
    /**
     * A single track-add manager is shared with the reconnect manager in the peer-list test, so
     * tracks it holds as pending stay visible to that manager.
     */
    private val addTrack = OnTrackAddManager(store)

    // Remote tracks as the subscribe connection makes them; the connection itself is not used by them.
    private val factory by lazy { HMSPeerConnectionFactory.initialize(RuntimeEnvironment.getApplication()); HMSPeerConnectionFactory.factory }
    /**
     * MediaStream's constructor is not public and is reached by reflection.
     * Unsafe.allocateInstance creates the subscribe connection without running any constructor, so
     * all its fields keep their default values.
     */
    private val stream by lazy {
        val native = MediaStream::class.java.getDeclaredConstructor(String::class.java).apply { isAccessible = true }.newInstance("s1")
        val unsafe = Unsafe::class.java.getDeclaredField("theUnsafe").apply { isAccessible = true }.get(null) as Unsafe
        HMSRemoteStream(native, unsafe.allocateInstance(HMSSubscribeConnection::class.java) as HMSSubscribeConnection)
    }
    private fun audio(id: String) = HMSRemoteAudioTrack(stream, factory.createAudioTrack(id, null))
    private fun video(id: String) = HMSRemoteVideoTrack(stream, factory.createVideoTrack(id, null)) { _, _ -> }
    /**
     * Metadata for a track with source "regular", an empty description and stream "s1", optionally
     * muted.
     */
    private fun meta(id: String, type: String, mute: Boolean = false) = HMSNotifications.Track(mute, type, "regular", "", id, "s1")

    private fun List<SDKUpdate>.names() = map {
        when (it) {
            is SDKUpdate.Peer -> "${it.type} ${it.peer.name}"
            is SDKUpdate.Track -> "${it.type} ${it.track.trackId} ${it.peer.name}"
            else -> it.toString()
        }
    }

    /**
     * A track is added only once both halves have arrived: the WebRTC track and its metadata
     * naming the peer. This holds whichever half comes first.
     */
    @Test
    fun aTrackIsAddedOnceWhicheverHalfArrivesFirst() {
        val a1 = audio("a1")
        val v1 = video("v1")
        // The track alone has no peer yet, so nothing is reported.
        assertEquals(listOf<String>(), addTrack.manage(a1).names())
        assertEquals(listOf("TRACK_ADDED a1 bob"), addTrack.manage(meta("a1", "audio", mute = true), "p1").names())
        assertEquals(listOf<String>(), addTrack.manage(meta("v1", "video"), "p1").names())
        assertEquals(listOf("TRACK_ADDED v1 bob"), addTrack.manage(v1).names())
        // Metadata or a track sent again after the pairing yields nothing. The repeated metadata
        // with mute false also leaves a1 muted, as the check below shows.
        assertEquals(listOf<String>(), addTrack.manage(meta("a1", "audio"), "p1").names() + addTrack.manage(v1).names())
        assertSame(a1, bob.audioTrack)
        assertSame(v1, bob.videoTrack)
        assertTrue(a1.isMute)
    }

    @Test
    fun aPeerListAfterReconnectingBringsTheStoreInLine() {
        // The store gets a room, whose recording state and peer count the peer list then updates.
        store._room = HMSRoom("room", "room", store)
        store.add(HMSRemotePeer("p2", "u2", "carol", guest))
        // Before reconciling, bob holds a1 and v1, and carol ("p2") has no tracks.
        addTrack.manage(audio("a1")); addTrack.manage(meta("a1", "audio"), "p1")
        addTrack.manage(video("v1")); addTrack.manage(meta("v1", "video"), "p1")
        val reconcile = ReconnectPeerListManager(
            store, addTrack, OnTrackRemoveManager(store), OnPeerJoinManager(store), OnPeerLeaveManager(store),
            OnTrackUpdateManager(store), OnPeerUpdateManager(store),
        )
        // Builds one peer entry with a single muted audio track on stream "s1".
        fun peer(id: String, name: String, track: String) =
            """"$id": {"peer_id": "$id", "role": "guest", "info": {"name": "$name", "data": "", "user_id": "$name"},
              "tracks": {"$track": {"mute": true, "type": "audio", "source": "regular", "description": "", "track_id": "$track", "stream_id": "s1"}}}"""
        // The list keeps bob with only a1 and adds dave ("p3") with d1. Carol is absent, and
        // browser recording is on.
        val list = HMSNotifications.from("peer-list", JsonParser.parseString(
            """{"timestamp": 1, "peer_count": 3, "peers": {${peer("p1", "bob", "a1")}, ${peer("p3", "dave", "d1")}},
              "room": {"room_id": "room", "session_id": "s", "name": "room", "started_at": 1, "peer_count": 3,
                "recording": {"browser": {"enabled": true, "started_at": 1}}}}"""
        ).asJsonObject) as HMSNotifications.PeerList

        // Departures are handled first, then track removals, track changes and joins, with room
        // changes last. The expected sequence is: carol leaves, v1 is removed from bob, a1 is
        // muted to match the list, dave joins, and the recording and peer-count updates follow.
        assertEquals(
            listOf("PEER_LEFT carol", "TRACK_REMOVED v1 bob", "TRACK_MUTED a1 bob", "PEER_JOINED dave",
                "Room(type=BROWSER_RECORDING_STATE_UPDATED)", "Room(type=ROOM_PEER_COUNT_UPDATED)"),
            reconcile.manage(list).names()
        )
        // Applying the same list again finds nothing to change.
        assertEquals(listOf<String>(), reconcile.manage(list).names())
        // Dave's d1 metadata came with the list, so the arriving WebRTC track completes the pair
        // at once.
        assertEquals(listOf("TRACK_ADDED d1 dave"), addTrack.manage(audio("d1")).names())
        assertEquals(listOf("bob", "dave"), store.remotePeers.map { it.name }.sorted())
    }

    @Test
    fun theDominantSpeakerIsReportedWhenItChanges() {
        // All speakers are given the same level, 50, and the first id in each list is the one
        // reported.
        val speakers = ActiveSpeakerManager(store)
        fun speak(vararg ids: String) = speakers.manage(HMSNotifications.SpeakerList(ids.map { HMSSpeakerServerResponse(it, "t", 50) })).names()
        assertEquals(listOf("BECAME_DOMINANT_SPEAKER bob"), speak("p1", alice.peerID))
        // The same dominant speaker again gives no update.
        assertEquals(listOf<String>(), speak("p1"))
        assertEquals(listOf("BECAME_DOMINANT_SPEAKER alice"), speak(alice.peerID, "p1"))
        // An id not in the store gives no update, and alice stays dominant, as the next line
        // shows.
        assertEquals(listOf<String>(), speak("gone"))
        // An empty list clears the dominant speaker and names the one who was dominant.
        assertEquals(listOf("NO_DOMINANT_SPEAKER alice"), speak())
        // After that clearing, alice becoming dominant again is reported anew.
        assertEquals(listOf("BECAME_DOMINANT_SPEAKER alice"), speak(alice.peerID))
    }
}
