// Stands in for the maker's WebRTC Java API class org.webrtc.voiceengine.WebRtcAudioRecord (only
// its source callback type here).
package org.webrtc.voiceengine;

import java.nio.ByteBuffer;

/**
 * The legacy audio recorder.
 */
public class WebRtcAudioRecord {

    /** Told of recorded PCM before it is sent. */
    public interface WebRtcAudioSourceCallback {
        void onAudioSourceAvailable(ByteBuffer buffer, int bytesRead, long timestampNs);
    }
}
