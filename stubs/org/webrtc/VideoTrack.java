// Stand-in for WebRTC's Android library (org.webrtc), whose native code cannot load on this JVM.
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A video track. While enabled it hands every frame of its VideoSource to its sinks; a remote
 * track has no source, since no media is received, so its sinks get no frames.
 */
public class VideoTrack extends MediaStreamTrack {
    private final VideoSource source;
    private final List<VideoSink> sinks = new CopyOnWriteArrayList<>();

    VideoTrack(String id, VideoSource source) {
        super(id, VIDEO_TRACK_KIND);
        this.source = source;
        if (source != null) { source.attach(this); }
    }

    public void addSink(VideoSink sink) {
        if (!sinks.contains(sink)) { sinks.add(sink); }
    }

    public void removeSink(VideoSink sink) { sinks.remove(sink); }

    void deliver(VideoFrame frame) {
        if (enabled()) {
            for (VideoSink sink : sinks) { sink.onFrame(frame); }
        }
    }

    @Override
    public void dispose() {
        if (source != null) { source.detach(this); }
        sinks.clear();
    }
}
