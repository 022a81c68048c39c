// Stand-in for WebRTC's Android library (org.webrtc), whose native code cannot load on this JVM.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

/** Key/value options for sources and offers; of them only IceRestart on an offer changes what the stand-in does. */
public class MediaConstraints {
    public static class KeyValuePair {
        final String key;
        final String value;

        public KeyValuePair(String key, String value) {
            this.key = key;
            this.value = value;
        }

        @Override
        public String toString() { return key + ": " + value; }
    }

    public final List<KeyValuePair> mandatory = new ArrayList<>();
    public final List<KeyValuePair> optional = new ArrayList<>();

    @Override
    public String toString() { return "mandatory: " + mandatory + ", optional: " + optional; }
}
