// Stand-in for WebRTC's Android library (org.webrtc), whose native code cannot load on this JVM.
package org.webrtc;

import java.nio.ByteBuffer;
import java.util.concurrent.Executor;

/**
 * A data channel of a PeerConnection. There is no remote process, so what is sent reaches no one
 * and no message is ever received. Observer calls run on the signaling thread.
 */
public class DataChannel {
    public static class Init {
        public String protocol = "";
    }

    public static class Buffer {
        public final ByteBuffer data;
        public final boolean binary;

        public Buffer(ByteBuffer data, boolean binary) {
            this.data = data;
            this.binary = binary;
        }
    }

    public interface Observer {
        void onBufferedAmountChange(long previousAmount);
        void onStateChange();
        void onMessage(Buffer buffer);
    }

    public enum State { CONNECTING, OPEN, CLOSED }

    private final Executor signaling;
    private final String label;
    private final int id;
    private volatile State state;
    private volatile Observer observer;

    DataChannel(Executor signaling, String label, int id, State state) {
        this.signaling = signaling;
        this.label = label;
        this.id = id;
        this.state = state;
    }

    public String label() { return label; }
    public int id() { return id; }
    public State state() { return state; }
    public void registerObserver(Observer newObserver) { observer = newObserver; }
    public void unregisterObserver() { observer = null; }

    /** Delivers nothing, since no one is on the other end; false when the channel is not open. */
    public boolean send(Buffer buffer) { return state == State.OPEN; }

    public synchronized void close() {
        if (state != State.CLOSED) { changeState(State.CLOSED); }
    }

    synchronized void open() {
        if (state == State.CONNECTING) { changeState(State.OPEN); }
    }

    private void changeState(State newState) {
        state = newState;
        signaling.execute(() -> {
            Observer current = observer;
            if (current != null) { current.onStateChange(); }
        });
    }
}
