// Stand-in for WebRTC's Android library (org.webrtc), whose native code cannot load on this JVM.
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Takes frames from a capturer through its CapturerObserver and passes them through the
 * VideoProcessor, when one is set, or else straight to every VideoTrack made from it.
 */
public class VideoSource extends MediaSource {
    private final List<VideoTrack> tracks = new CopyOnWriteArrayList<>();
    private volatile VideoProcessor processor;
    private volatile boolean capturerRunning;

    private final CapturerObserver capturerObserver = new CapturerObserver() {
        @Override
        public void onCapturerStarted(boolean success) {
            capturerRunning = success;
            VideoProcessor current = processor;
            if (current != null) { current.onCapturerStarted(success); }
        }

        @Override
        public void onCapturerStopped() {
            capturerRunning = false;
            VideoProcessor current = processor;
            if (current != null) { current.onCapturerStopped(); }
        }

        @Override
        public void onFrameCaptured(VideoFrame frame) {
            VideoProcessor current = processor;
            if (current != null) {
                current.onFrameCaptured(frame);
            } else {
                deliver(frame);
            }
        }
    };

    VideoSource() {}

    public CapturerObserver getCapturerObserver() { return capturerObserver; }

    /**
     * Routes captured frames through the processor (null removes it). Its output reaches the
     * tracks only while it is the current processor.
     */
    public void setVideoProcessor(VideoProcessor newProcessor) {
        processor = newProcessor;
        if (newProcessor != null) {
            newProcessor.setSink(frame -> {
                if (processor == newProcessor) { deliver(frame); }
            });
            if (capturerRunning) { newProcessor.onCapturerStarted(true); }
        }
    }

    void attach(VideoTrack track) { tracks.add(track); }
    void detach(VideoTrack track) { tracks.remove(track); }

    private void deliver(VideoFrame frame) {
        for (VideoTrack track : tracks) { track.deliver(frame); }
    }

    @Override
    public void dispose() {
        processor = null;
        tracks.clear();
    }
}
