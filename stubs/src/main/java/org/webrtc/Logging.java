// Stands in for WebRTC's Java API class org.webrtc.Logging (no native logging here).
package org.webrtc;

import android.util.Log;

/**
 * Log calls. With an injected Loggable, each line at or above its minimum severity goes to it
 * (and nowhere else), as in WebRTC; without one, lines go to android.util.Log.
 */
public class Logging {

    // Same order as WebRTC's; the program maps its own log levels onto it by ordinal.
    public enum Severity {
        LS_VERBOSE,
        LS_INFO,
        LS_WARNING,
        LS_ERROR,
        LS_NONE
    }

    private static volatile Loggable loggable;
    private static volatile Severity loggableSeverity = Severity.LS_INFO;
    private static volatile Severity debugOutputSeverity = Severity.LS_VERBOSE;

    public static void injectLoggable(Loggable injectedLoggable, Severity severity) {
        if (injectedLoggable != null) {
            loggableSeverity = severity;
            loggable = injectedLoggable;
        }
    }

    public static void enableLogToDebugOutput(Severity severity) {
        // No check here; WebRTC throws IllegalStateException while a Loggable is injected, and
        // otherwise turns on native logging.
        debugOutputSeverity = severity;
    }

    public static void log(Severity severity, String tag, String message) {
        if (tag == null || message == null) {
            throw new IllegalArgumentException("Logging tag or message may not be null.");
        }
        Loggable target = loggable;
        if (target != null) {
            if (severity.ordinal() < loggableSeverity.ordinal()) {
                return;
            }
            target.onLogMessage(message, severity, tag);
            return;
        }
        // WebRTC sends these lines to native logging once it is enabled, else to a
        // java.util.logging fallback; this stub filters them by debugOutputSeverity and writes
        // them to android.util.Log.
        if (severity == Severity.LS_NONE || severity.ordinal() < debugOutputSeverity.ordinal()) {
            return;
        }
        switch (severity) {
            case LS_ERROR:
                Log.e(tag, message);
                break;
            case LS_WARNING:
                Log.w(tag, message);
                break;
            case LS_INFO:
                Log.i(tag, message);
                break;
            default:
                Log.v(tag, message);
                break;
        }
    }

    public static void v(String tag, String message) {
        log(Severity.LS_VERBOSE, tag, message);
    }

    // WebRTC has no debug severity: d logs at LS_INFO.
    public static void d(String tag, String message) {
        log(Severity.LS_INFO, tag, message);
    }

    public static void i(String tag, String message) {
        log(Severity.LS_INFO, tag, message);
    }

    public static void w(String tag, String message) {
        log(Severity.LS_WARNING, tag, message);
    }

    public static void e(String tag, String message) {
        log(Severity.LS_ERROR, tag, message);
    }

    public static void e(String tag, String message, Throwable e) {
        log(Severity.LS_ERROR, tag, message);
        log(Severity.LS_ERROR, tag, e.toString());
        log(Severity.LS_ERROR, tag, Log.getStackTraceString(e));
    }
}
