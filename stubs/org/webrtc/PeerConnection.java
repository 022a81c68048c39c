// Stand-in for WebRTC's Android library (org.webrtc), whose native code cannot load on this JVM.
package org.webrtc;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Consumer;

/**
 * A unified-plan peer connection without a network. Offers and answers are SDP text with one media
 * section per transceiver (then one for the data channel); a remote description adds and removes
 * remote tracks by their msid lines; ICE connects on loopback once both descriptions are set, and
 * after a failure only once an ICE-restart offer is answered. No media flows, so received stats are
 * counted from the time since connecting; nothing is counted as sent.
 *
 * Observer and SdpObserver calls run on the factory's signaling thread, never inside the call
 * that caused them.
 */
public class PeerConnection {
    /**
     * The library's IceConnectionState also has COMPLETED and DISCONNECTED. This stub never
     * reports either state: it goes from CHECKING straight to CONNECTED, and it leaves CONNECTED
     * only for FAILED or CLOSED.
     */
    public enum IceConnectionState { NEW, CHECKING, CONNECTED, FAILED, CLOSED }

    /**
     * The library's enum also has a NEW gathering state, which this stub lacks. Gathering is
     * reported just once per connection, as GATHERING and then COMPLETE, on the first local
     * description.
     */
    public enum IceGatheringState { GATHERING, COMPLETE }

    /**
     * The library also has HAVE_LOCAL_PRANSWER and HAVE_REMOTE_PRANSWER. This stub models no
     * provisional answers, so only full offers and answers move the state.
     */
    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_REMOTE_OFFER, CLOSED }

    /** Only UNIFIED_PLAN is implemented; the setting is kept as given. */
    public enum SdpSemantics { UNIFIED_PLAN }

    public static class IceServer {
        public final List<String> urls;
        public final String username;
        public final String password;

        private IceServer(List<String> urls, String username, String password) {
            this.urls = urls;
            this.username = username;
            this.password = password;
        }

        public static Builder builder(List<String> urls) { return new Builder(urls); }

        public static class Builder {
            private final List<String> urls;
            private String username = "";
            private String password = "";

            private Builder(List<String> urls) { this.urls = new ArrayList<>(urls); }

            public Builder setUsername(String username) {
                this.username = username;
                return this;
            }

            public Builder setPassword(String password) {
                this.password = password;
                return this;
            }

            public IceServer createIceServer() { return new IceServer(urls, username, password); }
        }

        @Override
        public String toString() { return urls + " [" + username + "]"; }
    }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;
        public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;

        public RTCConfiguration(List<IceServer> iceServers) { this.iceServers = iceServers; }

        @Override
        public String toString() {
            return "RTCConfiguration{iceServers=" + iceServers + ", sdpSemantics=" + sdpSemantics + "}";
        }
    }

    /**
     * The library's Observer also declares default callbacks such as onConnectionChange and
     * onStandardizedIceConnectionChange. This Observer lacks them, so only the legacy ICE
     * connection state is reported.
     */
    public interface Observer {
        void onSignalingChange(SignalingState newState);
        void onIceConnectionChange(IceConnectionState newState);
        void onIceConnectionReceivingChange(boolean receiving);
        void onIceGatheringChange(IceGatheringState newState);
        void onIceCandidate(IceCandidate candidate);
        void onIceCandidatesRemoved(IceCandidate[] candidates);
        void onAddStream(MediaStream stream);
        void onRemoveStream(MediaStream stream);
        void onDataChannel(DataChannel dataChannel);
        void onRenegotiationNeeded();
        void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams);
        void onRemoveTrack(RtpReceiver receiver);

        default void onTrack(RtpTransceiver transceiver) {}
    }

    /** Assumed media flows for counting: audio 32 kbps in 50 packets/s, video 500 kbps at 30 fps in 1000-byte packets. */
    private static final double AUDIO_BITRATE = 32_000;
    private static final double AUDIO_PACKET_RATE = 50;
    private static final double VIDEO_BITRATE = 500_000;
    private static final double VIDEO_PACKET_BYTES = 1000;
    private static final int VIDEO_FPS = 30;
    /** Received video has no frames here; its size is counted as 640x360. */
    private static final long REMOTE_VIDEO_WIDTH = 640;
    private static final long REMOTE_VIDEO_HEIGHT = 360;
    /** The loopback link: round trip time and capacity. */
    private static final double LOOPBACK_RTT_S = 0.001;
    private static final double LOOPBACK_BITRATE = 10_000_000;
    private static final String TRANSPORT_ID = "RTCTransport_0_1";
    private static final String CANDIDATE_PAIR_ID = "RTCIceCandidatePair_local_remote";

    private static volatile int simulatedPacketLoss;
    /** Connections not yet closed, for the ICE failure knob. */
    private static final Set<PeerConnection> openConnections = ConcurrentHashMap.newKeySet();

    private final String name;
    private final Executor signaling;
    private final Observer observer;
    private final long sessionId = ThreadLocalRandom.current().nextLong(1, Long.MAX_VALUE);
    private long sdpVersion;
    private long nextSsrc = 1001;
    private final List<RtpTransceiver> transceivers = new ArrayList<>();
    private final List<DataChannel> dataChannels = new ArrayList<>();
    /** Label of the first data channel made here; when set, offers carry an application section. */
    private String localChannelLabel;
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private List<Section> remoteSections = new ArrayList<>();
    /** Remote tracks by msid ("stream track"), as the last remote description listed them. */
    private final Map<String, RtpReceiver> remoteReceivers = new LinkedHashMap<>();
    private final Map<String, MediaStream> remoteStreams = new HashMap<>();
    private SignalingState signalingState = SignalingState.STABLE;
    private IceConnectionState iceState = IceConnectionState.NEW;
    private boolean candidatesGathered;
    /** Set by an offer made with IceRestart; the exchange that completes it reconnects a failed ICE. */
    private boolean iceRestart;
    private long connectedAtNs = -1;
    private long closedAtNs = -1;

    PeerConnection(String name, Executor signaling, Observer observer) {
        this.name = name;
        this.signaling = signaling;
        this.observer = observer;
        openConnections.add(this);
    }

    /**
     * The stand-in's knob for network loss: from now on each getStats report adds this many lost
     * packets to every inbound stream. Only tests set it; it is 0 otherwise.
     */
    public static void setSimulatedPacketLoss(int packetsPerReport) { simulatedPacketLoss = packetsPerReport; }

    /**
     * The stand-in's knob for a broken network path: every open connection that sends or receives
     * the track loses its ICE connection (FAILED) until an ICE restart. Only tests call it.
     */
    public static void simulateIceFailure(String trackId) {
        for (PeerConnection connection : openConnections) {
            List<Runnable> events = new ArrayList<>();
            synchronized (connection) {
                boolean carries = connection.remoteReceivers.values().stream().anyMatch(r -> r.track().id().equals(trackId))
                        || connection.getSenders().stream().anyMatch(s -> s.track() != null && s.track().id().equals(trackId));
                if (carries && connection.iceState == IceConnectionState.CONNECTED) {
                    connection.changeIceState(IceConnectionState.FAILED, events);
                }
            }
            connection.post(events.toArray(new Runnable[0]));
        }
    }

    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        async(events -> {
            checkOpen();
            // Only the mandatory IceRestart pair is read here. The library also honors constraints
            // such as OfferToReceiveAudio and OfferToReceiveVideo, but in this stub they add no
            // sections. An offer lists only the existing transceivers, plus one application
            // section if a data channel has been created.
            for (MediaConstraints.KeyValuePair pair : constraints.mandatory) {
                if (pair.key.equals("IceRestart") && pair.value.equals("true")) { iceRestart = true; }
            }
            List<Section> sections = new ArrayList<>();
            for (RtpTransceiver transceiver : transceivers) { sections.add(Section.of(transceiver)); }
            if (localChannelLabel != null) {
                sections.add(new Section("application", String.valueOf(sections.size()), null, null, null, localChannelLabel));
            }
            SessionDescription offer = new SessionDescription(SessionDescription.Type.OFFER, render(sections));
            events.add(() -> sdpObserver.onCreateSuccess(offer));
        }, sdpObserver::onCreateFailure);
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        async(events -> {
            checkOpen();
            if (signalingState != SignalingState.HAVE_REMOTE_OFFER) {
                throw new SdpError("CreateAnswer called without a remote offer (state " + signalingState + ")");
            }
            List<Section> sections = new ArrayList<>();
            for (Section offered : remoteSections) {
                sections.add(new Section(offered.kind, offered.mid, invert(offered.direction), null, null, offered.label));
            }
            SessionDescription answer = new SessionDescription(SessionDescription.Type.ANSWER, render(sections));
            events.add(() -> sdpObserver.onCreateSuccess(answer));
        }, sdpObserver::onCreateFailure);
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription description) {
        async(events -> {
            checkOpen();
            parse(description.description);
            SignalingState next = nextSignalingState(description.type, true);
            localDescription = description;
            changeSignalingState(next, events);
            log("Local " + description.type + " set");
            events.add(sdpObserver::onSetSuccess);
            if (!candidatesGathered) {
                candidatesGathered = true;
                // The library gathers candidates from the network interfaces and from the
                // configured ICE servers. This stub ignores iceServers and emits one fixed
                // loopback host candidate, once per connection, on the first local description.
                IceCandidate candidate = new IceCandidate("0", 0, "candidate:1 1 udp 2122260223 127.0.0.1 9 typ host");
                events.add(() -> observer.onIceGatheringChange(IceGatheringState.GATHERING));
                events.add(() -> observer.onIceCandidate(candidate));
                events.add(() -> observer.onIceGatheringChange(IceGatheringState.COMPLETE));
            }
            connectIfReady(events);
        }, sdpObserver::onSetFailure);
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription description) {
        async(events -> {
            checkOpen();
            List<Section> sections = parse(description.description);
            SignalingState next = nextSignalingState(description.type, false);
            remoteDescription = description;
            remoteSections = sections;
            changeSignalingState(next, events);
            if (description.type == SessionDescription.Type.OFFER) { addOfferedTransceivers(sections); }
            updateRemoteTracks(sections, events);
            if (dataChannels.isEmpty()) {
                for (Section section : sections) {
                    if (section.kind.equals("application")) {
                        DataChannel channel = new DataChannel(signaling, section.label, dataChannels.size(), DataChannel.State.OPEN);
                        dataChannels.add(channel);
                        events.add(() -> observer.onDataChannel(channel));
                        break;
                    }
                }
            }
            log("Remote " + description.type + " set");
            events.add(sdpObserver::onSetSuccess);
            connectIfReady(events);
        }, sdpObserver::onSetFailure);
    }

    public synchronized SessionDescription getRemoteDescription() { return remoteDescription; }

    /** Candidates are not needed on loopback; they are accepted once a remote description is set. */
    public synchronized boolean addIceCandidate(IceCandidate candidate) {
        // The candidate is never parsed. The library returns false for a malformed candidate or
        // for one whose mid matches no media section. This stub accepts any candidate once a
        // remote description is set and the connection is not closed.
        return remoteDescription != null && iceState != IceConnectionState.CLOSED;
    }

    public synchronized IceConnectionState iceConnectionState() { return iceState; }

    public synchronized RtpTransceiver addTransceiver(MediaStreamTrack track, RtpTransceiver.RtpTransceiverInit init) {
        checkNotClosed();
        String mid = String.valueOf(transceivers.size());
        RtpSender sender = new RtpSender(track);
        if (!init.sendEncodings.isEmpty()) {
            RtpParameters parameters = sender.getParameters();
            parameters.encodings.clear();
            parameters.encodings.addAll(init.sendEncodings);
            sender.setParameters(parameters);
        }
        RtpTransceiver transceiver = new RtpTransceiver(track.kind(), mid, init.direction, init.streamIds, sender);
        transceivers.add(transceiver);
        post(observer::onRenegotiationNeeded);
        return transceiver;
    }

    /** The sender stops sending: its track becomes null and its transceiver stops sending. */
    public synchronized boolean removeTrack(RtpSender sender) {
        for (RtpTransceiver transceiver : transceivers) {
            if (transceiver.getSender() == sender && sender.track() != null) {
                sender.setTrack(null);
                boolean receives = transceiver.getDirection() == RtpTransceiver.RtpTransceiverDirection.SEND_RECV
                        || transceiver.getDirection() == RtpTransceiver.RtpTransceiverDirection.RECV_ONLY;
                transceiver.setDirection(receives ? RtpTransceiver.RtpTransceiverDirection.RECV_ONLY : RtpTransceiver.RtpTransceiverDirection.INACTIVE);
                post(observer::onRenegotiationNeeded);
                return true;
            }
        }
        return false;
    }

    /** The channel opens when ICE connects; the first one made needs negotiating. */
    public synchronized DataChannel createDataChannel(String label, DataChannel.Init init) {
        checkNotClosed();
        // The Init argument is not read, whereas the library applies the settings given in it.
        // Here a channel's id is simply its position in this connection's list.
        DataChannel channel = new DataChannel(signaling, label, dataChannels.size(), DataChannel.State.CONNECTING);
        dataChannels.add(channel);
        if (localChannelLabel == null) {
            localChannelLabel = label;
            post(observer::onRenegotiationNeeded);
        }
        if (iceState == IceConnectionState.CONNECTED) { channel.open(); }
        return channel;
    }

    public synchronized List<RtpSender> getSenders() {
        List<RtpSender> senders = new ArrayList<>();
        for (RtpTransceiver transceiver : transceivers) { senders.add(transceiver.getSender()); }
        return senders;
    }

    /**
     * The library measures actual RTP traffic. This stub builds the report from fixed assumed
     * rates, so its values depend only on elapsed time, the list of remote tracks and the
     * packet-loss knob.
     */
    public void getStats(RTCStatsCollectorCallback callback) {
        signaling.execute(() -> {
            RTCStatsReport report;
            synchronized (this) { report = statsReport(); }
            callback.onStatsDelivered(report);
        });
    }

    public void close() {
        List<Runnable> events = new ArrayList<>();
        synchronized (this) {
            if (iceState == IceConnectionState.CLOSED) { return; }
            openConnections.remove(this);
            closedAtNs = System.nanoTime();
            changeIceState(IceConnectionState.CLOSED, events);
            changeSignalingState(SignalingState.CLOSED, events);
            for (DataChannel channel : dataChannels) { channel.close(); }
        }
        post(events.toArray(new Runnable[0]));
    }


    // ---- operations and events

    private interface Operation { void run(List<Runnable> events) throws SdpError; }

    private static final class SdpError extends Exception {
        private static final long serialVersionUID = 1L;

        SdpError(String message) { super(message); }
    }

    /** Runs the operation on the signaling thread, then its events (or the failure) outside the lock. */
    private void async(Operation operation, Consumer<String> failure) {
        signaling.execute(() -> {
            List<Runnable> events = new ArrayList<>();
            try {
                synchronized (this) { operation.run(events); }
            } catch (SdpError e) {
                events.clear();
                events.add(() -> failure.accept(e.getMessage()));
            }
            events.forEach(Runnable::run);
        });
    }

    /** Calls the observer later on the signaling thread, never inside the caller's call. */
    private void post(Runnable... events) {
        signaling.execute(() -> {
            for (Runnable event : events) { event.run(); }
        });
    }

    private void checkOpen() throws SdpError {
        if (signalingState == SignalingState.CLOSED) { throw new SdpError("The peer connection is closed"); }
    }

    private void checkNotClosed() {
        if (signalingState == SignalingState.CLOSED) {
            throw new IllegalStateException("The peer connection is closed");
        }
    }

    private SignalingState nextSignalingState(SessionDescription.Type type, boolean local) throws SdpError {
        boolean stable = signalingState == SignalingState.STABLE;
        if (type == SessionDescription.Type.OFFER && local && (stable || signalingState == SignalingState.HAVE_LOCAL_OFFER)) {
            return SignalingState.HAVE_LOCAL_OFFER;
        }
        if (type == SessionDescription.Type.OFFER && !local && (stable || signalingState == SignalingState.HAVE_REMOTE_OFFER)) {
            return SignalingState.HAVE_REMOTE_OFFER;
        }
        SignalingState awaited = local ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.HAVE_LOCAL_OFFER;
        if (type == SessionDescription.Type.ANSWER && signalingState == awaited) { return SignalingState.STABLE; }
        throw new SdpError("Failed to set " + (local ? "local " : "remote ") + type + " sdp in state " + signalingState);
    }

    private void changeSignalingState(SignalingState next, List<Runnable> events) {
        if (next != signalingState) {
            signalingState = next;
            events.add(() -> observer.onSignalingChange(next));
        }
    }

    private void changeIceState(IceConnectionState next, List<Runnable> events) {
        iceState = next;
        log("ICE connection state " + next);
        events.add(() -> observer.onIceConnectionChange(next));
    }

    private void connectIfReady(List<Runnable> events) {
        boolean restarted = iceRestart && signalingState == SignalingState.STABLE;
        if (restarted) { iceRestart = false; }
        boolean first = localDescription != null && remoteDescription != null && iceState == IceConnectionState.NEW;
        if (first || (restarted && iceState == IceConnectionState.FAILED)) {
            changeIceState(IceConnectionState.CHECKING, events);
            changeIceState(IceConnectionState.CONNECTED, events);
        }
        if (first) {
            connectedAtNs = System.nanoTime();
            events.add(() -> {
                synchronized (this) {
                    for (DataChannel channel : dataChannels) { channel.open(); }
                }
            });
        }
    }

    /** An offer's sections without a transceiver of their mid get a receiving one. */
    private void addOfferedTransceivers(List<Section> sections) {
        for (Section section : sections) {
            if (!section.kind.equals("application") && transceiver(section.mid) == null) {
                transceivers.add(new RtpTransceiver(section.kind, section.mid, direction(invert(section.direction)),
                        new ArrayList<>(), new RtpSender(null)));
            }
        }
    }

    /** Tells the observer of msids that went (first) and came since the last remote description. */
    private void updateRemoteTracks(List<Section> sections, List<Runnable> events) {
        Map<String, Section> listed = new LinkedHashMap<>();
        for (Section section : sections) {
            if (section.msidTrack != null && (section.direction.equals("sendonly") || section.direction.equals("sendrecv"))) {
                listed.put(section.msidStream + " " + section.msidTrack, section);
            }
        }
        for (Iterator<Map.Entry<String, RtpReceiver>> it = remoteReceivers.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, RtpReceiver> entry = it.next();
            if (!listed.containsKey(entry.getKey())) {
                it.remove();
                RtpReceiver receiver = entry.getValue();
                events.add(() -> observer.onRemoveTrack(receiver));
            }
        }
        for (Map.Entry<String, Section> entry : listed.entrySet()) {
            Section section = entry.getValue();
            if (remoteReceivers.containsKey(entry.getKey())) { continue; }
            MediaStreamTrack track = section.kind.equals("audio") ? new AudioTrack(section.msidTrack) : new VideoTrack(section.msidTrack, null);
            RtpReceiver receiver = new RtpReceiver(section.msidTrack, track, nextSsrc++);
            remoteReceivers.put(entry.getKey(), receiver);
            MediaStream stream = remoteStreams.get(section.msidStream);
            if (stream == null) {
                MediaStream added = new MediaStream(section.msidStream);
                remoteStreams.put(added.id, added);
                events.add(() -> observer.onAddStream(added));
                stream = added;
            }
            RtpTransceiver transceiver = transceiver(section.mid);
            if (transceiver != null) { events.add(() -> observer.onTrack(transceiver)); }
            MediaStream[] streams = {stream};
            events.add(() -> observer.onAddTrack(receiver, streams));
        }
        for (Iterator<MediaStream> it = remoteStreams.values().iterator(); it.hasNext(); ) {
            MediaStream stream = it.next();
            if (remoteReceivers.keySet().stream().noneMatch(key -> key.startsWith(stream.id + " "))) {
                it.remove();
                events.add(() -> observer.onRemoveStream(stream));
            }
        }
    }

    private RtpTransceiver transceiver(String mid) {
        for (RtpTransceiver transceiver : transceivers) {
            if (transceiver.getMid().equals(mid)) { return transceiver; }
        }
        return null;
    }

    private void log(String message) { Logging.log(Logging.Severity.LS_INFO, "PeerConnection", name + ": " + message); }

    // ---- SDP

    /** One media section as this stand-in writes and reads it. */
    private static final class Section {
        final String kind;
        String mid;
        String direction;
        String msidStream;
        String msidTrack;
        String label;

        Section(String kind, String mid, String direction, String msidStream, String msidTrack, String label) {
            this.kind = kind;
            this.mid = mid;
            this.direction = direction;
            this.msidStream = msidStream;
            this.msidTrack = msidTrack;
            this.label = label;
        }

        static Section of(RtpTransceiver transceiver) {
            String direction = attribute(transceiver.getDirection());
            MediaStreamTrack track = transceiver.getSender().track();
            boolean sends = track != null && (direction.equals("sendonly") || direction.equals("sendrecv"));
            String stream = transceiver.streamIds.isEmpty() ? "-" : transceiver.streamIds.get(0);
            return new Section(transceiver.kind, transceiver.getMid(), direction,
                    sends ? stream : null, sends ? track.id() : null, null);
        }
    }

    private String render(List<Section> sections) {
        StringBuilder sdp = new StringBuilder();
        line(sdp, "v=0");
        line(sdp, "o=- " + sessionId + " " + ++sdpVersion + " IN IP4 127.0.0.1");
        line(sdp, "s=-");
        line(sdp, "t=0 0");
        for (Section section : sections) {
            if (section.kind.equals("application")) {
                line(sdp, "m=application 9 UDP/DTLS/SCTP webrtc-datachannel");
                line(sdp, "c=IN IP4 0.0.0.0");
                line(sdp, "a=mid:" + section.mid);
                line(sdp, "a=label:" + section.label);
                line(sdp, "a=sctp-port:5000");
                continue;
            }
            boolean audio = section.kind.equals("audio");
            line(sdp, audio ? "m=audio 9 UDP/TLS/RTP/SAVPF 111" : "m=video 9 UDP/TLS/RTP/SAVPF 96 98 102");
            line(sdp, "c=IN IP4 0.0.0.0");
            line(sdp, "a=mid:" + section.mid);
            line(sdp, "a=" + section.direction);
            if (section.msidTrack != null) { line(sdp, "a=msid:" + section.msidStream + " " + section.msidTrack); }
            if (audio) {
                line(sdp, "a=rtpmap:111 opus/48000/2");
                line(sdp, "a=fmtp:111 minptime=10;useinbandfec=1");
            } else {
                line(sdp, "a=rtpmap:96 VP8/90000");
                line(sdp, "a=rtpmap:98 VP9/90000");
                line(sdp, "a=rtpmap:102 H264/90000");
            }
        }
        return sdp.toString();
    }

    private static void line(StringBuilder sdp, String line) { sdp.append(line).append("\r\n"); }

    /** Reads the media sections; lines this stand-in does not use are skipped. */
    private static List<Section> parse(String text) throws SdpError {
        // The library's parser also requires ICE credentials and a DTLS fingerprint for media
        // sections and checks codec lines. This parser fails only when the first line is not v=0,
        // when an m= line is short or of an unknown kind, or when an msid line does not have
        // exactly two ids.
        String[] lines = text == null ? new String[0] : text.trim().split("\r\n|\r|\n");
        if (lines.length == 0 || !lines[0].equals("v=0")) {
            throw new SdpError("Failed to parse SDP: it does not start with v=0");
        }
        List<Section> sections = new ArrayList<>();
        Section current = null;
        for (String line : lines) {
            if (line.startsWith("m=")) {
                String[] fields = line.substring(2).split(" ");
                boolean known = fields[0].equals("audio") || fields[0].equals("video") || fields[0].equals("application");
                if (fields.length < 4 || !known) { throw new SdpError("Failed to parse SDP: bad media line " + line); }
                current = new Section(fields[0], String.valueOf(sections.size()), "sendrecv", null, null, null);
                sections.add(current);
            } else if (current == null) {
                continue;
            } else if (line.startsWith("a=mid:")) {
                current.mid = line.substring("a=mid:".length());
            } else if (line.startsWith("a=label:")) {
                current.label = line.substring("a=label:".length());
            } else if (line.startsWith("a=msid:") && !current.kind.equals("application")) {
                String[] ids = line.substring("a=msid:".length()).split(" ");
                if (ids.length != 2) { throw new SdpError("Failed to parse SDP: bad msid line " + line); }
                current.msidStream = ids[0];
                current.msidTrack = ids[1];
            } else if (line.equals("a=sendrecv") || line.equals("a=sendonly") || line.equals("a=recvonly") || line.equals("a=inactive")) {
                current.direction = line.substring(2);
            }
        }
        return sections;
    }

    private static String invert(String direction) {
        return direction.equals("sendonly") ? "recvonly" : direction.equals("recvonly") ? "sendonly" : direction;
    }

    /** SEND_ONLY is written "sendonly", and so on. */
    private static String attribute(RtpTransceiver.RtpTransceiverDirection direction) {
        return direction.name().replace("_", "").toLowerCase();
    }

    private static RtpTransceiver.RtpTransceiverDirection direction(String attribute) {
        for (RtpTransceiver.RtpTransceiverDirection direction : RtpTransceiver.RtpTransceiverDirection.values()) {
            if (attribute(direction).equals(attribute)) { return direction; }
        }
        throw new IllegalArgumentException(attribute);
    }

    // ---- stats

    /** Seconds the stream has flowed: since both it exists and ICE connected, until close. */
    private double secondsFlowing(long createdAtNs, long nowNs) {
        if (connectedAtNs < 0) { return 0; }
        long end = closedAtNs >= 0 ? closedAtNs : nowNs;
        return Math.max(0, end - Math.max(connectedAtNs, createdAtNs)) / 1e9;
    }

    private RTCStatsReport statsReport() {
        long nowNs = System.nanoTime();
        double nowUs = System.currentTimeMillis() * 1000.0;
        Map<String, RTCStats> stats = new LinkedHashMap<>();
        long packetsReceived = 0;
        long bytesReceived = 0;

        int loss = simulatedPacketLoss;
        int index = 0;
        for (RtpReceiver receiver : remoteReceivers.values()) {
            receiver.packetsLost += loss;
            MediaStreamTrack track = receiver.track();
            boolean audio = track.kind().equals(MediaStreamTrack.AUDIO_TRACK_KIND);
            double seconds = secondsFlowing(receiver.createdAtNs, nowNs);
            double packetBytes = audio ? AUDIO_BITRATE / 8 / AUDIO_PACKET_RATE : VIDEO_PACKET_BYTES;
            long packets = (long) (audio ? seconds * AUDIO_PACKET_RATE : seconds * VIDEO_BITRATE / 8 / VIDEO_PACKET_BYTES);
            long bytes = (long) (packets * packetBytes);
            String trackEntry = "RTCMediaStreamTrack_receiver_" + index++;
            put(stats, nowUs, "track", trackEntry, "trackIdentifier", track.id(), "kind", track.kind());
            Map<String, Object> inbound = members("kind", track.kind(), "ssrc", receiver.ssrc, "trackId", trackEntry,
                    "packetsReceived", packets, "packetsLost", receiver.packetsLost, "bytesReceived", BigInteger.valueOf(bytes),
                    "jitter", 0.002 + 0.001 * loss, "lastPacketReceivedTimestamp", packets == 0 ? null : nowUs / 1000,
                    "jitterBufferDelay", packets * 0.02);
            if (!audio) {
                long frames = (long) (seconds * VIDEO_FPS);
                inbound.putAll(members("framesReceived", (int) frames, "framesDecoded", frames,
                        "framesPerSecond", frames == 0 ? 0.0 : (double) VIDEO_FPS,
                        "frameWidth", REMOTE_VIDEO_WIDTH, "frameHeight", REMOTE_VIDEO_HEIGHT));
            }
            String id = "RTCInboundRTP" + (audio ? "Audio" : "Video") + "Stream_" + receiver.ssrc;
            stats.put(id, new RTCStats(nowUs, "inbound-rtp", inbound));
            packetsReceived += packets;
            bytesReceived += bytes;
        }

        long checks = connectedAtNs < 0 ? 0 : 1 + (long) (secondsFlowing(connectedAtNs, nowNs) / 5);
        put(stats, nowUs, "transport", TRANSPORT_ID, "selectedCandidatePairId", CANDIDATE_PAIR_ID,
                "packetsSent", BigInteger.ZERO, "packetsReceived", BigInteger.valueOf(packetsReceived));
        put(stats, nowUs, "candidate-pair", CANDIDATE_PAIR_ID, "bytesSent", BigInteger.ZERO,
                "bytesReceived", BigInteger.valueOf(bytesReceived), "currentRoundTripTime", LOOPBACK_RTT_S,
                "totalRoundTripTime", checks * LOOPBACK_RTT_S, "availableOutgoingBitrate", LOOPBACK_BITRATE,
                "availableIncomingBitrate", LOOPBACK_BITRATE);
        return new RTCStatsReport(stats);
    }

    private static void put(Map<String, RTCStats> stats, double timestampUs, String type, String id, Object... members) {
        stats.put(id, new RTCStats(timestampUs, type, members(members)));
    }

    private static Map<String, Object> members(Object... namesAndValues) {
        Map<String, Object> members = new LinkedHashMap<>();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            members.put((String) namesAndValues[i], namesAndValues[i + 1]);
        }
        return members;
    }
}
