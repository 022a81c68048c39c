// Stand-in for WebRTC's Android library (org.webrtc), whose native code cannot load on this JVM.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

/** The sender of one media section (mid) of the SDP, and the section's direction. */
public class RtpTransceiver {
    public enum RtpTransceiverDirection { SEND_RECV, SEND_ONLY, RECV_ONLY, INACTIVE }

    public static final class RtpTransceiverInit {
        final RtpTransceiverDirection direction;
        final List<String> streamIds;
        final List<RtpParameters.Encoding> sendEncodings;

        public RtpTransceiverInit(RtpTransceiverDirection direction, List<String> streamIds,
                                  List<RtpParameters.Encoding> sendEncodings) {
            this.direction = direction;
            this.streamIds = new ArrayList<>(streamIds);
            this.sendEncodings = new ArrayList<>(sendEncodings);
        }
    }

    final String kind;
    final List<String> streamIds;
    private final String mid;
    /**
     * Only a sender is kept; unlike the library's RtpTransceiver, this stub has no receiver and no
     * getReceiver.
     */
    private final RtpSender sender;
    private volatile RtpTransceiverDirection direction;

    RtpTransceiver(String kind, String mid, RtpTransceiverDirection direction, List<String> streamIds,
                   RtpSender sender) {
        this.kind = kind;
        this.mid = mid;
        this.direction = direction;
        this.streamIds = streamIds;
        this.sender = sender;
    }

    public RtpSender getSender() { return sender; }
    public String getMid() { return mid; }
    public RtpTransceiverDirection getDirection() { return direction; }
    /**
     * Package-private and void here, while the library's setDirection is public and returns
     * whether the direction was set.
     */
    void setDirection(RtpTransceiverDirection newDirection) { direction = newDirection; }
}
