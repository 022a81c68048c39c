// Stand-in for WebRTC's Android library (org.webrtc), whose native code cannot load on this JVM.
package org.webrtc;

import java.util.Map;

/** One entry of a stats report: its time, type and named values. */
public class RTCStats {
    private final double timestampUs;
    private final String type;
    private final Map<String, Object> members;

    RTCStats(double timestampUs, String type, Map<String, Object> members) {
        this.timestampUs = timestampUs;
        this.type = type;
        this.members = members;
    }

    public double getTimestampUs() { return timestampUs; }
    public String getType() { return type; }
    public Map<String, Object> getMembers() { return members; }
}
