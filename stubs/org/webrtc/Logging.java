// Stand-in for WebRTC's Android library (org.webrtc), whose native code cannot load on this JVM.
package org.webrtc;

/** Log severities, and the route of the stand-in's own log lines to the injected Loggable. */
public class Logging {
    public enum Severity { LS_VERBOSE, LS_INFO, LS_WARNING, LS_ERROR, LS_NONE }

    private static volatile Loggable loggable;
    private static volatile Severity minimum = Severity.LS_NONE;

    static void inject(Loggable injected, Severity minimumSeverity) {
        loggable = injected;
        minimum = minimumSeverity;
    }

    /** Passes the line on when a Loggable is injected and the severity reaches its minimum. */
    static void log(Severity severity, String tag, String message) {
        Loggable target = loggable;
        Severity threshold = minimum;
        if (target != null && threshold != Severity.LS_NONE && severity.ordinal() >= threshold.ordinal()) {
            target.onLogMessage(message, severity, tag);
        }
    }
}
