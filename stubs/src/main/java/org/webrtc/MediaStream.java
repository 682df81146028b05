// Stands in for WebRTC's Java API class org.webrtc.MediaStream (no native stream here).
package org.webrtc;

/**
 * A media stream. The engine makes none here, so there is no id to give.
 */
public class MediaStream {

    public String getId() {
        return null;
    }
}
