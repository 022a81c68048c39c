// Stand-in for WebRTC's Android library (org.webrtc), whose native code cannot load on this JVM.
package org.webrtc;

/** The encoder the stand-in factories make: it names its codec and whether it is hardware or software. */
final class CodecEncoder implements VideoEncoder {
    private final String codec;
    private final String implementation;

    private CodecEncoder(String codec, String implementation) {
        this.codec = codec;
        this.implementation = implementation;
    }

    /** An encoder for VP8, VP9 or H264; null for any other codec. */
    static VideoEncoder create(VideoCodecInfo info, String implementation) {
        switch (info.name.toUpperCase()) {
            case "VP8":
            case "VP9":
            case "H264":
                return new CodecEncoder(info.name.toUpperCase(), implementation);
            default:
                return null;
        }
    }

    @Override
    public String toString() { return implementation + " " + codec + " encoder"; }
}
