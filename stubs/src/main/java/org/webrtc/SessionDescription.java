// Stands in for WebRTC's Java API class org.webrtc.SessionDescription.
package org.webrtc;

/**
 * An SDP offer or answer.
 */
public class SessionDescription {

    public enum Type {
        /**
         * WebRTC also has PRANSWER and ROLLBACK.
         */
        OFFER,
        ANSWER
    }

    public final Type type;
    public final String description;

    public SessionDescription(Type type, String description) {
        this.type = type;
        this.description = description;
    }
}
