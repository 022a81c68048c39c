// Stand-in for WebRTC's Android library (org.webrtc), whose native code cannot load on this JVM.
package org.webrtc;

import java.util.Map;

/** The stats of a PeerConnection at one time, keyed by entry id. */
public class RTCStatsReport {
    private final Map<String, RTCStats> statsMap;

    RTCStatsReport(Map<String, RTCStats> statsMap) { this.statsMap = statsMap; }

    public Map<String, RTCStats> getStatsMap() { return statsMap; }
}
