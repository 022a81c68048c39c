// Stand-in for WebRTC's Android library (org.webrtc), whose native code cannot load on this JVM.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

/** A sender and a receiver sharing one media section (mid) of the SDP. */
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
    private final RtpSender sender;
    private volatile RtpReceiver receiver;
    private volatile RtpTransceiverDirection direction;

    RtpTransceiver(String kind, String mid, RtpTransceiverDirection direction, List<String> streamIds,
                   RtpSender sender, RtpReceiver receiver) {
        this.kind = kind;
        this.mid = mid;
        this.direction = direction;
        this.streamIds = streamIds;
        this.sender = sender;
        this.receiver = receiver;
    }

    public RtpSender getSender() { return sender; }
    public RtpReceiver getReceiver() { return receiver; }
    public String getMid() { return mid; }
    public RtpTransceiverDirection getDirection() { return direction; }
    void setReceiver(RtpReceiver newReceiver) { receiver = newReceiver; }
    void setDirection(RtpTransceiverDirection newDirection) { direction = newDirection; }
}
