/*
 * Keeps the in-memory state of a room session: peers and tracks keyed by their ids, each wrapped
 * with the time it was stored, plus per-track metadata from notifications, a track-to-peer index,
 * roles and the room itself. Peers and tracks enter through the add overloads and leave through
 * remove, while notification metadata is stored separately so it can exist without a matching
 * track object. initWithConfig builds the local peer and room from the auth token payload, and
 * clear resets the store for reuse. Nearly all members are synchronized on the store, and its maps
 * are synchronized or concurrent too.
 */
package live.hms.video.sdk

import java.util.Collections
import java.util.HashMap
import java.util.HashSet
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import live.hms.video.media.tracks.HMSRemoteAudioTrack
import live.hms.video.media.tracks.HMSTrack
import live.hms.video.media.tracks.HMSTrackType
import live.hms.video.sdk.models.HMSConfig
import live.hms.video.sdk.models.HMSLocalPeer
import live.hms.video.sdk.models.HMSNotifications
import live.hms.video.sdk.models.HMSPeer
import live.hms.video.sdk.models.HMSRemotePeer
import live.hms.video.sdk.models.HMSRoom
import live.hms.video.sdk.models.role.HMSRole
import live.hms.video.sdk.models.role.PermissionsParams
import live.hms.video.sdk.models.role.SubscribeDegradationParams
import live.hms.video.utils.AuthTokenUtils
import live.hms.video.utils.HMSLogger

/**
 * Peers and tracks can be passed to the constructor; by default peers is a synchronized HashMap
 * and tracks a ConcurrentHashMap, both keyed by id. As a data class, equality and hashing use only
 * these two properties.
 */
internal data class SDKStore(
    private val peers: MutableMap<String, PeerTimePair> = Collections.synchronizedMap(HashMap()),
    private val tracks: ConcurrentHashMap<String, TrackTimePair> = ConcurrentHashMap()
) {

    /**
     * Set only when a peer is added with isLocal true, and reset by clear; hasLocalPeer,
     * localPeerId and localPeer all derive from it.
     */
    private var _localPeerId: String? = null

    /**
     * Backing field for localTracksMute.
     */
    private var localMute: Boolean = false

    /**
     * Set of track ids queried by hasTrackMetadataFor, kept apart from the trackMetadata map.
     */
    private val trackMetadataId: MutableSet<String> = Collections.synchronizedSet(HashSet())
    /**
     * Notification data per track id, paired with the owning peer id and the time it was stored.
     */
    private val trackMetadata: MutableMap<String, TrackMetadataPair> = Collections.synchronizedMap(HashMap())

    //TrackId -> PeerId map
    private val trackIDToPeerIdMap: MutableMap<String, String> = Collections.synchronizedMap(HashMap())

    @get:Synchronized
    @set:Synchronized
    var role: HMSRole? = null

    @get:Synchronized
    @set:Synchronized
    var rolesMap: Map<String, HMSRole> = mapOf()

    var subscribeDegradationParams: SubscribeDegradationParams? = null

    @get:Synchronized
    @set:Synchronized
    var _room: HMSRoom? = null

    /**
     * Resets roles, the track, peer and metadata maps, local mute, local peer id and room while
     * holding the store lock.
     */
    @Synchronized
    fun clear() {
        HMSLogger.d(SDKStore.TAG, "clear: START ⏰")
        role = null
        rolesMap = mapOf()
        trackIDToPeerIdMap.clear()
        trackMetadata.clear()
        tracks.clear()
        peers.clear()
        localTracksMute = false
        _localPeerId = null
        _room = null
        HMSLogger.d(SDKStore.TAG, "clear: DONE ✅")
    }

    @Synchronized
    public fun add(peer: HMSNotifications.Peer): HMSRemotePeer {
        // Converts the notification into a PeerJoin and delegates, so both notification shapes
        // build remote peers the same way.
        return add(peer.toPeerJoin())
    }

    @Synchronized
    public fun add(peer: HMSNotifications.PeerJoin): HMSRemotePeer {
        // The role is built from the role name alone with default PermissionsParams and fixed
        // other arguments; a missing customer user id or metadata becomes an empty string.
        val newPeer = HMSRemotePeer(
            peerId = peer.peerId,
            customerUserId = peer.info.customerUserId ?: "",
            name = peer.info.userName,
            role  = HMSRole(peer.role, null, null, PermissionsParams(), 1),
            description = peer.info.metadata ?: ""
        )

        // An existing entry with the same peer id is replaced, and its timestamp is reset to now.
        peers[peer.peerId] = PeerTimePair(newPeer)

        return newPeer
    }

    @Synchronized
    public fun add(peer: HMSPeer, isLocal: Boolean = false) {
        peers[peer.peerID] = PeerTimePair(peer)

        if (isLocal) {
            this._localPeerId = peer.peerID
        }
    }

    @Synchronized
    public fun add(track: HMSTrack) {
        // Replaces any track with the same id; the stored timestamp is the time of this call.
        tracks[track.trackId] = TrackTimePair(track)
    }

    @Synchronized
    public fun add(data: HMSNotifications.Track, peerId: String) {
        // Records the metadata and the track-to-peer link even if no track object exists yet, so
        // getPeerByTrackId can resolve the peer before the track itself is added.
        trackMetadataId.add(data.trackId)

        trackIDToPeerIdMap[data.trackId] = peerId

        trackMetadata[data.trackId] = TrackMetadataPair(peerId, data)
    }

    @Synchronized
    public fun remove(peer: HMSPeer): Boolean {
        // True only if a peer with that id was present.
        return peers.remove(peer.peerID) != null
    }

    @Synchronized
    public fun remove(track: HMSTrack): Boolean {
        // The peer link goes with the track, but the metadata entry stays until removeTrackData is
        // called for the same id.
        trackIDToPeerIdMap.remove(track.trackId)
        return tracks.remove(track.trackId) != null
    }

    @Synchronized
    public fun removeTrackData(trackId: String): Boolean {
        trackMetadataId.add(trackId)

        return trackMetadata.remove(trackId) != null
    }

    @Synchronized
    public fun updateRTCTrack(data: HMSNotifications.Track): Boolean {
        // Returns false when no track object with this id exists; metadata-only entries are left
        // untouched.
        val track = tracks[data.trackId]?.track ?: return false
        // The track type name, lowercased with an English locale, must equal the notification type
        // string, or require throws IllegalArgumentException; for example, an AUDIO track matches
        // the type "audio".
        require(track.type.toString().lowercase(Locale.ENGLISH) == data.type)

        track.source = data.source
        track.isMute = data.isMute
        track.description = data.description
        return true
    }

    @Synchronized
    public fun updateTrackMetaData(peerId: String, data: HMSNotifications.Track): Boolean {
        // Only replaces existing metadata; an unknown track id is ignored and reports false,
        // unlike add, which inserts.
        return if (trackMetadata.containsKey(data.trackId)) {
            trackMetadata[data.trackId] = TrackMetadataPair(peerId, data)
            true
        } else {
            false
        }
    }

    @Synchronized
    public fun getTrackById(trackId: String) : HMSTrack? = tracks[trackId]?.track

    @Synchronized
    public fun getTrackDataById(trackId: String) : TrackMetadataPair? = trackMetadata[trackId]

    /**
     * A null id and an unknown id both give null.
     */
    @Synchronized
    public fun getPeerById(peerId: String?) = if (peerId != null) peers[peerId]?.peer else null

    @Synchronized
    public fun getPeerByTrackId(trackId: String): HMSPeer? {
        // Looks up the peer id first, so the result is null if either the track link or the peer
        // entry is missing.
        return trackIDToPeerIdMap[trackId]?.let {
            getPeerById(it)
        }
    }

    @Synchronized
    public fun getPeers(): Array<HMSPeer> {
        // Returns a snapshot array, so callers can iterate it after the lock is released.
        return peers.values.map { it.peer }.toTypedArray()
    }

    /**
     * Non-local peers are cast to HMSRemotePeer; checker runs only for them, and its result
     * decides inclusion.
     */
    @Synchronized
    public fun filterRemoterPeers(checker: (HMSRemotePeer) -> Boolean): Array<HMSRemotePeer> =
        peers.filter { !it.value.peer.isLocal && checker(it.value.peer as HMSRemotePeer) }
            .map { it.value.peer as HMSRemotePeer }
            .toTypedArray()

    @get:Synchronized
    public val remotePeers get() = getPeers().filter { !it.isLocal }.map { it as HMSRemotePeer }.toTypedArray()

    @get:Synchronized
    @set:Synchronized
    public var localTracksMute: Boolean
        get() = localMute
        set(value) { localMute = value }

    @get:Synchronized
    public val hasLocalPeer get() = _localPeerId != null

    /**
     * Throws NullPointerException when no local peer is set; check hasLocalPeer first or read
     * nullableLocalPeerId.
     */
    @get:Synchronized
    public val localPeerId get() = _localPeerId!!

    public val nullableLocalPeerId get() = _localPeerId

    /**
     * Also locks the set itself, nested inside the store lock.
     */
    @Synchronized
    public fun hasTrackMetadataFor(id: String) =
        synchronized(trackMetadataId) { trackMetadataId.contains(id) }

    /**
     * Null when there is no local peer id or no peer stored under it.
     */
    @get:Synchronized
    public val localPeer: HMSLocalPeer?
        get() = getPeerById(_localPeerId) as HMSLocalPeer?

    @Synchronized
    public fun muteAllRemoteTracks(mute: Boolean) {

        // Mute maps to volume 0.0 and unmute to 1.0, so unmuting sets full volume rather than any
        // earlier level.
        val newMute = if (mute) 0.0 else 1.0

        this.forEachTrack {
            // Only remote audio tracks change; local and video tracks are skipped.
            if (it.type == HMSTrackType.AUDIO && it is HMSRemoteAudioTrack) {
                it.setVolume(newMute)
            }
        }
    }

    @Synchronized
    fun <R> mapTracks(action: (HMSTrack) -> R): List<R> =
        tracks.map {
            action(it.value.track)
        }

    @Synchronized
    fun forEachPeerWithTime(action: (peer: HMSPeer, timestamp: Long) -> Unit) =
        synchronized(peers) {
            peers.forEach { action(it.value.peer, it.value.timestamp) }
        }

    @Synchronized
    fun forEachTrackDataWithTime(action: (peerId: String, trackData: HMSNotifications.Track, timestamp: Long) -> Unit) =
        trackMetadata.forEach { action(it.value.peerId,it.value.trackData,it.value.timestamp) }

    @Synchronized
    fun forEachTrackWithTime(action: (track: HMSTrack, timestamp: Long) -> Unit) =
        tracks.forEach { action(it.value.track, it.value.timestamp) }

    @Synchronized
    fun forEachTrack(action: (track: HMSTrack) -> Unit) =
        tracks.forEach { action(it.value.track) }

    @get:Synchronized
    val countPeers get() = peers.size

    @get:Synchronized
    val countTracks get() = tracks.size

    @get:Synchronized
    val countTracksMetadata get() = trackMetadata.size

    /**
     * Copies the entries into a list of id and pair, so the result does not change with later adds
     * or removes.
     */
    @get:Synchronized
    public val remoteTrackCopy: List<Pair<String, TrackTimePair>> get() = tracks.toList()

    /**
     * Each wrapper stamps the wall-clock time of its creation by default; the WithTime iteration
     * helpers pass that time to their callbacks.
     */
    public data class PeerTimePair(val peer: HMSPeer, val timestamp: Long = System.currentTimeMillis())
    public data class TrackTimePair(val track: HMSTrack, val timestamp: Long = System.currentTimeMillis())
    public data class TrackMetadataPair(val peerId: String, val trackData: HMSNotifications.Track, val timestamp: Long = System.currentTimeMillis())

    @Synchronized
    public fun initWithConfig(hmsConfig: HMSConfig) {
        // With no local peer yet, decodes the auth token payload for the user id, role name and
        // room id, then creates the local peer and the room.
        if (!hasLocalPeer) {
            val localUserTokenData = AuthTokenUtils.getJWTPayload(hmsConfig.authtoken)
            val localPeer = HMSLocalPeer(
                localUserTokenData.userId,
                hmsConfig.userName,
                HMSRole(
                    localUserTokenData.role,
                    null,
                    null,
                    PermissionsParams(),
                    1
                ),
                hmsConfig.metadata
            )

            // The local peer is stored before the room is created with a reference to this store.
            this.add(peer = localPeer, isLocal = true)

            this._room = HMSRoom(
                roomId = localUserTokenData.roomId,
                name = localPeer.name,
                store = this
            )
        }
        else if(_room == null){
            // When a local peer already exists but the room is null, only the room is rebuilt,
            // named after the local peer or a fallback name.
            val localUserTokenData = AuthTokenUtils.getJWTPayload(hmsConfig.authtoken)
            this._room = HMSRoom(
                roomId = localUserTokenData.roomId,
                name = localPeer?.name ?: "Unknown Name",
                store = this
            )
        }
        return
    }

    companion object {
        private const val TAG = "SDKStore"
    }
}
