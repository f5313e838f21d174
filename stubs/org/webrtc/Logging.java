package org.webrtc;

import android.util.Log;

/**
 * Stand-in for WebRTC's Logging. A message goes to the Loggable injected through
 * PeerConnectionFactory.initialize when one is set and its severity reaches the injected one;
 * else to android.util.Log when enableLogToDebugOutput allows its severity.
 */
public class Logging {
    public enum Severity {
        LS_VERBOSE,
        LS_INFO,
        LS_WARNING,
        LS_ERROR,
        LS_NONE
    }

    public interface Loggable {
        void onLogMessage(String message, Severity severity, String tag);
    }

    private static volatile Loggable loggable;
    private static volatile Severity loggableSeverity = Severity.LS_NONE;
    private static volatile Severity debugOutputSeverity = Severity.LS_NONE;

    static void injectLoggable(Loggable injected, Severity severity) {
        loggable = injected;
        loggableSeverity = severity == null ? Severity.LS_NONE : severity;
    }

    public static void enableLogToDebugOutput(Severity severity) {
        debugOutputSeverity = severity;
    }

    public static void d(String tag, String message) {
        log(Severity.LS_INFO, tag, message);
    }

    public static void e(String tag, String message) {
        log(Severity.LS_ERROR, tag, message);
    }

    private static void log(Severity severity, String tag, String message) {
        Loggable target = loggable;
        if (target != null) {
            if (severity.compareTo(loggableSeverity) >= 0) {
                target.onLogMessage(message, severity, tag);
            }
        } else if (severity.compareTo(debugOutputSeverity) >= 0) {
            Log.println(severity == Severity.LS_ERROR ? Log.ERROR : Log.INFO, tag, message);
        }
    }
}
