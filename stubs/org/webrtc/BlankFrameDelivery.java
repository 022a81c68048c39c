// Stand-in for WebRTC's Android library (org.webrtc), whose native code cannot load on this JVM.
package org.webrtc;

import android.content.Context;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * The device behind the capturer stand-ins: while capturing, its own thread gives the observer of
 * initialize frames of the asked width, without pixels, at the asked rate, after
 * onCapturerStarted(true) and before onCapturerStopped().
 */
abstract class BlankFrameDelivery implements VideoCapturer {
    private final String name;
    private ScheduledExecutorService executor;
    private ScheduledFuture<?> ticks;
    private volatile CapturerObserver observer;
    private volatile Thread worker;

    BlankFrameDelivery(String name) { this.name = name; }

    @Override
    public void initialize(SurfaceTextureHelper surfaceTextureHelper, Context context, CapturerObserver capturerObserver) {
        observer = capturerObserver;
    }

    /** Starts delivering, or changes the format when already running. */
    @Override
    public synchronized void startCapture(int width, int height, int framerate) {
        CapturerObserver target = observer;
        if (target == null) { throw new IllegalStateException("Capturer not initialized"); }
        if (executor != null) {
            changeCaptureFormat(width, height, framerate);
            return;
        }
        executor = Executors.newSingleThreadScheduledExecutor(task -> {
            Thread thread = new Thread(task, name);
            thread.setDaemon(true);
            worker = thread;
            return thread;
        });
        executor.execute(() -> target.onCapturerStarted(true));
        schedule(width, framerate);
        Logging.log(Logging.Severity.LS_INFO, name, "Capture started: " + width + "x" + height + "@" + framerate);
    }

    @Override
    public synchronized void changeCaptureFormat(int width, int height, int framerate) {
        if (executor != null) {
            ticks.cancel(false);
            schedule(width, framerate);
            Logging.log(Logging.Severity.LS_INFO, name, "Capture format changed: " + width + "x" + height + "@" + framerate);
        }
    }

    /** Stops delivering and waits until the last frame and onCapturerStopped() are delivered. */
    @Override
    public void stopCapture() throws InterruptedException {
        ScheduledExecutorService stopping;
        synchronized (this) {
            if (executor == null) { return; }
            stopping = executor;
            executor = null;
            ticks.cancel(false);
            stopping.execute(observer::onCapturerStopped);
            stopping.shutdown();
        }
        if (Thread.currentThread() != worker) { stopping.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS); }
        Logging.log(Logging.Severity.LS_INFO, name, "Capture stopped");
    }

    @Override
    public void dispose() {
        try {
            stopCapture();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void schedule(int width, int framerate) {
        CapturerObserver target = observer;
        long periodNs = TimeUnit.SECONDS.toNanos(1) / Math.max(1, framerate);
        VideoFrame.Buffer buffer = () -> width;
        ticks = executor.scheduleAtFixedRate(() -> target.onFrameCaptured(new VideoFrame(buffer, 0, System.nanoTime())),
                0, periodNs, TimeUnit.NANOSECONDS);
    }
}
