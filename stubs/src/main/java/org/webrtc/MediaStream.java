// Stands in for WebRTC's Java API class org.webrtc.MediaStream (no native stream here).
package org.webrtc;

/**
 * A media stream, known by its id.
 */
public class MediaStream {
    private final String id;

    public MediaStream(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    @Override
    public String toString() {
        return "[" + id + "]";
    }
}
