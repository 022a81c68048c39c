// Stand-in for WebRTC's Android library (org.webrtc), whose native code cannot load on this JVM.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

/** How a sender sends: one Encoding per layer, with its bitrate and frame rate limits. */
public class RtpParameters {
    public static class Encoding {
        public String rid;
        public boolean active;
        public double bitratePriority = 1.0;
        public Integer maxBitrateBps;
        public Integer maxFramerate;
        public Double scaleResolutionDownBy;

        public Encoding(String rid, boolean active, Double scaleResolutionDownBy) {
            this.rid = rid;
            this.active = active;
            this.scaleResolutionDownBy = scaleResolutionDownBy;
        }

        Encoding copy() {
            Encoding copy = new Encoding(rid, active, scaleResolutionDownBy);
            copy.bitratePriority = bitratePriority;
            copy.maxBitrateBps = maxBitrateBps;
            copy.maxFramerate = maxFramerate;
            return copy;
        }
    }

    public final List<Encoding> encodings = new ArrayList<>();

    RtpParameters() {}

    RtpParameters copy() {
        RtpParameters copy = new RtpParameters();
        for (Encoding encoding : encodings) { copy.encodings.add(encoding.copy()); }
        return copy;
    }
}
