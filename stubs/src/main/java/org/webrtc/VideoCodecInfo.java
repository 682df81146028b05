// Stands in for WebRTC's Java API class org.webrtc.VideoCodecInfo.
package org.webrtc;

import java.util.Map;

/**
 * A codec name and its SDP parameters.
 */
public class VideoCodecInfo {
    public final String name;
    public final Map<String, String> params;

    public VideoCodecInfo(String name, Map<String, String> params) {
        this.name = name;
        this.params = params;
    }

    /**
     * No equals here, so codecs compare by identity; the public class compares name and params.
     */
    @Override
    public String toString() {
        return "VideoCodec{" + name + " " + params + "}";
    }
}
