// Stands in for WebRTC's Java API class org.webrtc.Loggable.
package org.webrtc;

import org.webrtc.Logging.Severity;

/**
 * Receives the log lines that Logging hands to an injected logger.
 */
public interface Loggable {
    void onLogMessage(String message, Severity severity, String tag);
}
